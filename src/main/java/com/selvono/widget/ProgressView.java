/*
 * Shows the same loading layout used by ProgressDialog, but as a view inside a screen. init
 * inflates kim_dlg_progress to fill this layout. show makes the view visible and starts the
 * spinner, and hide only sets the view to GONE.
 */
package com.selvono.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.panda.safe.R;

/**
 * 自定义封装 进度条
 */
public class ProgressView extends RelativeLayout
{
    private LayoutInflater mInflater;
    /** 控件布局根视图 */
    private ViewGroup mainView;

    public ProgressView(final Context context)
    {
        super(context);
        init(context);
    }

    public ProgressView(final Context context, final AttributeSet paramAttributeSet)
    {
        super(context, paramAttributeSet);
        init(context);
    }

    /**
     * 初始化 控件和数据
     */
    private void init(final Context context)
    {
        // "layout_inflater" is Context.LAYOUT_INFLATER_SERVICE; the -1, -1 parameters below mean
        // MATCH_PARENT.
        this.mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.mainView = (ViewGroup) this.mInflater.inflate(R.layout.kim_dlg_progress, null);
        LayoutParams layout_layoutParams = new LayoutParams(-1, -1);
        addView(this.mainView, layout_layoutParams);
    }

    /**
     * 显示 进度条
     */
    public void show()
    {
        this.setVisibility(View.VISIBLE);
        
        // Uses the same spin as ProgressDialog: 10000 degrees over 20 s, about 1.4 turns per
        // second, at constant speed, around the centre, repeated forever. Each call to show starts
        // a new animation.
        LinearInterpolator lin = new LinearInterpolator();
        Animation am = new RotateAnimation(0, 10000, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(20000);
        am.setRepeatCount(-1);
        am.setInterpolator(lin);
        this.mainView.findViewById(R.id.loadingImageView).startAnimation(am);
    }

    /**
     * 隐藏 进度条
     */
    public void hide()
    {
        // The animation stays attached while the view is hidden; a later show replaces it.
        this.setVisibility(View.GONE);
    }
}

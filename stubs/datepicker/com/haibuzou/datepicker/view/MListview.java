/*
 * Stand-in for the haibuzou date picker (com.haibuzou.datepicker), which no registry serves. Small
 * working replacement: a month view that lays out the days of a month, moves between months and
 * reports the chosen day.
 */
package com.haibuzou.datepicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** A ListView as tall as all its rows, for use inside a scrolling page. */
public class MListview extends ListView {

    public MListview(Context context) {
        super(context);
    }

    public MListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST));
    }
}

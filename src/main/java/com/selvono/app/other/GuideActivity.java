/*
 * Shows a first-run guide: a ViewPager pages through three full-screen images while a grid of dots
 * below marks the current page. The page listener stores the selected index in currentItem and
 * refreshes the dot adapter. The adapter's getView highlights the matching dot and, on the last
 * page, swaps the skip text for a login button. Both controls share one click handler that opens
 * LoginActivity and finishes the guide. scaleImage is a standalone helper that scales a drawable
 * to screen width and centre-crops it to a view's measured height.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.app.login.view.LoginActivity;
import com.selvono.utils.Util;
import com.selvono.widget.MGirdView;
import com.panda.safe.R;

/**
 * 引导页
 */
public class GuideActivity extends Activity implements View.OnClickListener {
    /**
     * The array length sets both the page count and the number of dots, and its order is the page
     * order.
     */
    private static final int[] mImages = {R.drawable.img_guid_01, R.drawable.img_guid_02, R.drawable.img_guid_03};
    private PageAdapter mPageAdapter;
    private TextView mSkipBT;
    private Button mToLoginBt;
    private MGirdView mPageGirdView;
    private ViewPager mViewPager;
    private Context mContext;
    /**
     * Written by the page listener and read by PageAdapter.getView, so it is the only link between
     * pager and dots.
     */
    private int currentItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Util.setTranslucentStatus(this);
        mContext = GuideActivity.this;
        initView();
        initDataAndViewPager();
    }

    private void initDataAndViewPager() {
        mViewPager.setAdapter(new GuideAdapter());
        mViewPager.addOnPageChangeListener(mPageListener);
    }

    /**
     * Initialised with the instance, so it already exists when initDataAndViewPager registers it.
     */
    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int whichPage) {
            currentItem = whichPage;
            // mPageAdapter is only created when there is more than one image, hence the null
            // check.
            if (mPageAdapter != null) {
                mPageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPageScrolled(int whichPage, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void initView() {

        mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        mPageGirdView = (MGirdView) findViewById(R.id.guide_page_gridview);
        // With a single image no dot row is built, and the skip/login visibility toggle in getView
        // never runs.
        if (GuideActivity.mImages.length > 1) {
            final int len = GuideActivity.mImages.length;
            mPageGirdView.setNumColumns(len);
            mPageAdapter = new PageAdapter(mContext, len);
            mPageGirdView.setAdapter(mPageAdapter);
            mPageGirdView.post(new Runnable() {

                @Override
                public void run() {
                    // Width is 20 dp per dot, e.g. three dots give a 60 dp by 20 dp strip, placed
                    // bottom centre 5 dp above the edge.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dip2px(len * 20),
                            dip2px(20.0f));
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.setMargins(0, 0, 0, dip2px(5.0f));
                    mPageGirdView.setLayoutParams(params);
                }
            });
        }
        mSkipBT = (TextView) findViewById(R.id.eam_guide_out);
        mSkipBT.setOnClickListener(GuideActivity.this);

        mToLoginBt = (Button) findViewById(R.id.eam_guide_out_bt);
        mToLoginBt.setOnClickListener(GuideActivity.this);
    }

    private class PageAdapter extends BaseAdapter {
        private Context mContext;
        private int mLen;

        public PageAdapter(Context context, int len) {
            mContext = context;
            mLen = len;
        }

        @Override
        public int getCount() {
            return mLen;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled dot view is reused; the image is reset to the plain dot each time before
            // the selected one is chosen.
            if (null == convertView) {
                convertView = new ImageView(mContext);
            }
            ImageView pageView = (ImageView) convertView;
            pageView.setImageResource(R.drawable.icon_page);
            // With three images and currentItem 2, temp is 2, so only the third dot gets the
            // selected icon.
            int temp = currentItem % mLen;
            if (temp == position) {
                pageView.setImageResource(R.drawable.icon_page_sel);
            }
            // This toggle runs for every dot drawn, but its result depends only on currentItem,
            // e.g. index 2 of 3 shows the login button.
            if (currentItem == mLen - 1) {
                mSkipBT.setVisibility(View.GONE);
                mToLoginBt.setVisibility(View.VISIBLE);
            } else {
                mSkipBT.setVisibility(View.VISIBLE);
                mToLoginBt.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not checked, so skip and login lead to the same place.
        Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
        startActivity(intent);
        GuideActivity.this.finish();
        overridePendingTransition(R.anim.activity_right_in,
                R.anim.activity_right_out);
    }

    private class GuideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        /**
         * The ImageView itself is returned as the page key, which isViewFromObject matches by
         * identity and destroyItem removes.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(mImages[position]);
            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private int dip2px(float dipValue) {
        // Converts dp to pixels with the display density and truncates, e.g. 20 dp at density 2.0
        // gives 40 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, getResources().getDisplayMetrics());
    }

    public void scaleImage(Activity activity, final View view,
                           int drawableResId) {
        // 屏幕尺寸
        Point screenSize = new Point();
        activity.getWindow().getWindowManager().getDefaultDisplay()
                .getSize(screenSize);
        Bitmap resourceBitmap = BitmapFactory.decodeResource(
                activity.getResources(), drawableResId);
        if (null == resourceBitmap) {
            return;
        }
        // 获取资源图片的宽
        int bitmapWidht = resourceBitmap.getWidth();
        // 获取资源图片的高
        final int bitmapHeight = resourceBitmap.getHeight();
        int viewWidth = screenSize.x;
        // 按屏幕宽度等比计算缩放后的高度
        int scalePercent = Math.round(bitmapHeight * viewWidth * 1.f
                / bitmapWidht);
        // 计算缩放后的图片宽高
        int scaleWidth = viewWidth;
        int scaleHeight = scalePercent;
        // 产生缩放后的bitmap
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(resourceBitmap,
                scaleWidth, scaleHeight, false);

        // The crop waits for a pre-draw callback because the view's measured height is only known
        // after layout; the listener is never removed and returns true so drawing proceeds.
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // After a crop the scaled bitmap is recycled, so later pre-draw passes
                        // skip the work instead of touching a recycled bitmap.
                        if (!scaledBitmap.isRecycled()) {
                            int finalWidth = 0;
                            int finalHeight = 0;
                            Bitmap finallyBitmap = null;
                            int viewHeight = view.getMeasuredHeight();
                            // 上下居中裁剪到view的高度
                            int offset = Math.max(0, (scaledBitmap.getHeight() - viewHeight) / 2);
                            finalHeight = scaledBitmap.getHeight() - offset
                                    * 2;
                            finalWidth = scaledBitmap.getWidth();
                            finallyBitmap = Bitmap.createBitmap(scaledBitmap,
                                    0, offset, finalWidth, finalHeight);
                            // When the crop covers the whole bitmap, createBitmap can hand back
                            // the same object, and recycling it then would leave the view with a
                            // recycled bitmap.
                            if (!finallyBitmap.equals(scaledBitmap)) {
                                scaledBitmap.recycle();
                                System.gc();
                            }
                            view.setBackgroundDrawable(new BitmapDrawable(
                                    mContext.getResources(), finallyBitmap));
                        }
                        return true;
                    }
                });

    }
}

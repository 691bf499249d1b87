/*
 * Full-screen pager over the "path" string list, starting at the "cur" index. Each page is a new
 * ImageView loaded through ImageLoader; a tap on any page closes the activity. A "current/total"
 * label follows the selected page.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.selvono.AppContext;
import com.selvono.im.other.IMBaseActivity;
import com.panda.safe.R;

import java.util.ArrayList;

/**
 * 全屏图片浏览：左右滑动翻看 "path"（本地路径或网址）中的图片，从第 "cur" 张开始；点击图片关闭
 */
public class ImageViewPagerActivity extends IMBaseActivity {

    private ArrayList<String> paths;
    private TextView tvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_image_view_pager);
        paths = getIntent().getStringArrayListExtra("path");
        // A missing extra becomes an empty list, so the adapter shows no pages.
        if (paths == null) {
            paths = new ArrayList<String>();
        }
        int cur = getIntent().getIntExtra("cur", 0);
        // cur is clamped into range: with 3 paths, cur 5 becomes 2; with none, -1 becomes 0.
        if (cur >= paths.size()) {
            cur = paths.size() - 1;
        }
        if (cur < 0) {
            cur = 0;
        }

        tvIndex = (TextView) findViewById(R.id.image_view_pager_index);
        ViewPager pager = (ViewPager) findViewById(R.id.image_view_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        pager.setCurrentItem(cur);
        // At cur 0 the pager is already on that page and reports no selection, so the first label
        // is set directly.
        showIndex(cur);
    }

    private void showIndex(int position) {
        // Position 0 of 3 shows "1/3"; an empty list shows nothing.
        tvIndex.setText(paths.isEmpty() ? "" : (position + 1) + "/" + paths.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(ImageViewPagerActivity.this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            String path = paths.get(position);
            String uri = path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")
                    ? path : "file://" + path;
            ImageLoader.getInstance().displayImage(uri, new ImageViewAware(iv, false),
                    AppContext.getInstance().getOptions());
            container.addView(iv);
            // The page object is the view itself, which is why isViewFromObject compares by
            // identity and destroyItem removes the object directly.
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

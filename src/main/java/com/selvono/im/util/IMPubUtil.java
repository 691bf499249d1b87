/*
 * Sizes a ListView to show every row at once by measuring each adapter view and adding the divider
 * heights, for lists placed inside a ScrollView.
 */
package com.selvono.im.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 即时通讯公用方法
 */
public class IMPubUtil {

    /**
     * 按全部行的高度之和（加分隔线）设置 ListView 的高度，用于嵌在 ScrollView 中的列表
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Once the list is laid out, rows are measured at most as wide as the list, so text wraps
        // as on screen; before layout the width is unconstrained.
        int width = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh without a recycled view, so the cost grows with the row
            // count.
            View item = adapter.getView(i, null, listView);
            // A row without layout params gets match-parent width and wrap-content height before
            // it is measured.
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        // n rows have n - 1 dividers, e.g. 3 rows of 50 px with a 2 px divider give 154; an empty
        // adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}

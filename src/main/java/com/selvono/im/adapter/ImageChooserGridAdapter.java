/*
 * Supplies the image grid inside one album. Each cell shows a thumbnail loaded from the item's
 * file path and a checked or unchecked mark from isSelected. The item list is the caller's own, so
 * selection changes made there appear on the next getView.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.selvono.AppContext;
import com.panda.safe.R;

import java.util.List;

/**
 * 相册内图片网格：缩略图与选中标记
 */
public class ImageChooserGridAdapter extends BaseAdapter {

    private Context ct;
    private List<ImageItem> items;
    /**
     * Kept to read the column width, which decides the cell height.
     */
    private GridView gridView;

    /**
     * 网格中的一张图片
     */
    public static class ImageItem {
        public String imagePath;
        public boolean isSelected;
    }

    public ImageChooserGridAdapter(Context ct, List<ImageItem> items, GridView gridView) {
        this.ct = ct;
        this.items = items;
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid.
        return items == null ? 0 : items.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ct, R.layout.kim_item_image_grid, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.image_grid_image);
        ImageView check = (ImageView) convertView.findViewById(R.id.image_grid_check);
        ImageItem item = getItem(position);
        // 正方形格子：宽度取网格列宽
        int w = gridView.getColumnWidth();
        // The width is 0 before the grid is laid out; the layout's own height is kept then. With a
        // 240 px column the image becomes 240 by 240.
        if (w > 0) {
            image.getLayoutParams().height = w;
        }
        ImageLoader.getInstance().displayImage("file://" + item.imagePath, new ImageViewAware(image, false),
                AppContext.getInstance().getOptions());
        check.setImageResource(item.isSelected ? R.drawable.ic_list_checked : R.drawable.ic_list_unchecked);
        return convertView;
    }
}

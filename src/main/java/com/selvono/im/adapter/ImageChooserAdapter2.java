/*
 * Supplies the album list for picking images. Each row shows the album name, "(n)" with its image
 * count, and the first image as cover. setArrayList replaces the data.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.selvono.AppContext;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册列表：封面、相册名、图片数
 */
public class ImageChooserAdapter2 extends BaseAdapter {

    private Context ct;
    private List<PhotoUpImageBucket> buckets = new ArrayList<PhotoUpImageBucket>();

    public ImageChooserAdapter2(Context ct) {
        this.ct = ct;
    }

    public void setArrayList(List<PhotoUpImageBucket> list) {
        // The given list is kept, not copied, and no redraw is requested here, so the caller must
        // call notifyDataSetChanged afterwards; null becomes an empty list.
        buckets = list == null ? new ArrayList<PhotoUpImageBucket>() : list;
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public PhotoUpImageBucket getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ct, R.layout.kim_item_image_bucket, null);
        }
        ImageView cover = (ImageView) convertView.findViewById(R.id.image_bucket_cover);
        TextView name = (TextView) convertView.findViewById(R.id.image_bucket_name);
        TextView count = (TextView) convertView.findViewById(R.id.image_bucket_count);

        PhotoUpImageBucket bucket = getItem(position);
        List<PhotoUpImageItem> images = bucket.getImageList();
        // A null image list counts as 0, so the album shows "(0)" and the placeholder cover.
        int size = images == null ? 0 : images.size();
        name.setText(bucket.getBucketName());
        count.setText("(" + size + ")");
        if (size > 0) {
            ImageLoader.getInstance().displayImage("file://" + images.get(0).getImagePath(),
                    new ImageViewAware(cover, false), AppContext.getInstance().getOptions());
        } else {
            cover.setImageResource(R.drawable.ic_app_load);
        }
        return convertView;
    }
}

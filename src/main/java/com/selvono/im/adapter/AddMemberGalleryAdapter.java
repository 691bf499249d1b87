/*
 * Supplies the horizontal row of selected members, each cell showing a User's name and head
 * picture. refreshList replaces the data with a copy of the given list and asks the view to
 * redraw. getView reuses cells and picks the picture from imgUrl, falling back to the default head
 * icon.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择成员时底部已选人员横排：头像与姓名
 */
public class AddMemberGalleryAdapter extends BaseAdapter {

    private Context ct;
    private List<User> users = new ArrayList<User>();

    public AddMemberGalleryAdapter(Context ct, List<User> users) {
        this.ct = ct;
        refreshList(users);
    }

    /**
     * 刷新已选人员
     */
    public void refreshList(List<User> list) {
        // Copying means later changes to the caller's list are not shown until the next
        // refreshList; null becomes an empty list.
        users = list == null ? new ArrayList<User>() : new ArrayList<User>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ct, R.layout.kim_item_add_member_gallery, null);
        }
        User user = getItem(position);
        ImageView head = (ImageView) convertView.findViewById(R.id.add_member_head);
        ((TextView) convertView.findViewById(R.id.add_member_name)).setText(user.getName());
        // A reused cell may still be loading the previous user's picture, so that load is canceled
        // first.
        ImageLoader.getInstance().cancelDisplayTask(head);
        String url = user.imgUrl;
        // An empty imgUrl, or one equal to the base path alone, uses the default icon. A relative
        // value is prefixed: "a/1.png" becomes empImgAddrPath + "a/1.png"; a value containing
        // "http" is used as given.
        if (!TextUtils.isEmpty(url) && !url.equals(IMMsgCenter.empImgAddrPath)) {
            if (!url.contains("http")) {
                url = IMMsgCenter.empImgAddrPath + url;
            }
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(head, false),
                    AppContext.getInstance().getOptions(R.drawable.ic_list_man));
        } else {
            head.setImageResource(R.drawable.ic_list_man);
        }
        return convertView;
    }
}

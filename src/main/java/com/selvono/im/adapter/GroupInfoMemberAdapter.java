/*
 * Shows group members as tiles. Users with id "add" and "remove" are sentinels that draw plus and
 * minus tiles without badges. showDeleteView turns delete badges on or off for ordinary members,
 * and the id returned by getHttpUser never gets one. showGanapatiView puts the ganapati badge on
 * the one member whose id matches. Tapping a delete badge passes the tile position to
 * RemoveMemberLisner.removeId, and the listener decides what to remove.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.msgsync.MsgSyncCenter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.panda.safe.R;

import java.io.File;
import java.util.List;

public class GroupInfoMemberAdapter extends BaseAdapter  {

    private Context mContext;

    private List<User> mUsers;

    /**
     * Toggled by showDeleteView. Badges show only while this is true.
     */
    private boolean showDelete = false;

    /**
     * Set by showGanapatiView. Only the member whose id matches gets the ganapati badge.
     */
    private String showGanapati_id = "";

    private RemoveMemberLisner mLisner;


    public GroupInfoMemberAdapter(Context context, List<User> users, RemoveMemberLisner lisner) {
        super();
        this.mContext = context;
        this.mUsers = users;
        this.mLisner = lisner;
    }

    @Override
    public int getCount() {
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler = null;
        if (convertView == null) {
            viewHoler = new ViewHoler();
            convertView = View.inflate(mContext, R.layout.kim_item_group_info_member, null);
            viewHoler.icon = (ImageView) convertView.findViewById(R.id.group_chat_item_icon);
            viewHoler.delete = (ImageView) convertView.findViewById(R.id.group_chat_item_delete);
            viewHoler.ganapati = (ImageView) convertView.findViewById(R.id.group_chat_item_ganapati);
            viewHoler.name = (TextView) convertView.findViewById(R.id.group_chat_item_name);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        User user = getItem(position);
        if ("add".equals(user.id)) {
            ImageLoader.getInstance().displayImage("", viewHoler.icon, AppContext.getInstance().getOptions(R.drawable.ic_groupchat_plus));
            viewHoler.delete.setVisibility(View.GONE);
            viewHoler.ganapati.setVisibility(View.GONE);
        } else if ("remove".equals(user.id)) {
            ImageLoader.getInstance().displayImage("", viewHoler.icon, AppContext.getInstance().getOptions(R.drawable.ic_groupchat_delete));
            viewHoler.delete.setVisibility(View.GONE);
            viewHoler.ganapati.setVisibility(View.GONE);
        } else {
            // Ordinary members need a non-null id, because equals is called on it. The badge is
            // hidden for the current HTTP user or while showDelete is false.
            if (user.id.equals(MsgSyncCenter.getInstance(mContext).getHttpUser()) || !showDelete) {
                viewHoler.delete.setVisibility(View.GONE);
            } else {
                viewHoler.delete.setVisibility(View.VISIBLE);
            }
            if (user.id.equals(showGanapati_id)) {
                viewHoler.ganapati.setVisibility(View.VISIBLE);
            } else {
                viewHoler.ganapati.setVisibility(View.GONE);
            }

            String imagUrl = user.imgUrl;
            ImageView imageView = viewHoler.icon;
            // A pending load is cancelled first, so a recycled tile can't show an earlier member's
            // avatar.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            // A value equal to the bare prefix counts as no avatar, the same as an empty one.
            if (TextUtils.isEmpty(imagUrl) || imagUrl.equals(IMMsgCenter.empImgAddrPath)) {
                imageView.setImageResource(R.drawable.ic_list_man);
            } else {
                // The test is contains, not startsWith, so "http" anywhere in the value skips the
                // prefix.
                if (!imagUrl.contains("http"))
                    imagUrl = IMMsgCenter.empImgAddrPath + user.imgUrl;
                ViewAware viewAware = new ImageViewAware(imageView, false);
                ImageLoader.getInstance().displayImage(imagUrl, viewAware, AppContext.getInstance()
                                                                                     .getOptions(R.drawable.ic_list_man));
            }
        }

        // Rebinding on each bind makes the final position always match the member now shown in a
        // recycled tile. Sentinel tiles get the listener too, but their badge is hidden.
        viewHoler.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLisner.removeId(position);
            }
        });
        viewHoler.name.setText(user.getName());

        return convertView;
    }

    /**
     * Rebinds every tile so the badge visibility changes at once.
     */
    public void showDeleteView(boolean show) {
        showDelete = show;
        notifyDataSetChanged();
    }

    public void showGanapatiView(String show_id) {
        showGanapati_id = show_id;
        notifyDataSetChanged();
    }

    static class ViewHoler {

        ImageView icon;

        TextView name;

        ImageView delete;

        ImageView ganapati;
    }

    /**
     * Returns true only when the path exists. Any exception, including the NullPointerException
     * from a null path, gives false.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

}

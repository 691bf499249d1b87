/*
 * Backs a contact list with one row per ContactItem, which pairs a User with a selection flag.
 * getView inflates or recycles a row, shows a check mark in selection mode, draws a catalog header
 * when the catalog changes from the row above, and loads the avatar through ImageLoader.
 * getSigleView and getSigleViewIconChange update rows that are already built, and
 * getPositionForSection maps a section character to the first matching row. The list changes only
 * through the constructor or refreshList, which also redraws.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.User;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.io.File;
import java.util.List;

public class AddressBookAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Row model whose isCheck flag getView and getSigleView read to pick the checked or unchecked
     * drawable.
     */
    public static class ContactItem {
        public User user;
        public boolean isCheck; //选中标记

        public ContactItem(User user, boolean isCheck) {
            this.user = user;
            this.isCheck = isCheck;
        }
    }

    private Context mContext;
    private ListView mLinkmanListView;
    private List<ContactItem> mUsers;
    /**
     * When true, rows for users whose type is not 1 show the check mark instead of the
     * availability label.
     */
    private boolean selectModel;

    public AddressBookAdapter(Context mContext, List<ContactItem> lists, boolean selectModel, ListView listView) {
        this.mContext = mContext;
        this.mUsers = lists;
        this.selectModel = selectModel;
        this.mLinkmanListView = listView;
    }

    /**
     * Keeps the new list by reference and rebinds every visible row.
     */
    public void refreshList(List<ContactItem> lists) {
        mUsers = lists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public ContactItem getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only refreshes the check drawable of a row that getView already built, so convertView must
     * be non-null and carry a Holder tag; the other views keep their content.
     */
    public View getSigleView(int position, View convertView, ViewGroup parent) {
        Holder holder = (Holder) convertView.getTag();
        if (mUsers.get(position).isCheck) {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
        } else {
            holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
        }

        return convertView;
    }

    /**
     * Scans only the rows now on screen and sets the avatar of the first one whose user id equals
     * uid, falling back to the default icon for a null bitmap. The child index is counted from the
     * first visible row: with first visible 10 and a match at 12, child 2 is used. Nothing changes
     * if the user is off screen.
     */
    public void getSigleViewIconChange(ListView listview, String uid, Bitmap bt) {
        int start = listview.getFirstVisiblePosition();
        Log.e("pp", "start : " + start + "\n end : " + listview.getLastVisiblePosition());
        for (int i = start, j = listview.getLastVisiblePosition(); i <= j; i++) {
            Log.e("pp", "userId : " + mUsers.get(i).user.id + "   , uid : " + uid);
            if (uid.equals(mUsers.get(i).user.id)) {
                View view = listview.getChildAt(i - start);
                Holder holder = (Holder) view.getTag();
                if (null != bt) {
                    holder.icon.setImageBitmap(bt);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_list_man);
                }
                return;
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.kim_item_address_book, null);
            holder.ivCheck = (ImageView) convertView.findViewById(R.id.chat_ischeck_iv);
            holder.txtCatalog = (TextView) convertView.findViewById(R.id.chat_room_catalog);
            holder.icon = (ImageView) convertView.findViewById(R.id.chat_room_iv);
            holder.name = (TextView) convertView.findViewById(R.id.chat_room_name);
            holder.available = (TextView) convertView.findViewById(R.id.chat_available_tv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        User user = mUsers.get(position).user;
        // Type 1 users get the department icon below and never a check mark, even in selection
        // mode.
        if (selectModel && 1 != user.type) {
            holder.ivCheck.setVisibility(View.VISIBLE);
            if (mUsers.get(position).isCheck) {
                holder.ivCheck.setBackgroundResource(R.drawable.ic_list_checked);
            } else {
                holder.ivCheck.setBackgroundResource(R.drawable.ic_list_unchecked);
            }
            holder.available.setVisibility(View.GONE);
        } else {
            holder.ivCheck.setVisibility(View.GONE);
            holder.available.setVisibility(View.VISIBLE);
        }

        String namestr = user.getName();
        // Whichever branch ran above, the availability label ends hidden for every row.
        holder.available.setVisibility(View.GONE);
        holder.name.setText(namestr);
        String catalog = user.catelog;

        // A header shows on the first row and wherever the catalog differs from the row above, so
        // with catalogs A, A, B the headers appear at positions 0 and 2. A null catalog always
        // shows its header.
        if (position == 0) {
            holder.txtCatalog.setVisibility(View.VISIBLE);
            holder.txtCatalog.setText(catalog);
        } else {
            String lastCatalog = mUsers.get(position - 1).user.catelog;
            if (catalog != null && catalog.equals(lastCatalog)) {
                holder.txtCatalog.setVisibility(View.GONE);
            } else {
                holder.txtCatalog.setVisibility(View.VISIBLE);
                holder.txtCatalog.setText(catalog);
            }
        }
        // Cancels any load still bound to a recycled ImageView so that an earlier row's avatar
        // cannot land on this row.
        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
        if (1 == user.type) {
            holder.icon.setImageResource(R.drawable.ic_dept);
        } else {
            if (TextUtils.isEmpty(user.imgUrl)) {
                holder.icon.setImageResource(R.drawable.ic_list_man);
            } else {
                // Values starting with "http" are used as they are; other values are appended to
                // the employee image base path.
                ImageLoader.getInstance().displayImage(user.imgUrl.startsWith("http") ? user.imgUrl : com.selvono.im.manager.IMMsgCenter.empImgAddrPath + user.imgUrl, holder.icon, AppContext.getInstance().getOptions(R.drawable.ic_list_man));
            }
        }
        return convertView;
    }


    class Holder {
        ImageView icon;
        ImageView ivCheck;//选择模式下显示的选中标记
        TextView name;
        TextView available;
        TextView txtCatalog;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Returns the first row whose catalog, upper-cased, begins with the section code, so section
     * 'B' matches "b…" or "B…". It returns -1 when nothing matches and 0 when there is no list. A
     * null or empty catalog throws inside the loop, is logged and is skipped.
     */
    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        if (mUsers != null) {
            position = -1;
            for (int i = 0; i < mUsers.size(); i++) {
                try {
                    String l = mUsers.get(i).user.catelog;
                    char firstChar = l.toUpperCase().charAt(0);
                    if (firstChar == section) {
                        position = i;
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.exception(e);
                }
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Returns true only if the path exists; a missing file or any exception, such as one from a
     * null path, gives false.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}

/*
 * Lists chat files, one row per ChatFileItem, with an icon chosen by suffix, the file name, the
 * suffix, the file time and the formatted size. refreshList replaces the list by reference and
 * redraws, and a null list shows no rows.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.util.FileIconUtil;
import com.selvono.im.util.FileUtil;
import com.panda.safe.R;

import java.io.File;
import java.util.List;

public class ChatFileAdapter extends BaseAdapter {

    private List<ChatFileItem> lists;
    private Context mContext;

    public ChatFileAdapter(Context context, List<ChatFileItem> lists) {
        mContext = context;
        this.lists = lists;
    }

    public void refreshList(List<ChatFileItem> lists) {
        this.lists = lists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lists != null ? lists.size() : 0;
    }

    @Override
    public ChatFileItem getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the Holder of a recycled row, so findViewById runs only when a row is first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatFileItem item = lists.get(position);
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.qunzu_item_chat_file, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.chat_file_icon);
            holder.name = (TextView) convertView.findViewById(R.id.chat_file_name);
            holder.type = (TextView) convertView.findViewById(R.id.chat_file_type);
            holder.time = (TextView) convertView.findViewById(R.id.chat_file_time);
            holder.size = (TextView) convertView.findViewById(R.id.chat_file_size);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        File file = item.getFile();
        // The icon and the type label come from the item's suffix, so they are filled even when
        // the file itself is missing.
        holder.icon.setImageResource(FileIconUtil.getInstance().getFileIcon(item.getFileSuffix()));
        // The name falls back to "unknown" when there is no file or it no longer exists on disk.
        if (file != null && file.exists()) {
            holder.name.setText(file.getName());
        } else {
            holder.name.setText("unknown");
        }
        holder.type.setText(item.getFileSuffix());
        holder.time.setText(FileUtil.getFileTime(file));
        // The size text is formatted from the file's length in bytes.
        holder.size.setText(FileUtil.getFileSize(file.length()));
        return convertView;
    }

    protected class Holder {
        ImageView icon;
        TextView name;
        TextView type;
        TextView time;
        TextView size;
    }
}

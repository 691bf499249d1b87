/*
 * Supplies search result rows, one per conversation, from JSON objects with "id", "type" and
 * "count". Type 0 is a person found through UserManager; any other type is looked up through
 * GroupManager. Each row also shows the match count through a formatted string resource.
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
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.panda.safe.R;

import org.json.JSONObject;

import java.util.List;

/**
 * 聊天记录搜索结果：每个会话一行（名称、头像或群图标、匹配条数）
 */
public class SearchResultAdapter extends BaseAdapter {

    private Context ct;
    private List<JSONObject> list;

    public SearchResultAdapter(Context ct, List<JSONObject> list) {
        this.ct = ct;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ct, R.layout.kim_item_search_result, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.search_result_icon);
        TextView name = (TextView) convertView.findViewById(R.id.search_result_name);
        TextView count = (TextView) convertView.findViewById(R.id.search_result_count);

        JSONObject json = getItem(position);
        // A missing "id" becomes empty text, and a missing "type" becomes 0, so the row is treated
        // as a person.
        String id = json.optString("id", "");
        int type = json.optInt("type", 0);
        // Canceling before either branch stops a reused cell from later receiving the previous
        // row's picture, even when the new row is a group that sets its icon directly.
        ImageLoader.getInstance().cancelDisplayTask(icon);
        if (type == 0) {
            User user = UserManager.getInstance(ct).getUserById(id);
            name.setText(user.getName());
            String url = user.imgUrl;
            // Same picture rule as the member list: empty or base-only URLs use the default head,
            // relative ones get empImgAddrPath in front.
            if (!TextUtils.isEmpty(url) && !url.equals(IMMsgCenter.empImgAddrPath)) {
                if (!url.contains("http")) {
                    url = IMMsgCenter.empImgAddrPath + url;
                }
                ImageLoader.getInstance().displayImage(url, new ImageViewAware(icon, false),
                        AppContext.getInstance().getOptions(R.drawable.ic_list_man));
            } else {
                icon.setImageResource(R.drawable.ic_list_man);
            }
        } else {
            Group group = GroupManager.getInstance(ct).getGroup(id);
            // A group id that GroupManager does not know shows "unknown".
            name.setText(group != null ? group.name : "unknown");
            // Type 1 shows the group icon; any other non-zero type shows the discussion icon.
            icon.setImageResource(type == 1 ? R.drawable.ic_top_group : R.drawable.ic_top_discussion);
        }
        // A missing "count" is shown as 0.
        count.setText(ct.getString(R.string.im_search_result_count, json.optInt("count", 0)));
        return convertView;
    }
}

/*
 * Searches the server's fixed groups and lets the user filter them by name as they type. On start,
 * search("") fetches one large page of groups. Any group whose name equals that of a group passed
 * in the "groups" extra is dropped, and the rest are kept in groupLists and shown in mListView.
 * Each change in the search box filters groupLists case-insensitively into the separate lvSearch
 * list.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模糊查询群组
 */
public class SearchGroupListActivity extends IMBaseActivity implements View.OnClickListener {
    /** 搜索框 */
    private ClearEditText mClearEditText;
    /** 群组条目 */
    private ListView mListView;
    /**
     * A new adapter is built each time a search succeeds.
     */
    private GroupListAdapter mGroupAdapter;
    /** 群组容器 */
    private List<Group> groupLists = new ArrayList<Group>();
    /** 进度条 */
    private ProgressView progress;
    /** 遮罩背景 */
    private ImageView ivSearchBg;
    /** 模糊搜索返回结果 */
    private ListView lvSearch;

    private List<Group> groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_search_group);
       initView();
        initData();
    }

    private void initView() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.im_actionbar);
        actionBar.setTitle("查找群组");
        // The caller must supply this extra, because the success handler loops over it for every
        // returned group.
        groups = (List<Group>)getIntent().getSerializableExtra("groups");

        mListView = (ListView) findViewById(R.id.im_discussion_group_listview);
        mClearEditText = (ClearEditText) findViewById(R.id.im_contact_filter_edit);
        mClearEditText.setOnClickListener(SearchGroupListActivity.this);
        // 根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                // The query is lowercased here, and matchDatas lowercases each name, so matching
                // ignores case.
                matchDatas(s.toString().toLowerCase());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ivSearchBg = (ImageView) findViewById(R.id.msg_iv_search_bg);
        ivSearchBg.setOnClickListener(this);
        lvSearch = (ListView) findViewById(R.id.im_discussion_group_listview_result);
        progress = (ProgressView) findViewById(R.id.discussion_group_list_progress);
    }
    private void initData() {
        // An empty key asks for all groups rather than a filtered subset.
        search("");
    }

    /** 查询满足条件的群组 */
    private void search(String key) {
        progress.show();
        JSONObject json = new JSONObject();
        try {
            json.put("groupNameKey", key);
            // A page size of 10000 on page 1 gets the results in one request, so the local filter
            // works on that whole list.
            json.put("pageSize", 10000);
            json.put("pageNum",1);
            json.put("type_status", 1);
            json.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IMMsgCenter.requst(ct, "/api/v1/chat_group/fixGroup_search", json, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                progress.hide();
                JSONArray arr = result.optJSONArray("list");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject json = arr.optJSONObject(i);
                    if (json != null) {
                        String id = json.optString("id", "");
                        String name = json.optString("name", "");
                        Group item = new Group(id, name, 1);
                        // The object field is used here as a keep flag: true keeps the group, and
                        // false marks a name found in the "groups" extra.
                        item.object = true;
                        for (Group g : groups) {
                            if (g.name.equals(name)) {
                                item.object = false;
                                break;
                            }
                        }
                        // object is declared as a general object, so it is null-checked before the
                        // cast to boolean.
                        if (item.object != null && (boolean)item.object) {
                            // groupLists is only appended to and never cleared, which matches the
                            // single search made from initData.
                            groupLists.add(item);
                        }
                    }
                }
                mGroupAdapter = new GroupListAdapter(ct, groupLists, 1);
                mListView.setAdapter(mGroupAdapter);
                mListView.setVisibility(View.VISIBLE);
            }
            @Override
            public void faild(JSONObject result) {
                progress.hide();
                // On failure the server's raw JSON reply is shown as the toast text.
                ToastUtil.showToast(ct, result.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Tapping the search box shows the mask image; tapping the mask hides it again.
        if (R.id.im_contact_filter_edit == v.getId()) {
            mClearEditText.setCursorVisible(true);
            ivSearchBg.setVisibility(View.VISIBLE);
        } else if (R.id.msg_iv_search_bg == v.getId()) {
            ivSearchBg.setVisibility(View.GONE);
        }
    }

    // 匹配数据
    private void matchDatas(String filterStr) {
        // An empty query hides the result list. An adapter is still set, and since every name
        // contains the empty string, it holds all groups.
        if (filterStr.length() == 0) {
            lvSearch.setVisibility(View.GONE);
        } else {
            lvSearch.setVisibility(View.VISIBLE);
        }
        List<Group> list = new ArrayList<>();
        for (Group g : groupLists) {
            // Example: the query "ab" matches a group named "Team AB", because that name
            // lowercases to "team ab".
            if (g.name.toLowerCase().contains(filterStr)) {
                list.add(g);
            }
        }
        lvSearch.setAdapter(new GroupListAdapter(ct, list, 1));
    }

}

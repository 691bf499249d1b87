/*
 * Shows the signed-in user's groups or discussion groups, chosen by the "type" extra, and opens a
 * chat when one is tapped. The list is first filled from the GroupManager cache, then replaced by
 * a server fetch that also rewrites the cache. Broadcasts reload it from the cache. Typing in the
 * filter box matches names in memory and shows the hits in a second list over the main one. In
 * discussion-group mode, the action bar picks contacts from the address book and creates a new
 * group from them.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.ProgressView;
import com.panda.safe.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示讨论组列表
 *
 */
public class DiscussionGroupListActivity extends IMBaseActivity implements
        View.OnClickListener {
    private ClearEditText mClearEditText;
    private ListView mListView;

    private GroupListAdapter mGroupAdapter;
    /**
     * Read once in onCreate and reused for every request, adapter and chat intent; 1 means groups,
     * and any other value takes the discussion-group branches.
     */
    private int type; //群组或讨论组
    /**
     * One list object is shared by the main adapter, the server callback and the broadcast
     * receiver; they clear and refill it in place so mGroupAdapter keeps pointing at it.
     */
    private List<Group> groups;
    /**
     * Set only after the server list arrives, so "find groups" passes the server data and not just
     * the cached list.
     */
    private boolean loadComplte;
    private ImageView ivSearchBg;
    private ListView lvSearch;
    private ProgressView progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_discussion_group);
        // Defaults to 1, so an intent without the extra opens the group list.
        type=getIntent().getIntExtra("type",1);
        // initView must run first because initListData attaches the adapter to mListView, and the
        // server callback later needs the groups list that initListData creates.
        initView();
        initListData();
        initReceiver();
        loadDiscussionGroups();
    }

    private void initReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
        filter.addAction(IMPubConstant.ACTION_EXIT_GROUP);
        registerReceiver(receiver,filter);
    }
    private void initListData() {
        groups=new ArrayList<>();
        // The cached groups appear at once, before the network request started in onCreate
        // finishes.
        groups.addAll(GroupManager.getInstance(ct).getGroups(type));
        mGroupAdapter = new GroupListAdapter(ct, groups,type);
        mListView.setAdapter(mGroupAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 获取Item的群id
                Group group = (Group) parent.getItemAtPosition(position);
                Intent intent = new Intent(ct,ChatActivity.class);
                intent.putExtra("id",group.id);
                intent.putExtra("type", type);
                // Passes on any file paths this screen was opened with, so the chat can send them;
                // the value is null when there are none.
                intent.putExtra("paths", getIntent().getStringArrayListExtra("paths")); // files forwarded from ChatFileActivity
                // CLEAR_TOP reuses a ChatActivity that is already in the back stack and finishes
                // the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.im_discussion_group_listview);
        ActionBar bar = (ActionBar) findViewById(R.id.im_actionbar);
        // Group mode searches joined groups on another screen, while discussion-group mode creates
        // a new group from picked contacts.
        if (type==1) {
            bar.setTitle(R.string.group);
            bar.setRightTxt("查找群组");
            bar.setRightListenner(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadComplte){
                        Intent it = new Intent(ct, SearchGroupListActivity.class);
                        // Sends a snapshot of the current list; this works because ArrayList is
                        // Serializable.
                        it.putExtra("groups", (Serializable) groups);
                        startActivity(it);
                    }
                }
            });
        }
        else {
            bar.setTitle(R.string.discussion_group);
            bar.setRightImage(R.drawable.ic_xx_nav_add);
            bar.setRightListenner(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent it=new Intent(ct, AddressBookActivity.class);
                    it.putExtra("selectModel",true);
                    // Asks the address book for at least one selection; the chosen ids return in
                    // onActivityResult.
                    it.putExtra("minValue", 1);
                    startActivityForResult(it, 0);
                }
            });
        }
        mClearEditText = (ClearEditText) findViewById(R.id.im_contact_filter_edit);
        mClearEditText.setOnClickListener(this);
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                // The text is lowercased here, and matchDatas lowercases each name, so matching
                // ignores case; for example "LAB" matches "Lab Team".
                matchDatas( arg0.toString().toLowerCase());
            }
        });
        ivSearchBg=(ImageView) findViewById(R.id.msg_iv_search_bg);
        ivSearchBg.setOnClickListener(this);
        lvSearch=(ListView)findViewById(R.id.im_discussion_group_listview_result);
        progress=(ProgressView)findViewById(R.id.discussion_group_list_progress);
    }
    private void loadDiscussionGroups(){
        progress.show();
        JSONObject json=new JSONObject();
        try {
            // The flag values are sent exactly as given; only type_status varies, with the
            // screen's type.
            json.put("tip", "0");
            json.put("emp_tip", "0");
            json.put("active", "1");
            json.put("type_status",type);
        } catch (JSONException e) {
           LogUtil.exception(e);
        }
        IMMsgCenter.requst(ct, "/api/v1/chat_group/group_list", json,
                new MsgSyncCenter. RequstListener(){
                    @Override
                    public void faild(JSONObject data) {
                        progress.hide();
                        ToastUtil.showToast(ct,data.toString());
                    }
                    @Override
                    public void success(JSONObject data) {
                        progress.hide();
                        JSONArray arr=data.optJSONArray("list");
                        // The cached entries are dropped and only the server's entries are kept;
                        // entries that are not objects are skipped, and a missing id or name
                        // becomes "".
                        groups.clear();
                        for (int i = 0; arr!=null&&i <arr.length(); i++) {
                            JSONObject g=arr.optJSONObject(i);
                            if (g!=null){
                                String id=g.optString("id","");
                                String name=g.optString("name","");
                                groups.add(new Group(id,name,type));
                            }
                        }
                        loadComplte=true;
                        // Writes the fresh list back to the cache, which the receiver and later
                        // visits read.
                        GroupManager.getInstance(ct).saveGroups(groups,type);
                        mGroupAdapter.notifyDataSetChanged();

                    }
                });
    }
    /**
     * Filters the in-memory list by substring and shows the matches in lvSearch with their own
     * adapter and click handler. An empty filter hides lvSearch, yet the list is still rebuilt
     * with every group, because every name contains "".
     */
    private void matchDatas(String filterStr) {
        if (filterStr.length() == 0) {
            lvSearch.setVisibility(View.GONE);
        } else {
            lvSearch.setVisibility(View.VISIBLE);
        }
        List<Group> list=new ArrayList<Group>();
        for (Group g : groups){
            if (g.name.toLowerCase().contains(filterStr))
                list.add(g);
        }
        lvSearch.setAdapter(new GroupListAdapter(ct, list,type));
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group group = (Group) parent.getItemAtPosition(position);
                    Intent intent = new Intent(ct,ChatActivity.class);
                    intent.putExtra("id", group.id);
                    intent.putExtra("type", type);
                    intent.putExtra("paths", getIntent().getStringArrayListExtra("paths")); // files forwarded from ChatFileActivity
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
            }
        });

    }

    /**
     * Searches on the server by name and marks each result with a Boolean in object. It is true
     * for groups not in the local list and false for groups whose name matches a local one, so
     * only matched groups open a chat. Names are compared exactly, not by id.
     */
    private void search(String key){
        progress.show();
        lvSearch.setVisibility(View.VISIBLE);
        JSONObject json=new JSONObject();
        try {
            json.put("groupNameKey",key);
            // Requests a single page sized to hold all results.
            json.put("pageSize", 10000);
            json.put("pageNum", 1);
            json.put("type_status",type);
            json.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IMMsgCenter.requst(ct, "/api/v1/chat_group/fixGroup_search", json,
                new MsgSyncCenter.RequstListener() {
                    @Override
                    public void success(JSONObject data) {
                        progress.hide();
                        JSONArray arr=data.optJSONArray("list");
                        List<Group> list=new ArrayList<Group>();
                        for (int i = 0; arr!=null&&i <arr.length(); i++) {
                            JSONObject g=arr.optJSONObject(i);
                            if (g!=null){
                                String id=g.optString("id","");
                                String name=g.optString("name","");
                                Group item=new Group(id,name,type);
                                item.object=true;
                                list.add(item);
                                // groups already joined are marked as openable
                                for (Group g1 : groups){
                                    if (g1.name.equals(name)){
                                        item.object=false;
                                        break;
                                    }
                                }
                            }
                        }
                        lvSearch.setAdapter(new GroupListAdapter(ct, list,type));
                        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Group group = (Group) parent.getItemAtPosition(position);
                                // A null object or a true flag means the group is not joined, so
                                // the tap is ignored.
                                if (group.object!=null&&((Boolean)group.object==false)){
                                    Intent intent = new Intent(ct,ChatActivity.class);
                                    intent.putExtra("id", group.id);
                                    intent.putExtra("type", type);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        });

                    }

                    @Override
                    public void faild(JSONObject data) {
                        progress.hide();
                        ToastUtil.showToast(ct,data.toString());
                    }
                });


    }

    @Override
    public void onClick(View v) {
        // Tapping the filter box shows the cursor and the search background; tapping that
        // background hides it again.
        if (R.id.im_contact_filter_edit==v.getId()){
            mClearEditText.setCursorVisible(true);
            ivSearchBg.setVisibility(View.VISIBLE);
        }else if (R.id.msg_iv_search_bg==v.getId()){
            ivSearchBg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled pick or a missing "users" list creates nothing.
        if (-1==resultCode){
            final List<String> list=data.getStringArrayListExtra("users");
            if (list==null)return;
            // With a single contact picked, a confirmation dialog appears first, and the group is
            // built only on OK.
            if (list.size()==1)
                new AlertDialog.Builder(ct).setTitle(R.string.exit_prompt_title)
                        .setMessage(R.string.txt_just_one_member).setNegativeButton(R.string.cancel, null).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buildGroup(list);
                            }
                        }).show();
            else
                buildGroup(list);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Names the new group after the current user followed by each picked member's name, then
     * creates it on the server and opens its chat with the id returned in "result". The progress
     * dialog is dismissed on both outcomes.
     */
    private void buildGroup(List<String> list) {
        StringBuffer buffer=new StringBuffer();
        buffer.append(IMMsgCenter.userName);
        UserManager manager=UserManager.getInstance(ct);
        for (String id:list) {
            User user=manager.getUserById(id);
            buffer.append(","+user.getName());
        }
        String bufferStr=buffer.toString();
        // Past three members the name is cut short. For example, five picks A to E give
        // "me,A,B,C...等" in place of the full comma list built above.
        if(list.size()>3){
            bufferStr=IMMsgCenter.userName+","+manager.getUserById(list.get(0)).getName()+","+
                    manager.getUserById(list.get(1)).getName()+","+manager.getUserById(list.get(2)).getName()+"...等";
        }

        final ProgressDialog dlg=ProgressDialog.createDialog(ct,null,false);
        dlg.show();
        List<User> members = new ArrayList<User>();
        for (String id:list){
            members.add(UserManager.getInstance(ct).getUserById(id));
        }
        IMMsgCenter.createGroup(ct, bufferStr.toString(),members, new MsgSyncCenter. RequstListener(){
            @Override
            public void success(JSONObject result) {
                Intent intent = new Intent(ct,ChatActivity.class);
                intent.putExtra("id",result.optString("result",""));
                intent.putExtra("type", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dlg.dismiss();
            }

            @Override
            public void faild(JSONObject result) {
                dlg.dismiss();
                Toast.makeText(ct,result.toString(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }


    /**
     * Both actions do the same thing: reload the list from the GroupManager cache and refresh the
     * adapter in place.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)){
                groups.clear();
                groups.addAll(GroupManager.getInstance(ct).getGroups(type));
                mGroupAdapter.notifyDataSetChanged();
            }else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)){
                groups.clear();
                groups.addAll(GroupManager.getInstance(ct).getGroups(type));
                mGroupAdapter.notifyDataSetChanged();
            }
        }
    };


}

/*
 * Shows the details screen for a conversation, either a one-to-one chat (type 0) or a group of
 * type 1 or 2, taken from the launching intent's "id" and "type" extras. onCreate builds the
 * views, then initGirdView fills the member grid; for groups it also fetches the announcement and
 * member list through IMMsgCenter, whose callbacks update mUsers, count and the title. Pseudo
 * entries with ids "add" and "remove" at the end of mUsers act as action cells in the grid. Taps
 * on those cells and on the name, announcement and exit controls open other screens or dialogs,
 * and onActivityResult turns their results into add, rename, announcement, owner-transfer or
 * new-group requests. groupMan_id and count are set only once the member list arrives, so owner
 * checks fail until then.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.data.DataCache;
import com.selvono.im.adapter.GroupInfoMemberAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.RemoveMemberLisner;
import com.selvono.im.manager.UserManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.Util;
import com.selvono.im.widget.SwitchButton;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AppManager;
import com.selvono.widget.ActionBar;
import com.selvono.widget.MGirdView;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天信息界面（单聊与群聊）
 */
public class GroupInfoActivity extends IMBaseActivity implements View.OnClickListener {
    private ActionBar bar;
    private TextView mTxtPhole, mTxtTelePhone, mTxtEmail;
    private TextView mTxtChatName, mTxtRemark, mTxtRemark_title;
    private MGirdView mGridView;
    private GroupInfoMemberAdapter mAdapter;
    /**
     * Flipped by each tap on the "remove" cell and handed to the adapter's showDeleteView.
     */
    private boolean showDel = false;
    private User mUser;
    /**
     * Grid data given to the adapter: real members first, then any pseudo entries with ids "add"
     * or "remove". Grid positions index straight into this list, and initGirdView replaces it
     * together with the adapter.
     */
    private List<User> mUsers = new ArrayList<User>();
    /**
     * Id of the member whose job is "1" in the last loaded list; null until loadGroupMembers
     * succeeds, so the owner checks in onClick fail before then.
     */
    private String groupMan_id;
    private Button base_exit;
    /**
     * Number of trailing pseudo-entries in mUsers. initGirdView sets it to 1 for the "add" cell of
     * types 0 and 2 (0 for type 1), and it grows by one for each entry that loadGroupMembers appends.
     */
    private int button_count = 1;
    /**
     * Current announcement text; null until loadGroupInfo succeeds or an edit is accepted. It is
     * prefilled into InputActivity and sent along with rename requests.
     */
    private String remark;

    /**
     * Ids in mUsers captured when a one-to-one chat's "add" cell is tapped; the first entry is the
     * peer, which onActivityResult adds to the picked users before building a group.
     */
    private ArrayList<String> chatlist = new ArrayList<String>();

    /**
     * Request codes for startActivityForResult; emptyDialog reuses CODE_CHOOSEMEMBERS as its start
     * value but uses the literals 1 and 2 for its other actions.
     */
    private static final int CODE_MEMBER = 0;
    private static final int CODE_NAME = 1;
    private static final int CODE_REMARK = 2;
    private static final int CODE_CHOOSEMEMBERS = 3;
    private static final int CODE_SINGLE_CHAT = 4;

    /**
     * Real members shown in the title: set to the loaded list size with the owner included,
     * lowered by one per kick and raised by each added batch; stays 0 for one-to-one chats.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_group_info);
        // initView must run first, because initGirdView and initMsgSwitch both read the mUser it
        // builds.
        initView();
        initGirdView();
        initMsgSwitch();
    }

    /**
     * Binds views and click listeners, then builds mUser from the intent: a group id becomes a
     * User carrying the cached group's name and the given type, while a single-chat id is looked
     * up as a contact. The type then decides which sections are hidden.
     */
    private void initView() {
        bar = (ActionBar) findViewById(R.id.im_actionbar);
        bar.setTitle(R.string.group_chat_details_txt);
        mGridView = (MGirdView) findViewById(R.id.group_chat_gridview);
        mTxtPhole = (TextView) findViewById(R.id.group_chat_user_phone);
        mTxtRemark = (TextView) findViewById(R.id.emptyRemark);
        mTxtRemark_title = (TextView) findViewById(R.id.emptyRemark_title);
        mTxtTelePhone = (TextView) findViewById(R.id.group_chat_user_telephone);
        mTxtEmail = (TextView) findViewById(R.id.group_chat_user_email);
        mTxtPhole.setOnClickListener(this);
        mTxtTelePhone.setOnClickListener(this);
        mTxtEmail.setOnClickListener(this);
        mTxtChatName = (TextView) findViewById(R.id.group_chat_name);
        findViewById(R.id.emptyMsg).setOnClickListener(this);
        base_exit = (Button) findViewById(R.id.base_exit);
        base_exit.setOnClickListener(this);
        RelativeLayout chatThemeRelayout = (RelativeLayout) findViewById(R.id.group_chat_name_relalayout);
        findViewById(R.id.group_chat_name).setOnClickListener(this);
        findViewById(R.id.emptyRemark).setOnClickListener(this);
        findViewById(R.id.tv_picture).setOnClickListener(this);
        findViewById(R.id.tv_file).setOnClickListener(this);
        String id = getIntent().getStringExtra("id");
        int type = getIntent().getIntExtra("type", 0);
        if (type != 0) {
            Group g = GroupManager.getInstance(ct).getGroup(id);
            // If the group is not cached locally the name falls back to "unknown", so the screen
            // still opens.
            mUser = new User(id, g != null ? g.name : "unknown", type, "");
        } else {
            mUser = UserManager.getInstance(GroupInfoActivity.this).getUserById(id);
        }
        // One-to-one chats hide the name, contact info, theme row and exit button; groups hide
        // only the contact info.
        if (mUser.type == 0) {
            findViewById(R.id.group_chat_name_view).setVisibility(View.GONE);
            findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
            chatThemeRelayout.setVisibility(View.GONE);
            base_exit.setVisibility(View.GONE);
        } else {
            mTxtChatName.setText(mUser.getName());
            findViewById(R.id.group_chat_user_info).setVisibility(View.GONE);
            // Type 1 groups hide the exit button, so the exit flow in onClick is reached only for
            // other group types.
            if (mUser.type == 1) {
                base_exit.setVisibility(View.GONE);
                base_exit.setText(getResources().getString(R.string.exit_group_chat));

            } else {
                base_exit.setText(getResources().getString(R.string.txt_exit_groupchat));
            }
        }
    }


    /**
     * Fetches the group detail and shows its remark as the announcement; a missing or empty remark
     * becomes a placeholder text, which is also what InputActivity later receives. A failed
     * request leaves the view and remark as they were.
     */
    private void loadGroupInfo() {
        IMMsgCenter.loadGroupInfo(ct, mUser.id, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                Log.e("ss", result.toString());
                try {
                    JSONObject detail = result.getJSONObject("detail");
                    remark = detail.optString("remark", "暂无群公告");
                    if ("".equals(remark)) {
                        remark = "暂无群公告";
                    }
                    mTxtRemark.setText(remark);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void faild(JSONObject result) {

            }
        });
    }

    /**
     * Fetches the member list, refreshes each member in UserManager, and puts the members at the
     * front of mUsers with the owner first and the rest in server order.
     */
    private void loadGroupMembers() {
        IMMsgCenter.getGroupMembers(ct, mUser.id, new MsgSyncCenter.RequstListener() {
            /**
             * 群主
             */
            private User user_first;

            @Override
            public void success(JSONObject result) {
                Log.e("lx", "====loadGroupMembers=======success===result:" + result);
                JSONArray arr = result.optJSONArray("list");
                List<User> list = new ArrayList<User>();
                for (int i = 0; null != arr && i < arr.length(); i++) {
                    JSONObject emp = arr.optJSONObject(i);
                    if (null == emp) {
                        continue;
                    }
                    // Each entry is merged into the locally stored user and saved back, so the
                    // stored copy carries the server's name and image address.
                    User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
                    user.setName(emp.optString("name", ""));
                    user.imgUrl = emp.optString("imageAddress", "");
                    UserManager.getInstance(ct).saveUser(user);
                    // job 为 1 表示群主
                    if ("1".equals(emp.optString("job", "2"))) {
                        // The owner is kept out of list so it can be placed first; if several
                        // entries have job "1", the last one wins.
                        groupMan_id = user.id;
                        mAdapter.showGanapatiView(groupMan_id);
                        user_first = user;
                    } else {
                        list.add(user);
                    }
                    // Action cells are appended only when the current account is the owner: "add"
                    // for type 1 (type 2 already has one from initGirdView) and "remove" for both,
                    // each counted in button_count. Example: a type 2 owner ends with trailing
                    // [add, remove] and button_count 2.
                    if ("1".equals(emp.optString("job", "2")) && user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                        if (mUser.type == 1) {//只有群主才能加人
                            mUsers.add(new User("add", "", 0, ""));
                            button_count++;
                        }
                        mUsers.add(new User("remove", "", 0, ""));
                        button_count++;
                    }
                }
                if (null != user_first) {
                    //群主排在第一位
                    list.add(0, user_first);
                }
                // Inserting at 0 keeps the pseudo cells at the tail, which the index arithmetic in
                // onActivityResult relies on.
                mUsers.addAll(0, list);
                DataCache.getInstance().put("group_members", mUsers);
                mAdapter.notifyDataSetChanged();
                // count excludes pseudo cells: three members including the owner give a title
                // ending in (3).
                count = list.size();
                bar.setTitle(getString(R.string.group_chat_details_txt) + "(" + count + ")");
            }

            @Override
            public void faild(JSONObject result) {
            }
        });
    }

    /**
     * Builds the grid from scratch: a new mUsers list and adapter, button_count reset by type,
     * seeded cells and, for groups, fresh loads. It is called again after an owner transfer to
     * reload everything.
     */
    private void initGirdView() {
        mUsers = new ArrayList<User>();
        button_count = mUser.type == 1 ? 0 : 1;
        mAdapter = new GroupInfoMemberAdapter(this, mUsers, new RemoveMemberLisner() {

            @Override
            public void removeId(int id) {
                // id is the adapter position, so it indexes mUsers directly; the member is
                // captured before the request, so the later removal by object targets the same
                // user even if positions have shifted.
                final User user = mUsers.get(id);
                final List<User> list = new ArrayList<User>();
                list.add(user);
                final Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
                final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
                dlg.show();
                MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {
                    @Override
                    public void success(JSONObject result) {
                        dlg.dismiss();
                        mUsers.remove(user);
                        mAdapter.notifyDataSetChanged();
                        count = count - (list.size());
                        bar.setTitle(getString(R.string.group_chat_details_txt) + "(" + count + ")");
                    }

                    @Override
                    public void faild(JSONObject result) {
                        dlg.dismiss();
                        Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
                    }
                };
                // Type 1 groups use the fixed-group kick call; all other types use the ordinary
                // one.
                if (mUser.type == 1) {
                    IMMsgCenter.kickFixGroupMembers(ct,g, list, l);
                } else {
                    IMMsgCenter.kickGroupMembers(ct,g, list, l);
                }

            }
        });
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long rowId) {
                // index is the grid position, which matches mUsers because the adapter shows that
                // same list.
                User user = mUsers.get(index);
                if ("add".equals(user.id)) {
                    // For a one-to-one chat, picking contacts starts a new group; for groups it
                    // adds members to this one.
                    if (getIntent().getIntExtra("type", 0) == 0) {

                        // chatlist keeps these ids, the peer first, for onActivityResult; the
                        // "add" id also goes into the exclude list.
                        chatlist = new ArrayList<String>();
                        for (User u : mUsers) {
                            chatlist.add(u.id);
                        }
                        Intent it = new Intent(ct, AddressBookActivity.class);
                        it.putExtra("selectModel", true);
                        it.putExtra("minValue", 1);
                        it.putStringArrayListExtra("excludeList", chatlist);
                        startActivityForResult(it, CODE_SINGLE_CHAT);
                    } else {
                        ArrayList<String> list = new ArrayList<String>();
                        for (User u : mUsers) {
                            list.add(u.id);
                        }
                        Intent it = new Intent(ct, AddressBookActivity.class);
                        it.putExtra("selectModel", true);
                        it.putStringArrayListExtra("excludeList", list);
                        startActivityForResult(it, CODE_MEMBER);
                    }
                } else if ("remove".equals(user.id)) {
                    showDel = !showDel;
                    mAdapter.showDeleteView(showDel);

                } else {
                    // Tapping the current account's own cell opens nothing.
                    if (!user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                        Intent it = new Intent(ct, EmpInfoActivity.class);
                        it.putExtra("id", user.id);
                        ct.startActivity(it);
                    }
                }
            }
        });
        // Single chats show the peer plus an "add" cell and no announcement; type 2 starts with
        // only the "add" cell, and type 1 starts empty until loadGroupMembers decides whether the
        // owner gets action cells.
        if (mUser.type == 0) {
            mUsers.add(mUser);
            mUsers.add(new User("add", "", 0, ""));
            mAdapter.notifyDataSetChanged();
            mTxtRemark_title.setVisibility(View.GONE);
            mTxtRemark.setVisibility(View.GONE);
        } else if (mUser.type == 2) {
            mUsers.add(new User("add", "", 0, ""));
            mAdapter.notifyDataSetChanged();
        }
        if (mUser.type != 0) {
            loadGroupInfo();
            loadGroupMembers();
        }
    }

    /**
     * Shows whether the chat is pinned to the top and, on each change, broadcasts ACTION_TO_TOP
     * with the id, chat type and new state; this method does not store the setting itself.
     */
    private void initMsgSwitch() {
        SwitchButton chatTopBT = (SwitchButton) findViewById(R.id.switch_chat_top_btn);
        boolean isChecked = NoticeManager.isToTop(mUser.id);
        chatTopBT.setChecked(isChecked);
        chatTopBT.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void checkedChange(boolean isChecked) {
                Intent it = new Intent(IMPubConstant.ACTION_TO_TOP);
                it.putExtra("id", mUser.id);
                it.putExtra("chatType", mUser.type);
                it.putExtra("flag", isChecked);
                ct.sendBroadcast(it);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (R.id.emptyMsg == v.getId()) {
            emptyDialog(getResources().getString(R.string.txt_del_chat_history), getResources().getString(R.string.txt_clear), 1);

        } else if (R.id.base_exit == v.getId()) {
            // An owner with other members (count above 1) must hand over ownership first, so the
            // dialog leads to ChooseMembersActivity; otherwise it confirms leaving via start 2.
            // Before the members load, groupMan_id is null and the plain exit dialog is shown.
            if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id) && count > 1) {
                emptyDialog(getResources().getString(R.string.txt_exit_del_groupchat_make_groupman), getString(R.string.txt_transfer), CODE_CHOOSEMEMBERS);
            } else {
                emptyDialog(getResources().getString(R.string.txt_exit_del_groupchat_make), getString(android.R.string.ok), 2);
            }

        } else if (R.id.group_chat_user_phone == v.getId()) {
            Util.openPhone(ct, mTxtPhole.getText().toString());
        } else if (R.id.group_chat_user_telephone == v.getId()) {
            Util.openPhone(ct, mTxtTelePhone.getText().toString());
        } else if (R.id.group_chat_user_email == v.getId()) {
            Util.openEmail(ct, mTxtEmail.getText().toString(), "", "");
        } else if (R.id.group_chat_name == v.getId()) {
            // Renaming is offered only for groups; the new name comes back under CODE_NAME.
            if (mUser.type != 0) {
                Intent it = new Intent(ct, InputActivity.class);
                it.putExtra("title", "修改群组名称");
                it.putExtra("data", mUser.getName());
                startActivityForResult(it, CODE_NAME);
            }
        } else if (R.id.emptyRemark == v.getId()) {
            //群公告，只有群主才可设置
            if (MsgSyncCenter.getInstance(ct).getHttpUser().equals(groupMan_id)) {
                // The current remark is prefilled so the owner edits the existing text; the result
                // comes back under CODE_REMARK.
                Intent it = new Intent(ct, InputActivity.class);
                it.putExtra("title", "修改群组公告");
                it.putExtra("data", remark);
                startActivityForResult(it, CODE_REMARK);
            }
        } else if (R.id.tv_picture == v.getId()) {
            // The picture and file buttons both open ChatFileActivity for this conversation and
            // differ only in the type extra.
            Intent picIntent = new Intent(ct, ChatFileActivity.class);
            picIntent.putExtra("type", "img");
            picIntent.putExtra("targetId", mUser.id);
            picIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppManager.getAppManager().startActivity(ct, picIntent);
        } else if (R.id.tv_file == v.getId()) {
            Intent fileIntent = new Intent(ct, ChatFileActivity.class);
            fileIntent.putExtra("type", "file");
            fileIntent.putExtra("targetId", mUser.id);
            fileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppManager.getAppManager().startActivity(ct, fileIntent);
        }
    }

    /**
     * 退出讨论组
     */
    private void exitDiscusstion() {
        // Leaving is done by kicking the current account with the ordinary kick call; only on
        // success is the group removed locally and the screen closed, while a failure shows the
        // server's JSON as a toast.
        User user = UserManager.getInstance(ct).getUserById(MsgSyncCenter.getInstance(ct).getHttpUser());
        final List<User> list = new ArrayList<User>();
        list.add(user);
        Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
        final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
        dlg.show();
        IMMsgCenter.kickGroupMembers(ct,g, list, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                GroupManager.getInstance(ct).removeGroup(mUser.id);
                dlg.dismiss();
                GroupInfoActivity.this.finish();
            }

            @Override
            public void faild(JSONObject result) {
                dlg.dismiss();
                Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 修改群名字
     */
    private void modifyGroupName(String name) {
        // The request carries a whole Group, so the current remark is sent with the new name; the
        // label and mUser change only after the server accepts.
        Group group = new Group(mUser.id, name, mUser.type, remark);
        IMMsgCenter.updateGroupName(ct, group, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                mTxtChatName.setText(name);
                mUser.setName(name);

            }

            @Override
            public void faild(JSONObject result) {
                Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 修改群公告
     */
    private void modifyGroupRemark(String newremark) {
        // Sends the current name with the new announcement; the label and remark field change only
        // after the server accepts.
        Group group = new Group(mUser.id, mUser.getName(), mUser.type, newremark);
        IMMsgCenter.updateGroupRemark(ct, group, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                mTxtRemark.setText(newremark);
                remark = newremark;

            }

            @Override
            public void faild(JSONObject result) {
                Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a confirm dialog whose positive button runs the action chosen by start: 1 clears local
     * history, 2 leaves the group, CODE_CHOOSEMEMBERS opens the owner picker; any other value only
     * closes the dialog.
     */
    protected void emptyDialog(String message, String positiveBtn, final int start) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getResources().getString(R.string.net_prompt_title));
        builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (start == 1) {
                    MessageManager.getInstance(ct).delMessageById(mUser.id);
                    NoticeManager.getInstance(ct).delChatNoticeHisWithSb(mUser.id);
                    Toast.makeText(ct, "已经完成清空", Toast.LENGTH_SHORT).show();
                    // After the local messages and notices are deleted, a broadcast carries the
                    // chat id.
                    Intent intent = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
                    intent.putExtra("id", mUser.id);
                    sendBroadcast(intent);
                } else if (start == 2) {
                    //退出讨论组
                    exitDiscusstion();
                } else if (start == CODE_CHOOSEMEMBERS) {
                    //选择群成员
                    Intent it = new Intent(ct, ChooseMembersActivity.class);
                    it.putExtra("group_id", mUser.id);
                    it.putExtra("type", "ChooseGanapati");
                    it.putExtra("isMultipleChoice", true);
                    startActivityForResult(it, CODE_CHOOSEMEMBERS);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Acts only on RESULT_OK, with one follow-up per request code; super is called in every case
     * except the two early returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            List<String> list;
            if (requestCode == CODE_SINGLE_CHAT) {
                list = data.getStringArrayListExtra("users");
                if (list == null) {
                    return;
                }
                // The peer saved in chatlist is appended, so the new group holds the picked
                // contacts plus the peer.
                if (chatlist.size() > 0) {
                    list.add(chatlist.get(0));
                }
                // A list of size 1 at this point asks the user to confirm before buildGroup runs.
                if (list.size() == 1) {
                    final List<String> list1 = list;
                    new AlertDialog.Builder(ct)
                            .setTitle(R.string.exit_prompt_title)
                            .setMessage(R.string.txt_just_one_member)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    buildGroup(list1);

                                }
                            })
                            .show();
                } else {
                    buildGroup(list);
                }
            }
            // Separate if rather than else-if: a CODE_SINGLE_CHAT result matches none of the
            // branches below.
            if (requestCode == CODE_MEMBER) {
                // 群成员
                list = data.getStringArrayListExtra("users");
                final List<User> members = new ArrayList<User>();
                for (String id : list) {
                    members.add(UserManager.getInstance(ct).getUserById(id));
                }
                final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
                dlg.show();
                Group g = GroupManager.getInstance(ct).getGroup(mUser.id);
                MsgSyncCenter.RequstListener l = new MsgSyncCenter.RequstListener() {

                    @Override
                    public void success(JSONObject result) {
                        // New members go just before the pseudo cells: with [owner, m1, m2, add,
                        // remove] and button_count 2, two new users are inserted at 5 - 2 = 3.
                        mUsers.addAll(mUsers.size() - button_count, members);
                        mAdapter.notifyDataSetChanged();
                        count = count + members.size();
                        bar.setTitle(getString(R.string.group_chat_details_txt) + "(" + count + ")");
                        dlg.dismiss();
                    }

                    @Override
                    public void faild(JSONObject result) {
                        dlg.dismiss();
                        Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
                    }
                };
                if (mUser.type == 1) {
                    IMMsgCenter.addFixGroupMember(ct, g, members, l);
                } else {
                    // Only types 1 and 2 send a request; any other type returns here.
                    if (mUser.type != 2) {
                        return;
                    }
                    IMMsgCenter.addGroupMembers(ct, g, members, l);
                }
            } else if (requestCode == CODE_NAME) {
                // 修改群名称
                modifyGroupName(data.getStringExtra("result"));
            } else if (requestCode == CODE_REMARK) {
                //修改群公告
                modifyGroupRemark(data.getStringExtra("result"));
            } else if (requestCode == CODE_CHOOSEMEMBERS) {
                //选择群成员
                Toast.makeText(ct, "您已将群主转让", Toast.LENGTH_SHORT).show();
                // After a transfer the grid is rebuilt, so the owner badge and action cells follow
                // the new member list.
                initGirdView();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates a group from the given ids, named after the current user and the members, and opens
     * its chat on success.
     */
    private void buildGroup(List<String> list) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(IMMsgCenter.userName);
        UserManager manager = UserManager.getInstance(ct);
        for (String id : list) {
            User user = manager.getUserById(id);
            buffer.append("," + user.getName());

        }
        String bufferStr = buffer.toString();
        // More than three ids shorten the name to the first three: ids [a, b, c, d] give userName
        // followed by ",A,B,C...等".
        if (list.size() > 3) {
            bufferStr = IMMsgCenter.userName + "," + manager.getUserById(list.get(0)).getName() + ","
                    + manager.getUserById(list.get(1)).getName() + "," + manager.getUserById(list.get(2)).getName()
                    + "...等";
        }
        final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
        dlg.show();
        final List<User> members = new ArrayList<User>();
        for (String id : list) {
            members.add(UserManager.getInstance(ct).getUserById(id));
        }
        IMMsgCenter.createGroup(ct, bufferStr.toString(), members, new MsgSyncCenter.RequstListener() {

            @Override
            public void success(JSONObject result) {
                Intent intent = new Intent(ct, ChatActivity.class);
                // The new group's id is read from the "result" field and opened as a type 2 chat.
                intent.putExtra("id", result.optString("result", ""));
                intent.putExtra("type", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dlg.dismiss();
            }

            @Override
            public void faild(JSONObject result) {
                dlg.dismiss();
                Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }


}

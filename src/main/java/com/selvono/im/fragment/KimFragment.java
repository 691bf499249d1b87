/*
 * Drives the IM main screen's conversation list: it loads Notice rows from NoticeManager into a
 * ChatHisAdapter, keeps the system-message entry out of the list behind a badge, and offers
 * shortcut buttons and a live search. onActivityCreated finds the views in the host activity,
 * loads the list and then registers one BroadcastReceiver. That receiver keeps listNotice in step
 * with unread updates, drafts, pinning, deletions and recalled messages; every handler edits
 * listNotice in place and then calls notifyDataSetChanged on the shared adapter. The order of
 * calls matters: views must be found before the list is built, and onResume and the receiver both
 * expect the adapter to exist already.
 */
package com.selvono.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.adapter.ChatHisAdapter;
import com.selvono.im.adapter.MoveListenner;
import com.selvono.im.adapter.SearchResultAdapter;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.IMPubUtil;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KimFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Host activity, set in onActivityCreated before any other setup runs; it stays null until
     * then.
     */
    private Context ct;

    private ClearEditText mClearEditText;
    private ActionBar mActionBar;
    private ListView mListView;
    private ChatHisAdapter noticeAdapter;
    /**
     * Rows given to the adapter in initListData. Pinned rows (topWeight > 0) sit above unpinned
     * rows (topWeight == 0), and the receiver's insert logic keeps that split.
     */
    private List<Notice> listNotice = new ArrayList<Notice>();
    /**
     * System entry kept apart from listNotice. It is set by initListData or ACTION_UPDATE_NOTICE,
     * may stay null, and is zeroed and saved when the system-message button is tapped.
     */
    private Notice noticeSys; // 系统消息对象
    /**
     * Search overlay. While it is visible, row clicks are ignored; tapping it hides it.
     */
    private ImageView ivSearchBg;
    /**
     * Search results list. It is shown only while the filter text is non-empty.
     */
    private ListView lvSearch;
    /**
     * Badge with the system entry's unread count. It is hidden when the count is zero or below.
     */
    private TextView tvNewMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up through getActivity() in init rather than from this returned
        // view, so they must be reachable from the activity's window by then.
        return inflater.inflate(R.layout.kim_fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ct = getActivity();
        // init must run first, because initListData writes to tvNewMsg and mListView. The receiver
        // is registered last so no handler fires before noticeAdapter exists.
        init();
        initListData();
        registMessageBrodcast();
    }

    /**
     * 注册广播
     */
    private void registMessageBrodcast() {
        // A single receiver covers every action below; onReceive dispatches on the action string.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(IMPubConstant.ACTION_EXIT);
        myIntentFilter.addAction(IMPubConstant.ACTION_UPDATE_USERS);
        myIntentFilter.addAction(IMPubConstant.ACTION_FRIEND_NOTICE); // 接收我的好友通知的广播
        myIntentFilter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
        myIntentFilter.addAction(IMPubConstant.ACTION_UPDATE_NOTICE);
        myIntentFilter.addAction(IMPubConstant.ACTION_SAVE_DRAFT);
        myIntentFilter.addAction(IMPubConstant.ACTION_USER_STATE);  // 监听用户在线状态
        myIntentFilter.addAction(IMPubConstant.ACTION_TO_TOP);
        myIntentFilter.addAction(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);// 删除该好友的所有消息
        myIntentFilter.addAction(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);  // 前台撤回消息，要实时刷新列表
        myIntentFilter.addAction(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);//添加后台收到撤回消息通知
        myIntentFilter.addAction(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
        myIntentFilter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM); // 删除消息记录，消息列表中相应更新
        // Registered on the activity, not the fragment; onDestroy unregisters it from the same
        // activity.
        getActivity().registerReceiver(receiver, myIntentFilter);
    }

    /**
     * 数据列表集合
     */
    private void initListData() {
        // Also rerun by ACTION_DELETE_GROUP_NOTICE_HISTORY, which rebuilds both the list and the
        // adapter from storage.
        listNotice = NoticeManager.getInstance(ct).getNotices();
        // Moves the first entry with type -1 out of the list and into noticeSys, and mirrors its
        // count on the badge. For example, count 3 shows "3", while count 0 hides the badge. The
        // break right after remove matters: advancing the for-each iterator after a structural
        // change would throw ConcurrentModificationException. If no such entry exists, noticeSys
        // and the badge keep their previous state.
        for (Notice notice : listNotice) {
            if (notice.type != -1) {
                continue;
            } else {
                if (notice.msgCount > 0) {
                    tvNewMsg.setVisibility(View.VISIBLE);
                } else {
                    tvNewMsg.setVisibility(View.GONE);
                }
                tvNewMsg.setText(notice.msgCount + "");
                // 系统消息
                noticeSys = notice;
                listNotice.remove(notice);
                break;
            }
        }

        if (listNotice != null && listNotice.size() == 0) {

        }
        noticeAdapter = new ChatHisAdapter(ct, listNotice, mListView);
        mListView.setAdapter(noticeAdapter);
        IMPubUtil.setListViewHeightBasedOnChildren(mListView);
        // The adapter calls back here for swipe-delete and row taps.
        noticeAdapter.setMoveListenner(new MoveListenner() {
            @Override
            public void deleteItem(Notice notice) {
                if (notice == null) {
                    return;
                }
                // Deletion removes the row from memory, clears the adapter's swipe state, and
                // deletes the stored history for that id through NoticeManager. A null notice is
                // ignored.
                listNotice.remove(notice);
                noticeAdapter.notifyDataSetChanged();
                noticeAdapter.setMove(false);
                noticeAdapter.setOffet(false);
                NoticeManager.getInstance(getActivity()).delChatNoticeHisWithSb(notice.id);
                if (listNotice != null && listNotice.size() == 0) {

                }
                if (noticeAdapter.isOffet()) {
                    noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
                }
            }

            @Override
            public void onclickItem(Notice chatHisBean) {
                // While the search overlay is up, the tap only waits for the overlay to be
                // dismissed.
                if (ivSearchBg.getVisibility() == View.VISIBLE) {
                    // 点击无效果，等待弹框消失
                } else {
                    // 直接进入某个聊天界面
                    if ("kingnode".equals(chatHisBean.id)) {//只有系统消息
                        // The system row has its unread count reset and saved before
                        // SysMsgActivity opens, so the count is already zero when the list is
                        // shown again.
                        chatHisBean.msgCount = 0;
                        NoticeManager.getInstance(ct).saveNotice(chatHisBean);
                        noticeAdapter.notifyDataSetChanged();
                        // 跳转至系统消息界面
                        startActivity(new Intent(ct, SysMsgActivity.class));
                    } else {
                        // Other rows open ChatActivity keyed by id and type.
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ChatActivity in the task and
                        // closes anything above it.
                        Intent intent = new Intent(ct, ChatActivity.class);
                        intent.putExtra("id", chatHisBean.id);
                        intent.putExtra("type", chatHisBean.type);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void showDeleteView(boolean isShow) {}

        });
    }

    private void init() {
        // Every view here comes from the activity layout, so it must already be inflated when
        // onActivityCreated runs.
        mActionBar = (ActionBar) getActivity().findViewById(R.id.im_actionbar);
        mActionBar.setLeftGongOrVisibility(View.VISIBLE);
        mActionBar.setTitle(R.string.main_contacts_im);

        tvNewMsg = (TextView) getActivity().findViewById(R.id.tv_new_msg);
        // Starts hidden; initListData or an ACTION_UPDATE_NOTICE broadcast decides whether to show
        // it.
        tvNewMsg.setVisibility(View.GONE);

        mClearEditText = (ClearEditText) getActivity().findViewById(R.id.im_contact_filter_edit);
        // Each keystroke runs a search through matchDatas.
        mClearEditText.addTextChangedListener(MyTextWatcher);
        mClearEditText.setOnClickListener(this);
        getActivity().findViewById(R.id.im_contact_addressbook).setOnClickListener(this);
        getActivity().findViewById(R.id.im_contact_discussion_group).setOnClickListener(this);
        getActivity().findViewById(R.id.im_contact_group).setOnClickListener(this);
        getActivity().findViewById(R.id.im_contact_sys_msg).setOnClickListener(this);
        mListView = (ListView) getActivity().findViewById(R.id.communicate_listview);
        // The touch listener lets onTouch block taps and drags while a row is swiped open.
        mListView.setOnTouchListener(this);
        ivSearchBg = (ImageView) getActivity().findViewById(R.id.msg_iv_search_bg);
        ivSearchBg.setOnClickListener(this);
        lvSearch = (ListView) getActivity().findViewById(R.id.msg_lv_search_result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen. It re-registers this context with IMMsgCenter,
        // cancels chat notifications, redraws rows changed elsewhere, scrolls to the top and hides
        // the cursor until the field is tapped again.
        IMMsgCenter.initMainContext(ct);
        Util.cancelChatMsgNotify(getActivity());
        noticeAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
        mClearEditText.setCursorVisible(false);
    }

    private void matchDatas(String filterStr) {
        // An empty filter hides the results, but the query still runs and a new adapter is still
        // set, so clearing the text leaves a stale-free but hidden list.
        if (filterStr.length() == 0) {
            lvSearch.setVisibility(View.GONE);
        } else {
            lvSearch.setVisibility(View.VISIBLE);
        }
        // Each result is a JSON object; a click reads "type" (default 0) and "id" (default "")
        // from it.
        List<JSONObject> list = MessageManager.getInstance(ct).matchDatas(filterStr);
        final SearchResultAdapter adapter = new SearchResultAdapter(ct, list);
        lvSearch.setAdapter(adapter);
        // The listener is bound again on every search because it captures this call's adapter.
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                JSONObject json = adapter.getItem(position);
                int type = json.optInt("type", 0);
                String id = json.optString("id", "");
                // 打开ChatActivity
                Intent intent = new Intent(ct, ChatActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("type", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration done in onActivityCreated.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        if (R.id.im_contact_filter_edit == v.getId()) {
            // The cursor appears only after a tap, which pairs with onResume hiding it.
            mClearEditText.setCursorVisible(true);
        } else if (R.id.msg_iv_search_bg == v.getId()) {
            ivSearchBg.setVisibility(View.GONE);
        } else if (R.id.im_contact_addressbook == v.getId()) {
            Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            // The isFromKIM extra tells AddressBookActivity that it was opened from this screen.
            intent.putExtra("isFromKIM", true);
            startActivity(intent);
        } else if (R.id.im_contact_discussion_group == v.getId()) {
            Intent it = new Intent(getActivity(), DiscussionGroupListActivity.class);
            // Both group buttons open the same activity and differ only in the type extra: 2 here,
            // 1 in the next branch.
            it.putExtra("type", 2);
            startActivity(it);
        } else if (R.id.im_contact_group == v.getId()) {
            Intent it = new Intent(getActivity(), DiscussionGroupListActivity.class);
            it.putExtra("type", 1);
            startActivity(it);
        } else if (R.id.im_contact_sys_msg == v.getId()) {
            // Clears the badge at once. The count is reset and saved only if noticeSys was found,
            // and the activity opens either way.
            tvNewMsg.setVisibility(View.GONE);
            if (noticeSys != null) {
                noticeSys.msgCount = 0;
                NoticeManager.getInstance(ct).saveNotice(noticeSys);
            }
            startActivity(new Intent(ct, SysMsgActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects a "users" list of member ids. Any result other than RESULT_OK is ignored. A null
        // list returns before the super call, a single member asks for confirmation first, and two
        // or more members build the group directly.
        if (Activity.RESULT_OK == resultCode) {
            final List<String> list = data.getStringArrayListExtra("users");
            if (list == null) {
                return;
            }
            if (list.size() == 1) {
                new AlertDialog.Builder(ct)
                        .setTitle(R.string.exit_prompt_title)
                        .setMessage(R.string.txt_just_one_member)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                buildGroup(list);
                            }
                        }).show();
            } else {
                buildGroup(list);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buildGroup(final List<String> list) {

        // The default group name is the current user's name followed by every member name, joined
        // with commas. For example, the user A with members B and C gives "A,B,C".
        StringBuffer buffer = new StringBuffer();
        buffer.append(IMMsgCenter.userName);
        UserManager manager = UserManager.getInstance(ct);
        for (String id : list) {
            User user = manager.getUserById(id);
            String name = user.getName();
            buffer.append("," + name);
        }
        // 群名称为创建人&前3个加入群成员昵称组合而成，过长时加...结尾。  
        String bufferStr = buffer.toString();
        // With more than three members, only the first three names are kept and "...等" is
        // appended. For example, B, C, D and E give "A,B,C,D...等", while exactly three members
        // give "A,B,C,D" with no suffix.
        if (list.size() > 3) {
            bufferStr = (IMMsgCenter.userName + "," + manager.getUserById(list.get(0)).getName() + "," + manager.getUserById(list.get(1)).getName() + "," + manager.getUserById(list.get(2)).getName() + "...等");
        }

        // Shown before the request starts and dismissed in both callbacks.
        final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, false);
        dlg.show();
        List<User> members = new ArrayList<User>();
        for (String id : list) {
            members.add(UserManager.getInstance(ct).getUserById(id));
        }

        // On success, the new id is read from "result" and opened as a type-2 chat. On failure,
        // the raw result JSON is shown as a toast.
        IMMsgCenter.createGroup(ct, bufferStr.toString(), members, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                Intent intent = new Intent(ct, ChatActivity.class);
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

    /**
     * 搜索监听
     */
    private TextWatcher MyTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 实时搜索
            matchDatas(s.toString().toLowerCase());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 广播事件处理
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. Each branch works on listNotice and noticeAdapter, which
            // were set before registration.
            String action = intent.getAction();
            /**
             * 退出广播
             */
            if (action.equals(IMPubConstant.ACTION_EXIT)) {// 退出
                // This dialog can't be cancelled by back or an outside touch. Its only button
                // finishes the host activity.
                AlertDialog dlg = new AlertDialog.Builder(ct)
                        .setTitle("账号异常")
                        .setMessage("你的账号已在其它地方登录")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).create();
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            } else if (action.equals(IMPubConstant.ACTION_UPDATE_USERS)) {
                // Users, groups and online state are read when rows are drawn, so a redraw is
                // enough for these three actions.
                noticeAdapter.notifyDataSetChanged();
            } else if (action.equals(IMPubConstant.ACTION_UPDATE_GROUPS)) {// 群状态更新
                noticeAdapter.notifyDataSetChanged();
            } else if (action.equals(IMPubConstant.ACTION_USER_STATE)) {// 用户在线状态更新
                noticeAdapter.notifyDataSetChanged();
            } else if (action.equals(IMPubConstant.ACTION_UPDATE_NOTICE)) { // 消息更新
                // Reloads the changed notice from NoticeManager and reinserts it. Any id other
                // than the system one goes into the list; the system id only updates noticeSys and
                // the badge.
                String id = intent.getStringExtra("id");
                Notice bean = NoticeManager.getInstance(ct).getNotice(id);

                if (!"kingnode".equals(id)) {
                    // index becomes the first unpinned position. If the matching row is pinned, or
                    // the reloaded count is -1, the row keeps its old slot. For example, with [P1,
                    // P2, A, B, C] and an update for C, index becomes 2 at A, C is removed at 4,
                    // and the list becomes [P1, P2, C, A, B]. An update for P2 puts it back at
                    // slot 1.
                    int index = -1;
                    boolean bAdded = false;
                    for (int i = 0; i < listNotice.size(); i++) {
                        Notice item = listNotice.get(i);
                        if (item == null)
                            continue;
                        if (item.topWeight == 0 && -1 == index) {
                            index = i;
                        }
                        if (item.id.equals(id)) {
                            bAdded = true;
                            listNotice.remove(i);
                            if (item.topWeight > 0 || bean.msgCount == -1) {
                                index = i;
                                break;
                            }
                        }
                        if (bAdded && index >= 0) {
                            break;
                        }
                    }

                    // If every remaining row is pinned, the notice is appended at the end.
                    if (-1 == index) {
                        index = listNotice.size();
                    }

                    listNotice.add(index, bean);
                    noticeAdapter.notifyDataSetChanged();
                    // Tells other listeners to recompute unread totals after the list changes.
                    ct.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_MSG_COUNT));
                } else {
                    // The system entry never enters listNotice; only noticeSys and the badge
                    // change.
                    noticeSys = bean;
                    if (bean.msgCount > 0) {
                        tvNewMsg.setVisibility(View.VISIBLE);
                        tvNewMsg.setText(bean.msgCount + "");
                    } else {
                        tvNewMsg.setVisibility(View.GONE);
                    }
                }
            } else if (action.equals(IMPubConstant.ACTION_SAVE_DRAFT)) {
                // Uses the same placement rule as ACTION_UPDATE_NOTICE. A non-empty draft moves an
                // unpinned row to the top of the unpinned section, while an empty draft keeps the
                // row where it was. For example, with [A, B, C], the draft "hi" for C gives [C, A,
                // B], and an empty draft leaves C at slot 2.
                String id = intent.getStringExtra("id");
                int type = intent.getIntExtra("type", 0);
                String draft = intent.getStringExtra("draft");

                Notice bean = null;
                int index = -1;
                for (int i = 0; i < listNotice.size(); i++) {
                    Notice item = listNotice.get(i);
                    if (item.topWeight == 0 && -1 == index) {
                        index = i;
                    }
                    if (item.id.equals(id)) {
                        bean = item;
                        listNotice.remove(i);
                        if (item.topWeight > 0) {
                            index = i;
                            break;
                        } else {
                            if (draft.length() == 0) {
                                index = i; // 清空草稿时，当前位置优先
                                break;
                            }
                        }
                    }
                    if (bean != null && index >= 0) {
                        break;
                    }
                }
                if (-1 == index) {
                    index = listNotice.size();
                }
                // With no existing row, a new Notice is created that carries the draft and the
                // server time.
                if (bean == null) {
                    bean = new Notice(id, type, 0, IMMsgCenter.getServerTime(), "", 0, draft, "");
                }
                bean.draft = draft;
                listNotice.add(index, bean);
                // Saved so the draft and its position outlast this screen.
                NoticeManager.getInstance(ct).saveNotice(bean);
                noticeAdapter.notifyDataSetChanged();
            } else if (action.equals(IMPubConstant.ACTION_TO_TOP)) {
                String id = intent.getStringExtra("id");
                // The flag extra defaults to true, which means pin; false means unpin.
                boolean flag = intent.getBooleanExtra("flag", true);

                Notice bean = null;
                int index = -1;
                int removedAt = -1;
                // The i-- after a removal stops the next row from being skipped. The loop stops
                // once the row is found and the first unpinned index is known.
                for (int i = 0; i < listNotice.size(); i++) {
                    Notice item = listNotice.get(i);
                    if (item.topWeight == 0 && -1 == index) {
                        index = i;
                    }
                    if (item.id.equals(id)) {
                        bean = item;
                        removedAt = i;
                        listNotice.remove(i);
                        i--;
                    }
                    if (bean != null && index >= 0) {
                        break;
                    }
                }
                if (-1 == index) {
                    index = listNotice.size();
                }
                // A pin always inserts at the very top with topWeight set to the current time in
                // milliseconds, so the row pinned most recently comes first.
                if (flag) {
                    index = 0;
                }
                // Unpinning a row that isn't pinned puts it back at its old index and returns
                // without a redraw or a save.
                if (bean != null && bean.topWeight == 0 && !flag) {
                    listNotice.add(removedAt, bean);
                    return;
                }
                // An unpin request for an unknown id is dropped. A pin for an unknown id creates a
                // new Notice using the chatType extra, where 0 means a user; the user and group
                // lookups here discard their results.
                if (bean == null) {
                    if (!flag) {
                        return;
                    }
                    int type = intent.getIntExtra("chatType", 0);
                    if (type == 0) {
                        UserManager.getInstance(ct).getUserById(id);
                    } else {
                        GroupManager.getInstance(ct).getGroup(id);
                    }
                    bean = new Notice(id, type, 0, IMMsgCenter.getServerTime(), "", 0, "", "");
                }
                if (flag) {
                    bean.topWeight = (new Date()).getTime();
                } else {
                    // An unpinned row goes to the first unpinned slot. For example, unpinning P2
                    // in [P1, P2, A, B] finds A at index 1 after the removal, so the list becomes
                    // [P1, P2, A, B] with P2 now unpinned.
                    bean.topWeight = 0;
                }
                listNotice.add(index, bean);
                noticeAdapter.notifyDataSetChanged();
                NoticeManager.getInstance(ct).saveNotice(bean);
            } else if (action.equals(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE)) {// 删除该好友所有信息
                String id = intent.getStringExtra("id");
                // Only the first matching row is removed, and only from memory. The break after
                // remove keeps the iterator valid, and any exception for a row is logged.
                for (Notice bean : listNotice) {
                    try {
                        if (bean.id.equals(id)) {
                            listNotice.remove(bean);
                            break;
                        }
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }
                }
                noticeAdapter.notifyDataSetChanged();
            }// 后台收到撤回消息，在消息列表处显示
            else if (IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {
                // The row key is the group id when one is present; otherwise it is the sender id,
                // which marks a one-to-one chat.
                String senderJid = intent.getExtras().getString("senderId");//撤回消息发送方的jid
                String roomJid = intent.getExtras().getString("groupId");//群id

                User user = UserManager.getInstance(getActivity()).getUserById(senderJid);
                String targetJid = "";//消息列表中的targetJid
                String showContentStr = "";//消息列表中最后一条消息
                if ("".equals(roomJid) || roomJid == null) {
                    // 是单聊
                    targetJid = senderJid;
                } else {
                    targetJid = roomJid;
                }

                showContentStr = user.getName() + "撤回了一条消息";

                int item_position = 0;// 初始化item项索引位置

                // item_position counts alongside the for-each so the matched row can be changed by
                // index. The first match gets {"type":"IM_txt","content":"<name>撤回了一条消息"} as its
                // preview. If nothing matches, nothing happens.
                for (Notice notice : listNotice) {
                    //遍历消息列表中的targetId
                    if (notice.id.equals(targetJid)) {
                        //如果聊天列表中有对应targetJid的notic，那么修改content，获取监听到的该targetId的索引
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "IM_txt");
                            json.put("content", showContentStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listNotice.get(item_position).content = json.toString();
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    item_position += 1;
                }
            }// 前台撤回一条消息触发的监听
            else if (IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM.equals(action)) {
                String senderId = intent.getExtras().getString("senderId");//撤回消息发送方的jid
                String targetId = intent.getExtras().getString("targetId");
                User user = UserManager.getInstance(getActivity()).getUserById(senderId);
                String showContentStr = "";//消息列表中最后一条消息
                // When the sender is the logged-in HTTP user, the preview reads "你撤回了一条消息";
                // otherwise it names the sender.
                if (user.id.equals(MsgSyncCenter.getInstance(getActivity()).getHttpUser())) {
                    showContentStr = "你" + "撤回了一条消息";
                } else {
                    showContentStr = user.getName() + "撤回了一条消息";
                }
                int item_position = 0;// 初始化item项索引位置
                for (Notice notice : listNotice) {
                    //遍历消息列表中的targetId
                    if (notice.id.equals(targetId)) {
                        //如果聊天列表中有对应targetJid的notic，那么修改content，获取监听到的该targetId的索引
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "IM_txt");
                            json.put("content", showContentStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listNotice.get(item_position).content = json.toString();
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    item_position += 1;
                }
            } else if (action.equals(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY)) {
                // Rebuilds the list from storage, which also replaces the adapter and reapplies
                // the system badge.
                initListData();//用于刷新消息界面的显示面板
            } else if (IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM.equals(action)) {// 发送者删除一条消息
                // The matched row gets a "sys" preview, and its sender is set to the same id the
                // code uses for the system entry.
                String targetId = intent.getStringExtra("target_id");
                int item_position = 0;// 初始化item项索引位置

                for (Notice notice : listNotice) {
                    //遍历消息列表中的targetId
                    if (notice.id.equals(targetId)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "sys");
                            json.put("content", "你删除了一条消息");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listNotice.get(item_position).content = json.toString();
                        listNotice.get(item_position).sender = "kingnode";
                        noticeAdapter.notifyDataSetChanged();
                        return;
                    }
                    item_position += 1;
                }
            }
        }
    };

    /**
     * 监听listview是否可点击
     *
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On a touch down, the keyboard is hidden. A swipe in progress swallows the touch, and a
        // row left swiped open is flown back with the touch swallowed so it doesn't become a
        // click. During a move, the event is swallowed while a row is open. Returning false lets
        // the ListView handle the event normally, and any exception is logged and the event
        // swallowed.
        try {
            // 隐藏软键盘
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hindInput();
                boolean move = noticeAdapter.isMove();
                if (move) {
                    return true;
                }
                boolean offet = noticeAdapter.isOffet();
                if (offet) {
                    noticeAdapter.setFlybackMove(noticeAdapter.getMoveJid());
                    return true;
                }
            } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                boolean offet = noticeAdapter.isOffet();
                if (offet) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.exception(e);
            return true;
        }
        return false;
    }

    /**
     * 隐藏软键盘
     */
    public void hindInput() {
        try {
            // getCurrentFocus returns null when nothing has focus; the catch logs the resulting
            // exception instead of crashing.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            LogUtil.exception(e);
        }

    }
}

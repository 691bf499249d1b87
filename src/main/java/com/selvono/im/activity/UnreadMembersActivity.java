package com.selvono.im.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.im.adapter.ChooseMembersAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.ProgressView;
import com.panda.safe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnreadMembersActivity extends IMBaseActivity {
	private Button unreadbt;
	private Button readbt;
	private ChooseMembersAdapter linkManChatAdapter;
	private List<ChooseMembersAdapter.ContactItem> users = new ArrayList<ChooseMembersAdapter.ContactItem>();
	private List<User> mDiscussionUsers = new ArrayList<User>();
	private String type;
	private String id;
	private String groupId;
	private ProgressView progress;
	private ListView mLinkmanListView;
	private boolean isMultipleChoice = true;
	private List<String> list_time = new ArrayList<>();// 时间
	private List<String> list_readtime = new ArrayList<>();// 已读时间
	private List<String> list_unreadtime = new ArrayList<>();// 未读时间
	private List<User> mUsers_read;
	private List<User> mUsers_unread;
	private String masterName;
	private String masterId;
	private String reMasterName;
	private String reMasterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_unread_members);
		initView();
		initGirdView();
	}

	private void initGirdView() {
		initListView();
	}

	private void initView() {
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		ActionBar bar = (ActionBar) findViewById(R.id.im_choose_members_bar);
		bar.setTitle("消息接收人列表");
		bar.setLeftGongOrVisibility(View.VISIBLE);
		progress = (ProgressView) findViewById(R.id.choose_members_contact_progress);
		mLinkmanListView = (ListView) findViewById(R.id.choose_members_lv_user);
		unreadbt = (Button) findViewById(R.id.unread_list);
		unreadbt.setTextColor(Color.BLUE);
		unreadbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.unread_cursor).setVisibility(View.VISIBLE);
				findViewById(R.id.read_cursor).setVisibility(View.GONE);
				unreadbt.setTextColor(Color.BLUE);
				readbt.setTextColor(Color.BLACK);
				users.clear();
				list_time.clear();
				if (mUsers_unread != null && mUsers_unread.size() > 0) {
					for (User user : mUsers_unread) {
						users.add(new ChooseMembersAdapter.ContactItem(user,
								false));
					}
				}
				list_time.addAll(list_unreadtime);
				linkManChatAdapter.notifyDataSetChanged();

			}
		});
		readbt = (Button) findViewById(R.id.read_list);
		readbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.unread_cursor).setVisibility(View.GONE);
				findViewById(R.id.read_cursor).setVisibility(View.VISIBLE);

				readbt.setTextColor(Color.BLUE);
				unreadbt.setTextColor(Color.BLACK);
				users.clear();
				list_time.clear();
				if (mUsers_read != null && mUsers_read.size() > 0) {
					for (User user : mUsers_read) {
						users.add(new ChooseMembersAdapter.ContactItem(user,
								false));
					}
				}
				list_time.addAll(list_readtime);

				linkManChatAdapter.notifyDataSetChanged();
			}
		});

	}

	private void initListView() {
		getmebers();
		linkManChatAdapter = new ChooseMembersAdapter(ct, users, false,
				list_time);
		mLinkmanListView.setAdapter(linkManChatAdapter);

		mLinkmanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChooseMembersAdapter.ContactItem item = (ChooseMembersAdapter.ContactItem) parent.getItemAtPosition(position);
				masterName = item.user.getName();
				masterId = item.user.id;
				Intent it = new Intent(ct, EmpInfoActivity.class);
				it.putExtra("id", item.user.id);
				ct.startActivity(it);
			}

		});
	}

	private void getmebers() {

		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.findUnreadMembers(ct, getIntent().getStringExtra("id"),
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						Log.e("lx", "====getmebers====success======result:"
								+ result);
						dlg.dismiss();
						JSONArray arr_unread = result.optJSONArray("unReadList");
						JSONArray arr_read = result.optJSONArray("readList");
						List<User> list_read = new ArrayList<>();
						List<User> list_unread = new ArrayList<>();
						for (int i = 0; arr_unread != null && i < arr_unread.length(); i++) {
							JSONObject emp = arr_unread.optJSONObject(i);
							if (emp != null) {
								User user = UserManager.getInstance(ct)
										.getUserById(emp.optString("userId", ""));
								user.setName(emp.optString("userName", ""));
								user.imgUrl = emp.optString("imageAddress", "");
								list_unread.add(user);
							}
						}
						for (int i = 0; arr_read != null && i < arr_read.length(); i++) {
							JSONObject emp = arr_read.optJSONObject(i);
							if (emp != null) {
								User user = UserManager.getInstance(ct)
										.getUserById(emp.optString("userId", ""));
								user.setName(emp.optString("userName", ""));
								user.imgUrl = emp.optString("imageAddress", "");
								String time = emp.optString("readTime", "");
								time = time.isEmpty() ? time : stampToDate(time);
								list_read.add(user);
								list_readtime.add(time);
							}
						}
						unreadbt.setText("未读("+ list_unread.size() + ")");
						readbt.setText("已读("+ list_read.size() + ")");
						mUsers_unread = new ArrayList<User>();
						mUsers_read = new ArrayList<User>();
						mUsers_unread.addAll(0, list_unread);
						mUsers_read.addAll(0, list_read);
						 for (User user : mUsers_unread) {
						 users.add(new ChooseMembersAdapter.ContactItem(user,
						 false));
						 }

						linkManChatAdapter.notifyDataSetChanged();

					}

					@Override
					public void faild(JSONObject result) {
						dlg.dismiss();
						Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT)
								.show();
					}

				});
	}

	// 时间戳转成正常
	public static String stampToDate(String s) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Long lt = new Long(s);
		Date date = new Date(lt);
		String res = simpleDateFormat.format(date);
		return res;
	}
}

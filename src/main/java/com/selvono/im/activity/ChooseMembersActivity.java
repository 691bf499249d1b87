/*
 * Lists a group's members, leaving out the entries with id "remove" or "add" and the one matching
 * getHttpUser(), and lets them be ticked. Members come from DataCache under "group_members", or
 * from IMMsgCenter.getGroupMembers when the cache holds nothing or the type is
 * "ChooseLockMembers". The right button then ends one of two ways: "ChooseLockMembers" returns the
 * ticked names as the masterName extra, while "ChooseGanapati" sends the last tapped member and
 * the getHttpUser() entry through fixGroupUpdate and closes on success.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.app.other.BaseFragmentActivity;
import com.selvono.data.DataCache;
import com.selvono.im.adapter.ChooseMembersAdapter;
import com.selvono.im.adapter.ChooseMembersAdapter.ContactItem;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.selvono.widget.ProgressView;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @ClassName: ChooseMembersActivity 
 * @Description: 选择群成员
 */
public class ChooseMembersActivity extends BaseFragmentActivity {
	private ListView mLinkmanListView;
	private List<ContactItem> users = new ArrayList<ContactItem>();
	private ChooseMembersAdapter linkManChatAdapter;
	private ProgressView progress;
	/**
	 * masterName and masterId hold the last tapped member, whether that tap ticked or unticked it;
	 * reMasterName and reMasterId hold the entry matching getHttpUser().
	 */
	private String masterName;
	private String masterId;
	private String reMasterName;
	private String reMasterId;
	private List<User> mDiscussionUsers = new ArrayList<User>();
	private String type;
	private List<User> mUsers;
	/**
	 * With true, the default, ticking is exclusive: each tap unticks every other row and
	 * mDiscussionUsers holds at most one user; with false, taps toggle rows independently.
	 */
	private boolean isMultipleChoice = true;
	private String groupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_choose_members);
		initView();
		initGirdView();
	}

	private void initGirdView() {
		initListView();
	}

	private void initView() {
		type = getIntent().getStringExtra("type");
		isMultipleChoice = getIntent().getBooleanExtra("isMultipleChoice", true);
		groupId = getIntent().getStringExtra("group_id");

		ActionBar bar = (ActionBar) findViewById(R.id.im_choose_members_bar);
		bar.setTitle("选择人员");
		bar.setRightTxt("确定");
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				if ("ChooseLockMembers".equals(type)) {
					ArrayList<String> list = new ArrayList<String>();
					// Names follow tick order, but reaching the entry named "所有人" discards the
					// names gathered so far and returns only that one, e.g. ticks A, 所有人, B give
					// [所有人].
					for (User user : mDiscussionUsers) {
						if ("所有人".equals(user.getName())) {
							list.clear();
							list.add(user.getName());
							break;
						}
						list.add(user.getName());
					}
					it.putStringArrayListExtra("masterName", list);
					setResult(RESULT_OK, it);
					finish();
				} else if ("ChooseGanapati".equals(type)) {
					exitDiscussion(groupId, masterName, masterId, reMasterName, reMasterId);
				}
			}
		});
		bar.setLeftGongOrVisibility(View.VISIBLE);

		progress = (ProgressView) findViewById(R.id.choose_members_contact_progress);
		mLinkmanListView = (ListView) findViewById(R.id.choose_members_lv_user);
	}

	private void initListView() {
		mUsers = (List<User>) DataCache.getInstance().get("group_members");
		// The lock chooser always takes the server path, the only one that prepends the "所有人"
		// entry.
		if (mUsers == null||"ChooseLockMembers".equals(type)) {
			getmebers();
		} else {
			for (User user : mUsers) {
				if (user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
					reMasterId = user.id;
					reMasterName = user.getName();
				}
				// The entry matching getHttpUser() is recorded as reMasterId and reMasterName but
				// gets no row, and neither do ids "remove" or "add".
				if (!(user.id.equals("remove") || user.id.equals("add")) && !user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
					users.add(new ContactItem(user, false));
				}
			}
		}
		// The adapter wraps the users list itself, so getmebers can fill that list later and then
		// only needs notifyDataSetChanged.
		linkManChatAdapter = new ChooseMembersAdapter(ct, users,true);
		mLinkmanListView.setAdapter(linkManChatAdapter);
		mLinkmanListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = (ContactItem) parent.getItemAtPosition(position);
				masterName = item.user.getName();
				masterId = item.user.id;
				if (isMultipleChoice) {
					for (ContactItem it : users) {
						if(it!=item){
							it.isCheck = false;
						}
					}
					item.isCheck = !item.isCheck;
					if (item.isCheck) {
						mDiscussionUsers.clear();
						mDiscussionUsers.add(item.user);
					} else {
						mDiscussionUsers.clear();
					}
					// Exclusive mode refreshes the whole list because other rows were unticked,
					// then redraws the tapped row; toggle mode redraws only the tapped row.
					linkManChatAdapter.notifyDataSetChanged();
					updateSingleRow(mLinkmanListView, id);
				} else {
					item.isCheck = !item.isCheck;
					if (item.isCheck) {
						mDiscussionUsers.add(item.user);
					} else {
						mDiscussionUsers.remove(item.user);
					}
					updateSingleRow(mLinkmanListView, id);
				}
			}
		});
	}

	private void getmebers() {
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.getGroupMembers(ct, getIntent().getStringExtra("group_id"), new RequstListener() {

			@Override
			public void success(JSONObject result) {
				dlg.dismiss();
				JSONArray arr = result.optJSONArray("list");
				List<User> list = new ArrayList<User>();
				for(int i = 0;arr!=null&&i<arr.length();i++){
					JSONObject emp = arr.optJSONObject(i);
					if(emp!=null){
						// Each member is merged into the UserManager record for its id, taking
						// name and imageAddress from the response, and saved back.
						final User user = UserManager.getInstance(ct).getUserById(emp.optString("id", ""));
						user.setName(emp.optString("name", ""));
						user.imgUrl = emp.optString("imageAddress", "");
						UserManager.getInstance(ct).saveUser(user);
						list.add(user);
					}
				}
				if ("ChooseLockMembers".equals(type)) {
					// The "所有人" entry has an empty id and is inserted at index 0, so it heads the
					// list.
					User user_all = new User("", "所有人", 1, "");
					list.add(0,user_all);
				}
				mUsers = new ArrayList<User>();
				mUsers.addAll(0, list);
				for (User user : mUsers) {
					if (user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
						reMasterId = user.id;
						reMasterName = user.getName();
					}
					if (!(user.id.equals("remove") || user.id.equals("add")) && !user.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
						users.add(new ContactItem(user, false));
					}
				}
				linkManChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void faild(JSONObject result) {
				// On failure the raw JSON response is shown as the toast text and no rows are
				// added.
				dlg.dismiss();
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void exitDiscussion(String groupId, String masterName, String masterId, String reMasterName, String reMasterId) {
		final ProgressDialog dlg = ProgressDialog.createDialog(ct, null, true);
		dlg.show();
		IMMsgCenter.fixGroupUpdate(ct, groupId, masterName, masterId, reMasterName, reMasterId, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				dlg.dismiss();
				Intent it = new Intent();
				// Success returns RESULT_OK with no extras.
				setResult(RESULT_OK, it);
				finish();
			}
			@Override
			public void faild(JSONObject result) {
				dlg.dismiss();
				Toast.makeText(ct, result.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks for confirmation and, on the positive button, calls exitDiscussion with the current
	 * master fields; message and positiveBtn supply the dialog text.
	 */
	protected void emptyDialog(String message, String positiveBtn, final int start) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getResources().getString(R.string.net_prompt_title));
		builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exitDiscussion(groupId, masterName, masterId, reMasterName, reMasterId);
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
	
	private void updateSingleRow(ListView listView, long id) {
		if (listView != null) {
			int start = listView.getFirstVisiblePosition();
			// Turns the item id into a child index by subtracting the first visible position, e.g.
			// id 7 with position 5 first on screen gives child 2; getSigleView then redraws that
			// row.
			View view = listView.getChildAt((int) id - start);
			linkManChatAdapter.getSigleView((int) id, view, listView);
		}
	}
	
}

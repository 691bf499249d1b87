/*
 * Shows a company's organization tree one department at a time and lets the user drill into
 * sub-departments, open an employee's details, or, in select mode, pick employees and return their
 * ids as a result. Each level is an ItemPos. getNetDepartment loads the level in curPos and fills
 * listData with sub-departments first, then employees. listHisPos is a stack of parent levels that
 * goBack pops. Picks are kept in mDiscussionUsers and mapAdded, and are shown in the horizontal
 * strip that refreshScroll redraws.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.CompanyAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.Util;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyActivity extends IMBaseActivity implements View.OnClickListener
{
	private ItemPos curPos;
	private List<ItemPos> listHisPos;
	private List<CompanyAdapter.ContactItem> listData;
	private CompanyAdapter adapter;
	private ListView lvDept;
	private String TOP_NAME;
	private String topId;
	private ActionBar mActionBar;
	private boolean selectModel;
	private LinearLayout mSelectLayout;
	private GridView mGridView;
	private Button mOkBt;
	private HorizontalScrollView mHorizontalScrollView;
	private List<User> mDiscussionUsers = new ArrayList<User>();
	private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
	private Map<String, String> mapExclude = new HashMap<String, String>();
	private Map<String, String> mapAdded = new HashMap<String, String>();
	private boolean isfast = true;// true: next request uses the configured department URL; otherwise the org-emp endpoint
	private ItemPos shownPos;// level whose contents are currently listed
	
	/**
	 * initData must run before initGridView, because refreshScroll calls notifyDataSetChanged on
	 * the adapter that initData creates.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_company);
		selectModel = getIntent().getBooleanExtra("selectModel", false);
		
		// Ids in excludeList are never listed. Ids in addedList start out checked and preselected
		// in the strip.
		List<String> list = getIntent().getStringArrayListExtra("excludeList");
		for(int i=0; list!=null && i < list.size(); i++){
			mapExclude.put(list.get(i), "");
		}
		
		list = getIntent().getStringArrayListExtra("addedList");
		for(int i=0; list!=null && i < list.size(); i++){
			mapAdded.put(list.get(i), "");
			mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(list.get(i)));
		}
		initView();
		initData();
		initGridView();
	}

	private void initView()
	{
		lvDept = (ListView) findViewById(R.id.section_listview);
		mActionBar = (ActionBar) findViewById(R.id.company_actionbar);
		mActionBar.setLeftListenner(this);
	}
	
	private void initGridView() {
		mSelectLayout = (LinearLayout)findViewById(R.id.images_layout);
		mOkBt = (Button)findViewById(R.id.create_group_confirm);
		mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.discussion_h_scrollview);
		mGridView = (GridView)findViewById(R.id.discussion_group_gridview);
		mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct, mDiscussionUsers);
		mGridView.setAdapter(mAddMemberGalleryAdapter);
		refreshScroll();
		mOkBt.setOnClickListener(this);
	}
	
	private void refreshScroll() {
		int len = mDiscussionUsers.size();
		// The grid is one row with one column per picked user, each 55dp wide, so three picks give
		// a strip 165dp wide inside the horizontal scroller.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dip2px(ct, 55) * len, LinearLayout.LayoutParams.WRAP_CONTENT);
		mGridView.setLayoutParams(params);
		mGridView.setNumColumns(len);
		adapter.notifyDataSetChanged();
		mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
		
		if(len == 0){
			mSelectLayout.setVisibility(View.GONE);
		}else {
			if(len >= 1){
				mSelectLayout.setVisibility(View.VISIBLE);
			}
			mOkBt.setText(getResources().getString(R.string.ok) + "(" +len + ")");
			// The scroll is posted so it runs after the new width has been laid out, which keeps
			// the newest pick in view.
			new Handler().post(new Runnable() {
				public void run() {
					mHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}
	
	private void initData()
	{
		// The level named by the id extra is the root. goBack finishes the activity when curPos
		// returns to this id.
		topId = getIntent().getStringExtra("id");
		listHisPos = new ArrayList<ItemPos>();
		curPos = new ItemPos();
		curPos.id = topId;
		curPos.name = getIntent().getStringExtra("name");
		mActionBar.setTitle(curPos.name);
		listData = new ArrayList<CompanyAdapter.ContactItem>();

		adapter = new CompanyAdapter(this, listData, selectModel, lvDept);
		lvDept.setAdapter(adapter);
		
		lvDept.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CompanyAdapter.ContactItem item = (CompanyAdapter.ContactItem) parent.getItemAtPosition(position);
				// Type 1 marks a department. All entries built from the org array get type 1.
				if (item.user.type == 1)
				{
					// The current level is pushed before its pos and y are set on that same
					// object. When goBack pops it later, getNetDepartment scrolls back to the row
					// that was tapped.
					listHisPos.add(0, curPos);
					curPos.pos = position;
					try
					{
						curPos.y = view.getY();
					}
					catch (Exception e)
					{
						LogUtil.exception(e);
					}
					curPos = new ItemPos();
					curPos.id = item.user.id;
					curPos.name = item.user.getName();
					getNetDepartment();
				}
				else if(selectModel){
					// When maxValue is 1, one tap adds the user and returns at once through
					// callback, with no check toggling.
					if(1 == getIntent().getIntExtra("maxValue", Integer.MAX_VALUE) ){
						mDiscussionUsers.add(item.user);
						callback();
					}else {
						// Unchecking is always allowed, but checking is refused once maxValue
						// users are picked.
						if( !item.isCheck && mDiscussionUsers.size() >= getIntent().getIntExtra("maxValue", Integer.MAX_VALUE) ){
							return;
						}
						item.isCheck = item.isCheck?false:true;
						if( item.isCheck ){
							mDiscussionUsers.add(item.user);
							mapAdded.put(item.user.id, "");
						}else{
							mDiscussionUsers.remove(item.user);
							mapAdded.remove(item.user.id);
						}
						refreshScroll();
					}
				}else{
					Intent it = new Intent(ct, EmpInfoActivity.class);
					it.putExtra("id", item.user.id);
					ct.startActivity(it);
				}
			}
		});
		getNetDepartment();
	}

	private void getNetDepartment()
	{
		// Only the first request after start, or after goBack empties the history, uses the
		// configured department URL. Every other request uses the org-emp endpoint.
		String url = null;
		if(isfast){
			url = RequestConfig.LoadDepartment.url.getValue() + curPos.id;
			isfast = false;
		}else{
			url = "https://api.example/xweb/v1/departments/org-emp/" + curPos.id;
		}
		// The ItemPos captured here lets onError tell whether this request's level is still
		// current.
		final ItemPos reqPos = curPos;
		
		
		OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
			.setUrl(url)
			.setShowLoading(true)
			.execute(new NetCallbckListenner() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					Log.e("lx", "----CompanyActivity-------"+jsonObject.toString());
					listData.clear();
					List<User> listDept = new ArrayList<User>();
					JSONObject json = jsonObject.optJSONObject("data");
					JSONArray listArray = json.optJSONArray("org");
					for (int i = 0; listArray != null && i < listArray.length(); i++)
					{
						JSONObject object = listArray.optJSONObject(i);
						// A null department entry ends the whole department loop. A null employee
						// entry below is skipped instead.
						if (object == null)
							break;
						String id = object.optString("id", "");
						String name = object.optString("name", "");
						listDept.add(new User(id, name, 1, ""));
					}
					Collections.sort(listDept);
					
					listArray = json.optJSONArray("emp");
					List<User> listEmp = new ArrayList<User>();
					for (int i = 0; listArray != null && i < listArray.length(); i++)
					{
						JSONObject emp = listArray.optJSONObject(i);
						if (emp != null)
						{
							String id = emp.optString("id");
							// Employees are looked up through UserManager, given the fields from
							// the response, and saved back, so later getUserById calls see this
							// data.
							User user = UserManager.getInstance(ct).getUserById(id);
							user.setName(emp.optString("userName", "").trim());
							user.mail = emp.optString("email");
							user.imgUrl = emp.optString("imageAddress");
							user.phone = emp.optString("phone");
							user.telPhone = emp.optString("telephone");
							user.title = emp.optString("title");
							user.superName = emp.optString("superName");
							user.orgName = emp.optString("orgName");
							UserManager.getInstance(ct).saveUser(user);
							listEmp.add(user);
						}
					}
					Collections.sort(listEmp);

					// 先部门后人员
					listDept.addAll(listEmp);

					mActionBar.setTitle(curPos.name);
					
					listData.clear();
					
					// Excluded ids are dropped here. Each remaining row is checked when its id is
					// in mapAdded, so picks survive moving between levels.
					for(User user : listDept){
						if( !mapExclude.containsKey(user.id)){
							listData.add(new CompanyAdapter.ContactItem(user, mapAdded.containsKey(user.id)));
						}
					}
					
					adapter.notifyDataSetChanged();
					// A newly opened level has pos 0 and y 0 and so shows from the top. A level
					// popped by goBack restores the saved row and offset.
					lvDept.setSelectionFromTop(curPos.pos, (int) curPos.y);
					// shownPos changes only on success, so it keeps the level still on screen
					// after a failure.
					shownPos = curPos;
				}
				@Override
				public void onError(String errorMessage) {
					// Rolls back only a failed drill-down. Say A is shown and B is tapped: the
					// history head is A and curPos is B. If B fails, curPos is B and the head
					// equals shownPos, so curPos returns to A. A failed goBack does not match,
					// because the popped level is current while the head is its own parent.
					if (curPos == reqPos && !listHisPos.isEmpty() && listHisPos.get(0) == shownPos) {
						curPos = listHisPos.remove(0);
					}
				}
			});
	}

	private void goBack()
	{
		// Leaving from the root in select mode returns the picked ids without the finish extra.
		// callback sets that extra.
		if (topId.equals(curPos.id))
		{
			if(selectModel){
				Intent it = new Intent();
				ArrayList<String> list = new ArrayList<String>();
				for(User user : mDiscussionUsers){
					list.add(user.id);
				}
				it.putStringArrayListExtra("users", list);
				setResult(Activity.RESULT_OK, it);
			}
			finish();
		}
		else
		{
			// Pops the parent level, whose saved pos and y restore the list position once it
			// reloads.
			curPos = listHisPos.remove(0);//取出上一级组织架构
			if(listHisPos.size() == 0){
				isfast = true;
			}
			getNetDepartment();
		}
	}

	@Override
	public void onClick(View v) {
		 if (v.getId() == R.id.actionbar_btn_back) {
			goBack();
		} else if (R.id.create_group_confirm == v.getId()) {
			callback();
		}
	}
	
	
	private void callback(){
		// minValue defaults to 1, so returning with nothing picked shows the at-least toast
		// instead of finishing.
		int count = getIntent().getIntExtra("minValue", 1);
		if( mDiscussionUsers.size() < count ){
			Toast.makeText(ct, String.format(getString(R.string.txt_at_least_member), count), Toast.LENGTH_SHORT).show();
		} else {
			Intent it = new Intent();
			ArrayList<String> list = new ArrayList<String>();
			for(User user : mDiscussionUsers){
				list.add(user.id);
			}
			it.putStringArrayListExtra("users", list);
			it.putExtra("finish", true);
			setResult(Activity.RESULT_OK, it);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The back key always goes through goBack, so it climbs one level until the root is
			// reached.
			case KeyEvent.KEYCODE_BACK:
				goBack();
				return false;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * One level of the tree: its department id and title, plus the row index and vertical offset
	 * saved when a child was opened from it.
	 */
	class ItemPos
	{
		String id;
		String name;
		int pos;
		float y;
	}
}

package com.selvono.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.im.adapter.GroupListAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupActivity extends Activity
{
	
	private List<Group> groups = new ArrayList<Group>();
	
	private ListView  selectGroupListView;
	
	private ActionBar actionBar;
	
	private Context mContext;
	
	private GroupListAdapter mGroupAdapter;
	
	private View.OnClickListener leftListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_group_layout);
		mContext = this;
		initView();
		initItemClickAction();
	}
	
	private void initView() {
		selectGroupListView = (ListView)findViewById(R.id.select_group_listview);
		actionBar = (ActionBar)findViewById(R.id.select_group_actionbar);
        actionBar.setTitle("选择群组");
        actionBar.setLeftListenner(leftListener);
        
        loadDiscussionGroups();
        mGroupAdapter = new GroupListAdapter(mContext, groups,2);
        selectGroupListView.setAdapter(mGroupAdapter);
	}
	
	private void initItemClickAction() {
		selectGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Group group = groups.get(position);
				Intent resultIntent = new Intent();
				ArrayList<String> resultList = new ArrayList<String>(); 
				resultList.add(group.id);
				resultIntent.putStringArrayListExtra("users", resultList);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
			
		});
	}
	
	private void loadDiscussionGroups(){

		JSONObject json = new JSONObject();
		try {
			json.put("tip", "0");
			json.put("emp_tip", "0");
			json.put("active", "1");
			json.put("type_status", 2);
		} catch (JSONException e) {
			LogUtil.exception(e);
		}
		IMMsgCenter.requst(mContext, "/api/v1/chat_group/group_list", json, new MsgSyncCenter.RequstListener() {
			@Override
			public void success(JSONObject result) {
				JSONArray arr = result.optJSONArray("list");
				groups.clear();
				for(int i=0;arr!=null && i<arr.length();i++){
					JSONObject g = arr.optJSONObject(i);
					if(g!=null){
						String id = g.optString("id", "");
						String name = g.optString("name", "");
						groups.add(new Group(id, name,2));
					}
				}
				mGroupAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void faild(JSONObject result) {
				ToastUtil.showToast(mContext, result.toString());
			}
		});
	
	}
	
}

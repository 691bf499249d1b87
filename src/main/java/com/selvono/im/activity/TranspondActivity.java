package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.im.adapter.TranspondAdapter;
import com.selvono.im.entity.TranspondListItem;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.ArrayList;

/**
 * 选择转发到指定人或群组
 * 
 */
public class TranspondActivity extends IMBaseActivity
{

	private ListView mListView;

	private TranspondAdapter adapter;

	private ArrayList<TranspondListItem> itemList = new ArrayList<TranspondListItem>();

	private int selectPersonCode = 6666;

	private int selectGroupCode = 7777;

	private ActionBar actionBar;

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
		setContentView(R.layout.activity_transpond);
		initView();
	}

	private void initView()
	{
		mListView = (ListView) findViewById(R.id.person_or_group);
		actionBar = (ActionBar) findViewById(R.id.transpond_actionbar);
		actionBar.setTitle("转发");
		actionBar.setLeftListenner(leftListener);
		initData();
		adapter = new TranspondAdapter(this, itemList);
		mListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (position)
				{
				case 0:
					Intent selectPersonIntent = new Intent(TranspondActivity.this, AddressBookActivity.class);
					Bundle data = new Bundle();
					data.putInt("minValue", 1);
					data.putInt("maxValue", 1);
					data.putBoolean("selectModel", true);
					selectPersonIntent.putExtras(data);
					startActivityForResult(selectPersonIntent, selectPersonCode);
					break;
				case 1:
					Intent selectGroupIntent = new Intent(TranspondActivity.this, SelectGroupActivity.class);
					startActivityForResult(selectGroupIntent, selectGroupCode);
					break;
				default:
					break;
				}
			}
		});
	}

	private void initData()
	{
		TranspondListItem friends = new TranspondListItem();
		friends.setIconResource(R.drawable.ic_list_man);
		friends.setTextValue(getString(R.string.text_friend));
		itemList.add(friends);

		TranspondListItem groups = new TranspondListItem();
		groups.setIconResource(R.drawable.ic_chat_group);
		groups.setTextValue(getString(R.string.group));
		itemList.add(groups);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 根据上面发送过去的请求码来区别
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK)
		{
			Intent backToChatActivityIntent = new Intent();
			if (requestCode == selectPersonCode)
			{
				backToChatActivityIntent.putExtra("targetType", 0);
			} else if (requestCode == selectGroupCode)
			{
				backToChatActivityIntent.putExtra("targetType", 2);
			}
			backToChatActivityIntent.putStringArrayListExtra("users", intent.getStringArrayListExtra("users"));
			Bundle data = new Bundle();
			data.putParcelable("immessage_entity", getIntent().getParcelableExtra("immessage_entity"));
			backToChatActivityIntent.putExtras(data);
			setResult(RESULT_OK, backToChatActivityIntent);
			finish();
		}
	}
}

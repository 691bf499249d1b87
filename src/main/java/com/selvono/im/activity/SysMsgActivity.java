package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selvono.im.adapter.SysMsgAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.IMPubConstant;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.List;

public class SysMsgActivity extends IMBaseActivity implements View.OnClickListener{

	private ListView       mListView;
	private ActionBar      bar;
	
	private SysMsgAdapter  mAdapter;
	private List<IMMessage> listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_sys_msg);
		initView();
		initReceiver();
	}
	
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
		registerReceiver(receiver, filter);
	}
	
	private void initView(){
		mListView  = (ListView)findViewById(R.id.im_sys_msg_listview);
		
		listData = MessageManager.getInstance(ct).getMessageListById("kingnode", Long.MAX_VALUE, 20);
		mAdapter = new SysMsgAdapter(ct, listData);
		mListView.setAdapter(mAdapter);
		
		bar = (ActionBar)findViewById(R.id.im_actionbar);
		bar.setTitle("系统消息");
		if(listData.size()>0){
			bar.setRightTxt("清空");
		}else{
			bar.setRightTxt("");
		}
		
		bar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ct).setTitle("温馨提示").setMessage("你确定要清空所有系统消息吗？").setNegativeButton("取消", null);
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		        		bar.setRightTxt("");
		            	listData.clear();
		        		mAdapter.notifyDataSetChanged();
		        		MessageManager.getInstance(ct).delMessageById("kingnode");
		  		        
		        		Intent it = new Intent(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
		  		        it.putExtra("id", "kingnode");
		  		        sendBroadcast(it);
		            }
		        }).show();
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(IMPubConstant.ACTION_NEW_MESSAGE.equals(action)){
				IMMessage message = intent.getParcelableExtra("immessage.key");
				if (message != null && message.targetId.equals("kingnode")){
					
					bar.setRightTxt("清空");
					listData.add(0,message);
					mAdapter.notifyDataSetChanged();
					
					IMMsgCenter.noticeList(ct, 0, 0, new User("kingnode", "系统消息", -1, "").type, message);
					
				}
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
}

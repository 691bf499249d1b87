/*
 * Lifts the keyguard, waits 100 ms, then reuses its own intent with all its extras to open
 * ChatActivity when the type_ extra starts with "IM_"; either way it finishes itself.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.selvono.im.other.IMBaseActivity;
import com.panda.safe.R;

/**
 * 
 * @ClassName: ChatMsgNotifyJumperActivity
 * @Description: 接收到消息通知后，判断是否跳转到聊天界面
 */
public class ChatMsgNotifyJumperActivity extends IMBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.kim_in_out_static, R.anim.kim_in_out_static);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);// 解除锁屏
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent it = ChatMsgNotifyJumperActivity.this.getIntent();
				getIntent().getStringExtra("id");
				String type = getIntent().getStringExtra("type_");
				if(type.startsWith("IM_")){
					// setClass keeps the incoming extras, so ChatActivity receives the same id and
					// type_ values.
					it.setClass(ChatMsgNotifyJumperActivity.this, ChatActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					finish();
				}else{
					finish();
				}
			}
		}, 100);
	}
}

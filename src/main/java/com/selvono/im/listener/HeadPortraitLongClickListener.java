/*
 * Handles a long press on a sender's avatar. It looks up the sender's User by the message's
 * senderId and broadcasts that user's name under ACTION_HEAD_GETNAME.
 */
package com.selvono.im.listener;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;

import java.util.List;

import org.json.JSONObject;

/**
 * 长按头像
 */
public class HeadPortraitLongClickListener implements View.OnLongClickListener {
	Context ct;
	
	IMMessage imMessage;
	JSONObject jsonContent;
	int position;

	public HeadPortraitLongClickListener(Context ct, IMMessage imMessage,List<IMMessage> listMsg) {
		this.imMessage = imMessage;
		jsonContent = imMessage.content;
		position = listMsg.indexOf(imMessage);
		this.ct = ct;
	}
	
	@Override
	public boolean onLongClick(View v) {
		User user = UserManager.getInstance(ct).getUserById(imMessage.senderId);
		Log.e("dd",user.getName());
		
		// The name travels as the "name" extra of a plain broadcast, so any registered receiver
		// for this action picks it up.
		Intent broadcast = new Intent(IMPubConstant.ACTION_HEAD_GETNAME);
		broadcast.putExtra("name",user.getName());
		ct.sendBroadcast(broadcast);
		// Returning true tells Android the long press was handled.
		return true;
	}



}

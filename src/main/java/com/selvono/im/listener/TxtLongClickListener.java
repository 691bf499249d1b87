/*
 * Shows a long-press menu for a text chat message and carries out the chosen action. Other
 * people's messages get copy, delete and forward. The current HTTP user's own messages also get
 * withdraw, placed second. Copy puts the message's "content" text on the clipboard. Delete removes
 * the local record through MessageManager and broadcasts a history refresh. Forward broadcasts the
 * message as a Parcelable. Withdraw posts to /api/msgWithdraw within two minutes of the message
 * time and broadcasts on success.
 */
package com.selvono.im.listener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.DialogUtil;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.panda.safe.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息长按事件
 */
public class TxtLongClickListener implements View.OnLongClickListener {
	private Context ct;
	private IMMessage imMessage;
	private JSONObject jsonContent;
	private int position;

	public TxtLongClickListener(Context ct, IMMessage imMessage, List<IMMessage> listMsg) {
		this.imMessage = imMessage;
		jsonContent = imMessage.content;
		position = listMsg.indexOf(imMessage);
		this.ct = ct;
	}

	@Override
	public boolean onLongClick(View v) {
		// The type is read at press time. Content without a "type" key counts as text. Any other
		// type shows no menu, yet the press is still reported as handled.
		String type = jsonContent.optString("type", "IM_txt");
		if ("IM_txt".equals(type)) {
			// Others' messages cannot be withdrawn: copy (0), delete (1), forward (2).
			if (!imMessage.senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
				DialogUtil.createDialog(ct,
						new String[] { ct.getString(R.string.txt_copy),
								ct.getString(R.string.delete_message),ct.getString(R.string.transpond)},
						new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									try {
										ClipboardManager cmb = (ClipboardManager) ct
												.getSystemService(Context.CLIPBOARD_SERVICE);
										// Copies the "content" field, or an empty string when it
										// is missing, as plain text with no label.
										cmb.setPrimaryClip(ClipData.newPlainText(null, jsonContent.optString("content", "")));
										Toast.makeText(ct,
												ct.getResources().getString(R.string.txt_copy_ok), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										// Any exception while copying is logged, and the success
										// toast is skipped.
										LogUtil.exception(e);
									}
									break;
								case 1://删除本地历史记录
									//删除本地历史记录
									MessageManager.getInstance(ct).delMessageByserverId(String.valueOf(imMessage.serviceId));
									//刷新界面
									Intent intent = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
									// The server id and target id identify which message the
									// history view should drop.
									intent.putExtra("service_id", imMessage.serviceId);
									intent.putExtra("target_id", imMessage.targetId);
									ct.sendBroadcast(intent);
									break;
								case 2://转发
									Intent transpondIntent = new Intent(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
									Bundle b = new Bundle();
									// The whole IMMessage goes as a Parcelable under
									// "immessage_entity", so the receiver gets every field.
									b.putParcelable("immessage_entity", imMessage);
									transpondIntent.putExtras(b);
									ct.sendBroadcast(transpondIntent);
									break;
								}
							}
						}).show();
			} else {
				// Own message: copy (0), withdraw (1), delete (2) and forward (3), plus a cancel
				// button that only closes the menu.
				new AlertDialog.Builder(ct).setItems(new String[] { ct.getString(R.string.txt_copy),
						ct.getString(R.string.withdraw),
						ct.getString(R.string.delete_message),ct.getString(R.string.transpond)}, new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							try {
								ClipboardManager cmb = (ClipboardManager) ct.getSystemService(Context.CLIPBOARD_SERVICE);
								// Same copy as in the other menu: "content" or an empty string
								// goes to the clipboard.
								cmb.setPrimaryClip(ClipData.newPlainText(null, jsonContent.optString("content", "")));
								Toast.makeText(ct,
										ct.getResources().getString(R.string.txt_copy_ok), Toast.LENGTH_SHORT)
										.show();
							} catch (Exception e) {
								LogUtil.exception(e);
							}
							break;
						// Withdraw needs server time minus message time under 120000 ms (2 * 60 *
						// 1000). For example, 1,000,000 - 900,000 = 100,000 sends the request,
						// while 1,000,000 - 880,000 = 120,000 shows the refusal dialog.
						case 1:
							// 判断二分钟构不构
								if (Long.valueOf(IMMsgCenter.getServerTime())
										- imMessage.time < 2 * 60 * 1000) {
									// 未超过两分钟
									JSONObject json = new JSONObject();
									// A group found for the target makes this a group withdraw,
									// otherwise a single-user one. This sets the request key here
									// and the broadcast action on success.
									Group group = GroupManager.getInstance(ct).getGroup(imMessage.targetId);
									try {
										if (group != null && !group.equals("")) {
											json.put("groupId", imMessage.targetId);
										} else {
											json.put("userId", imMessage.targetId);
										}
										// The message is identified to the server by its local id,
										// as virtualMsgId.
										json.put("virtualMsgId", imMessage.localId);
									} catch (JSONException e) {
										// A JSONException is only printed, and the request is sent
										// anyway.
										e.printStackTrace();
									}
									IMMsgCenter.requst(ct, "/api/msgWithdraw", json,
											new MsgSyncCenter.RequstListener() {

												@Override
												public void success(JSONObject json) {
													// A missing errorCode defaults to "0" and counts as
													// success. Any other code changes nothing locally.
													String errCode = json.optString("errorCode",
															"0");
													if ("0".equals(errCode)) {
														// 二分钟之内也就是可以撤回
														Intent intent;
														if (group != null && !"".equals(group)) {
															intent = new Intent(
																	IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
														} else {
															intent = new Intent(
																	IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
														}
														// Unlike the media listener, success here only
														// broadcasts the local id with sender "ME", and no
														// row view is touched.
														intent.putExtra("immessage.id",
																imMessage.localId);
														intent.putExtra("sender", "ME");
														ct.sendBroadcast(intent);
													}
												}

												@Override
												public void faild(JSONObject json) {
													// Failures are only logged, and the user gets no
													// feedback.
													Log.d("withdraw", json.toString());
												}
											});
								} else {
									// Past two minutes nothing is sent. The dialog explains why,
									// and its confirm button just dismisses it.
									new AlertDialog.Builder(ct).setTitle("提示")
											.setMessage("超过两分钟不能撤回")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
									
								}
							
							break;
						// Same delete as in the other menu, shifted to index 2 by the withdraw
						// entry.
						case 2://删除本地历史记录
							//删除本地历史记录
							MessageManager.getInstance(ct).delMessageByserverId(String.valueOf(imMessage.serviceId));
							//刷新界面
							Intent intent = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
							intent.putExtra("service_id", imMessage.serviceId);
							intent.putExtra("target_id", imMessage.targetId);
							ct.sendBroadcast(intent);
							break;
						// Same forward broadcast as in the other menu, here at index 3.
						case 3://转发
							Intent transpondIntent = new Intent(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
							Bundle b = new Bundle();
							b.putParcelable("immessage_entity", imMessage);
							transpondIntent.putExtras(b);
							ct.sendBroadcast(transpondIntent);
							break;
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		}
		// Returned for every type, so even a press that shows no menu counts as handled.
		return true;
	}

}

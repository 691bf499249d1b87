package com.selvono.im.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selvono.im.adapter.ChatMsgAdapter;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.widget.XListView;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseChatActivity {
	public static boolean isForeground = false;
	private List<IMMessage> message_pool = new ArrayList<IMMessage>();
	private static final int PAGE_SIZE = 10;
	private static List<IMMessage> listNextPage;

	private ChatMsgAdapter adapter;
	private XListView mListView;

	private int selectPersonCode = 6666;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isForeground = true;
		
		initListView();
		initData();
		initUnReadMsgData();
		initReceiver();
	}
	
	/**
	 * 初次进入获取未读消息并标记为已读
	 */
	private void initUnReadMsgData(){
		
		List<IMMessage> msg_pool = null;
		List<IMMessage> msg_pool2 = new ArrayList<IMMessage>();
		List<String> list_localid = new ArrayList<String>(); //用来存放未读的数据库主键
		if (msg_pool == null || msg_pool.size() == 0) {
			msg_pool = message_pool;
		}
		// msg_pool is always replaced by message_pool here. message_pool is only filled by the
		// runnable that addList posts, so on first entry it is normally empty and the newest page
		// is queried.
		long lastId = 0;// 默认查询最新的一页
		if (msg_pool != null && msg_pool.size() > 0) {// 查询key的条件时从小到大排序的，
														// 所以这里应该去最小的key
			lastId = msg_pool.get(0).serviceId;
		}
		// A serviceId of 0 means there is no paging key, so Long.MAX_VALUE asks for the newest
		// messages.
		if (lastId == 0) {
			lastId = Long.MAX_VALUE;
		}
		try {
			msg_pool2 = MessageManager.getInstance(ct).getUnReadMessageListById(mUser.id, lastId);
			
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		//这里需要区分消息类型去处理对应的数据
		for (IMMessage imMessage : msg_pool2) {
			// A message without a type counts as text. Only text and image messages are marked
			// read locally and reported to the server.
			String type = imMessage.content.optString("type", "IM_txt");
			if(!"IM_img".equals(type)&&!"IM_txt".equals(type)){
				continue;
			}
			imMessage.setReadFlag(1);
			MessageManager.getInstance(ct).isRead(imMessage.localId);
			list_localid.add(imMessage.localId);
		}
		if(list_localid.size()>0){
			//type为1或2时按群组处理
			int type = getIntent().getIntExtra("type", 0);
			// Types 1 and 2 are group chats and send the group id. Any other type sends an empty
			// string.
			if(1==type || 2==type){
				updataUnReadCount(list_localid, mUser.id);
			}else{
				updataUnReadCount(list_localid, "");
			}
		}
		Log.e("unread_messages", msg_pool2.size()+"");
	}
	
	@Override
	protected void onResume() {
		initActionBar();//标题栏初始化设置
		int type = getIntent().getIntExtra("type", 0);
		if(1==type || 2==type){
			loadGroupMembers();
		}else{
			// In a single chat count stays at 2, so sendSecuss stores an unread number of 1. In
			// group chats count is the member count from loadGroupMembers.
			count = 2;
		}
		super.onResume();
	}
	private void initData() {
		message_pool = new ArrayList<IMMessage>();
		listNextPage = loadFromDb(null);
		addList(listNextPage);
		adapter = new ChatMsgAdapter(this, message_pool, mListView,getIntent().getIntExtra("type", 0), mUser.id);
		Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id);
		if (notice != null && notice.msgCount > 0 && listNextPage.size() > 0) {
			adapter.setHisCount(notice.msgCount); 
			IMMsgCenter.noticeList(ct, 0, -1, mUser.type,listNextPage.get(listNextPage.size() - 1));
		}
		mListView.setAdapter(adapter);
		if (listNextPage.size() > 0) {
			mListView.setSelection(listNextPage.size() - 1);
			toBottom(); 
		}

		// 后台获取下一页
		loadNextPage();

		// Files forwarded from a chat's files screen ("paths"): pictures go as pictures, the rest as files.
		ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
		for (int i = 0; paths != null && i < paths.size(); i++) {
			sendMessage(FilePathUtils.getFileIcon(paths.get(i)) == R.drawable.ic_file_type_img ? "IM_img" : "IM_file", paths.get(i));
		}

		try {
			// 发送消息
			Intent it = getIntent();
			String type = it.getStringExtra("msgType");
			String content = it.getStringExtra("msgContent");
			int time = it.getIntExtra("audioMsgTime", 0);
			if ("IM_audio".equals(type)) {
				// Audio content is passed as "seconds#path", which sendMessage splits again.
				content = time + "#" + content;
			}
			sendMessage(type, content);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	private void initReceiver() {
		IntentFilter mMsgFilter = new IntentFilter();
		mMsgFilter.addAction(IMPubConstant.ACTION_NEW_MESSAGE);
		mMsgFilter.addAction(IMPubConstant.ACTION_OFFLINE_MESSAGE);
		mMsgFilter.addAction(IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE);
		mMsgFilter.addAction(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
		mMsgFilter.addAction(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST);
		mMsgFilter.addAction(IMPubConstant.ACTION_EXIT_GROUP);// 接收到成功退群的广播之后关闭聊天页面
		// 修改群名称时候
		mMsgFilter.addAction(IMPubConstant.ACTION_UPDATE_GROUPS);
		mMsgFilter.addAction(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE); // 单聊中“撤回消息”的广播
		mMsgFilter.addAction(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE); // 群聊中“撤回消息”的广播
		
		mMsgFilter.addAction(IMPubConstant.ACTION_HEAD_GETNAME); 
		mMsgFilter.addAction(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY);
		mMsgFilter.addAction(IMPubConstant.ACTION_TRANSPOND_MESSAGE);
		mMsgFilter.addAction(IMPubConstant.ACTION_SINGLE_UPDATAUNREADCOUNT); // 单聊中“未读数更新”的广播
		mMsgFilter.addAction(IMPubConstant.ACTION_GROUP_UPDATAUNREADCOUNT); // 群聊中“未读数更新”的广播
		registerReceiver(msgReceiver, mMsgFilter);
	}

	private Handler handlerRefresh = new Handler();
	private long lastRefresh;
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (IMPubConstant.ACTION_NEW_MESSAGE.equals(action)) {
				IMMessage message = intent
						.getParcelableExtra("immessage.key");
				if (message != null
						&& message.targetId.equals(mUser.id)) {
					message_pool.add(message);
					adapter.setHisCount(adapter.getHisCount() + 1);
					adapter.notifyDataSetChanged();
					if (mListView.isAtBottom) {
						mListView.toBottom();
					} else {
						showNewMsgIcon();
					}

					IMMsgCenter.noticeList(ct, 0, 0, mUser.type, message);
					
					JSONObject jsonContent = message.content;
					String	type = jsonContent.optString("type", "IM_txt");
					if("IM_img".equals(type)||"IM_txt".equals(type)){
						List<String> list_localid = new ArrayList<String>();
						list_localid.add(message.localId);
						if(list_localid.size()>0){
							//type为1或2时按群组处理
							int type2 = getIntent().getIntExtra("type", 0);
							if(1==type2 || 2==type2){
								updataUnReadCount(list_localid, mUser.id);
							}else{
								updataUnReadCount(list_localid, "");
							}
						}
					}
				
				}
			} else if (IMPubConstant.ACTION_UPDATE_MESSAGE_STATE
					.equals(action)) {
				IMMessage message = intent
						.getParcelableExtra("immessage.key");
				for (IMMessage msg : message_pool) {
					// Only messages with sendFlag set have their status updated. The match is by
					// localId, and the first hit ends the search.
					if (msg.sendFlag && msg.localId.equals(message.localId)) {
						msg.sendStatus = message.sendStatus;
						break;
					}
				}
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST
					.equals(action)) {
				adapter.notifyDataSetChanged();
			} else if (IMPubConstant.ACTION_DELETE_HISTORY_MESSAGE
					.equals(action)) {
				message_pool.clear();
				adapter.notifyDataSetChanged();// 删除消息后更新适配器
			} else if (IMPubConstant.ACTION_EXIT_GROUP.equals(action)) {
				String id = intent.getStringExtra("id");// 退出群id
				if (mUser.id.equals(id)) {
					finish();
				}
			} else if (IMPubConstant.ACTION_UPDATE_GROUPS.equals(action)) {// 收到修改群名字的广播后修改聊天页面上的标题
				initActionBar();
			} else if (IMPubConstant.ACTION_HEAD_GETNAME.equals(action)) {

				String name = intent.getStringExtra("name");
				editInsert("@"+name);
			
			} else if (IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE.equals(action)||IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE.equals(action)) {
				String localId = intent.getStringExtra("immessage.id");
				String sender = intent.getStringExtra("sender");
				int i = 0;
				// A for-each gives no position, so i tracks it. It is needed to tell whether the
				// withdrawn message is the newest one.
				for (IMMessage message : message_pool) {
					//当撤回的消息和遍历的消息的localId相同的时候，进行撤回操作，并发送广播
					if(message.localId.equals(localId)){
						JSONObject msgContent; 
						// "ME" marks a withdrawal by the current user. Otherwise the sender's name
						// is looked up from the message's senderId.
						if("ME".equals(sender)){
							sender = "你";
							msgContent = getWithDrawJsonObject("你","sys");
						}else{
							User user = UserManager.getInstance(ct).getUserById(message.senderId);
							sender = user.getName();
							msgContent = getWithDrawJsonObject(user.getName(),"sys");
						}
						MessageManager.getInstance(ct).updateMessageContent(message.localId, msgContent);
						message_pool.get(i).content = msgContent;
						adapter.notifyDataSetChanged();
						// The conversation list is told only when the newest message was
						// withdrawn, because that is the text it shows.
						if(i == message_pool.size() - 1){
							//当前撤回的消息为最新的消息时 ，向会话列表发送广播 
							JSONObject noticeContent = getWithDrawJsonObject(sender,"IM_txt");
							NoticeManager.getInstance(ct).updateNoticContent(message.targetId, noticeContent.toString());
							Intent intentToKim = new Intent(IMPubConstant.ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM);
							intentToKim.putExtra("senderId", message.senderId);
							intentToKim.putExtra("targetId", message.targetId);
							ct.sendBroadcast(intentToKim);
						}
						break;
					}
					i++;
				}
			}else if(IMPubConstant.ACTION_SINGLE_UPDATAUNREADCOUNT.equals(action)||IMPubConstant.ACTION_GROUP_UPDATAUNREADCOUNT.equals(action)){
				String localId = intent.getStringExtra("virtualMsgId");
				String unReadNumber = intent.getStringExtra("unReadNumber");
				for(IMMessage nullErrorMessage:message_pool){
					// unReadNumber must be a decimal string, since Integer.parseInt throws
					// otherwise. Every message with a matching localId is updated.
					if(localId.equals(nullErrorMessage.localId)){
						nullErrorMessage.setUnReadNumber(Integer.parseInt(unReadNumber));
					}
				}
				adapter.notifyDataSetChanged();
			}else if (IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY.equals(action)) {
				Long serviceId = intent.getLongExtra("service_id", 0);
				String targetId = intent.getStringExtra("target_id");
				int i = 0;
				for (IMMessage message : message_pool) {
					// A missing service_id defaults to 0 and never matches.
					if(0 != serviceId && serviceId == message.serviceId){
						if(i == message_pool.size() - 1){
							//当前删除的消息为最新的消息时 ，向会话列表发送广播
							JSONObject content = getDeleteJsonObject();
							NoticeManager.getInstance(ct).updateNoticContent(targetId, content.toString());
							Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_MESSAGE_IN_HISTORY_KIM);
							intentToKim.putExtra("target_id", targetId);
							ct.sendBroadcast(intentToKim);
						}
						// Removing from the list while iterating it with for-each is only valid
						// because the break follows at once.
						message_pool.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
					i++;
				}
			}else if (IMPubConstant.ACTION_TRANSPOND_MESSAGE.equals(action)) {
				
				IMMessage message = intent.getParcelableExtra("immessage_entity");
				Intent selectIntent = new Intent(ct,TranspondActivity.class );
				Bundle data = new Bundle(); 
				data.putParcelable("immessage_entity", message);
				selectIntent.putExtras(data);
				startActivityForResult(selectIntent,selectPersonCode);
			
			}
		}
	};

	/**
	 * 构建撤回消息的Json对象
	 * 内容为“你撤回了一条信息”或“某人撤回了一条信息”
	 * @param user 撤回消息的人
	 * @param type 消息类型为文本的还是通知的标志位
	 * @return 撤回消息的Json对象
	 */
	private JSONObject getWithDrawJsonObject(String user,String type) {
		JSONObject content = new JSONObject();
		try {
			content.put("type",type);
			String str = getResources().getString(R.string.withdrew_a_message);
			content.put("content", user+str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * @return 单聊/群聊消息类型为通知和内容为“您删除了一条信息”的Json对象 
	 */
	private JSONObject getDeleteJsonObject() {
		JSONObject content = new JSONObject();
		try {
			content.put("type","sys");
			String str = getResources().getString(R.string.you_delete_a_message);
			content.put("content", str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * 加上确认任务成功逻辑。
	 * 
	 * @param localId
	 * @param serverTime
	 * @param index
	 */
	public void sendSecuss(String localId, long serverTime, long index,String virtualMsgId) {
		index = MessageManager.getInstance(ct).sendSecuss(localId, serverTime,
				index);
		IMMessage message = getMsgByLocalId(localId);
		if (message == null) {
			message = MessageManager.getInstance(ct).getMessageByLocalId(localId);
		}
		if (message != null) {
			// count − 1 is stored as the unread number. A group of 5 gives 4, and a single chat
			// (count 2) gives 1.
			message.unReadNumber = count - 1;
			MessageManager.getInstance(ct).unReadCount(count - 1,message.localId);//保存未读数据
			message.time = serverTime;
			message.localId = virtualMsgId;
			// The database row is looked up by the old localId, which is passed here before the
			// in-memory id switches to virtualMsgId.
			MessageManager.getInstance(ct).updateLocalId(localId, virtualMsgId);//如果本地消息id和服务器返回id不同，就进行数据库中数据id和服务id同步
			// Both callers pass the server send time as index, so serviceId becomes that
			// timestamp. -1 leaves it unchanged.
			if (index != -1) {
				message.serviceId = index;
			}
			message.sendStatus = 1;
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", message);
			ct.sendBroadcast(it);
		}
	}

	/**
	 * 发送失败
	 * 
	 * @param localId
	 */
	public void sendFail(String localId) {
		MessageManager.getInstance(ct).sendFail(localId);
		IMMessage msg = getMsgByLocalId(localId);
		if (msg != null) {
			msg.sendStatus = -1;
			if (-1 != msg.fileId) {// 如果是文件则取消上传任务
				IMFileManager.getInstance(ct).cancel(msg.fileId);
			}
			Intent it = new Intent(IMPubConstant.ACTION_UPDATE_MESSAGE_STATE);
			it.putExtra("immessage.key", msg);
			ct.sendBroadcast(it);
		}
	}

	private IMMessage getMsgByLocalId(String localId) {
		// Searches from the end because new and sent messages are appended.
		for (int i = message_pool.size() - 1; i >= 0; i--) {
			IMMessage message = message_pool.get(i);
			if (message.localId.equals(localId)) {
				return message;
			}
		}
		return null;
	}

	private void loadNextPage() {
		if (listNextPage != null) {
			// Prefetches the following page on a background thread. The next pull then shows an
			// already-loaded listNextPage while starting the load after it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// If the oldest loaded message carries a history flag, the next page comes
					// from loadHisFromServer instead of the database.
					if (listNextPage.size() > 0 && listNextPage.get(0).hisFlag > 0) {
						listNextPage = loadHisFromServer(listNextPage);
					} else {
						listNextPage = loadFromDb(listNextPage);
					}
				}
			}).start();
		}
	}

	private List<IMMessage> loadHisFromServer(List<IMMessage> msg_pool) {
		List<IMMessage> list = new ArrayList<IMMessage>();
		return list;
	}

	private List<IMMessage> loadFromDb(List<IMMessage> msg_pool) {
		List<IMMessage> msg_pool2 = new ArrayList<IMMessage>();
		if (msg_pool == null || msg_pool.size() == 0) {
			msg_pool = message_pool;
		}
		long lastId = 0;// 默认查询最新的一页
		if (msg_pool != null && msg_pool.size() > 0) {// 查询key的条件时从小到大排序的，
														// 所以这里应该去最小的key
			lastId = msg_pool.get(0).serviceId;
		}
		if (lastId == 0) {
			lastId = Long.MAX_VALUE;
		}
		try {
			msg_pool2 = MessageManager.getInstance(ct).getMessageListById(mUser.id, lastId, PAGE_SIZE);
		} catch (Exception e) {
			LogUtil.exception(e);
		}
		// After sorting, the first element is the one whose serviceId becomes the key for the
		// following page.
		Collections.sort(msg_pool2);

		// 遍历，检查是否存在历史消息标识。剔除标识消息前的记录，已经从服务端拉取历史消息。
		int pos = -1;
		// Drops everything before the first history marker. For sorted [a, b, H, c], pos is 2, so
		// a and b are removed, leaving [H, c].
		for (int i = 0; i < msg_pool2.size(); i++) {
			IMMessage msg = msg_pool2.get(i);
			if (msg.hisFlag > 0) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			for (int i = 0; i < pos; i++) {
				msg_pool2.remove(0);
			}
		}

		// 遍历，检查处在发送中的消息是否发送成功或失败。如果不成功，则置为发送失败。
		for (IMMessage msg : msg_pool2) {
			// 1 means sent and -1 means failed. Any other status counts as in progress and is
			// checked against the sending queues below.
			if (1 == msg.sendStatus || -1 == msg.sendStatus) {
				// 发送成功或失败，不再处理
			} else {// 检查是否存在于消息发送中心或文件上传中心
				String type = msg.content.optString("type", "IM_txt");
				if("IM_txt".equals(type)){//文本消息
					// A text message no longer held by IMMsgCenter is marked failed and saved, so
					// it shows a retry state after reopening the chat.
					if(!IMMsgCenter.isSending(msg.localId)){//如果没有找到消息，说明此消息发送失败
						msg.sendStatus = -1;
						MessageManager.getInstance(ct).saveIMMessage(msg);
					}
				}else{
					if (-1 != msg.fileId) {// 包含文件
						// 文件消息根据百分比来设置状态
						if (!IMMsgCenter.isSending(msg.localId)
								&& !IMFileManager.getInstance(ct).isTransfering(
										msg.fileId)
								&& (!"IM_file".equals(type) 
								|| 100 == IMFileManager.getInstance(ct).getTransPercentage(
										msg.fileId))) {// 非传输状态
							// A file message is marked failed only when it is neither sending nor
							// transferring. It must also be a non-file type, or a file whose
							// transfer reports 100.
							msg.sendStatus = -1;
							MessageManager.getInstance(ct).saveIMMessage(msg);
						}
					}
				}
				
			}
		}
		Collections.sort(msg_pool2);
		return msg_pool2;
	}

	private void addList(final List<IMMessage> list) {

		long curTime = System.currentTimeMillis();
		// Keeps the pull-to-refresh spinner up for at least 400 ms after the pull. A pull at
		// t=1000 with addList called at t=1150 gives a delay of 250 ms. On the first load
		// lastRefresh is 0, so the delay clamps to 0. Even then the list is only filled inside the
		// posted runnable, after the current call returns.
		long delay = 400 - (curTime - lastRefresh);
		if (delay < 0) {
			delay = 0;
		}
		handlerRefresh.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (list != null && list.size() > 0) {
					Collections.sort(list);
					// 清除已挺历史消息中的多余记录
					int pos = -1;
					for (int i = 0; i < list.size(); i++) {
						IMMessage msg = list.get(i);
						if (msg.hisFlag > 0) {
							pos = i;
							break;
						}
					}
					if (pos >= 0) {
						for (int i = 0; i < pos; i++) {
							list.remove(0);
						}
					}
					message_pool.addAll(list);
					Collections.sort(message_pool);
				}
				adapter.notifyDataSetChanged();
				mListView.stopRefresh();
			}
		}, delay);
	}

	/**
	 * 发送聊天消息到服务端
	 * 
	 * @param msg
	 */
	public void sendToServer(final IMMessage msg, boolean isRepeat) {
		// 调用聊天接口
		IMMsgCenter.sendChatMsg(ct, mUser, msg,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						// sendTime comes back as "yyyy-MM-dd HH:mm:ss"; without it the server time is used.
						Date dt = result.has("sendTime") ? DateUtil.str2Date(result.optString("sendTime")) : new Date(IMMsgCenter.getServerTime());
						//返回的virtualMsgId作为调用本地数据库数据进行修改用，id值相同
						String virtualMsgId = result.optString("virtualMsgId", "");
						sendSecuss(msg.localId, dt.getTime(), dt.getTime(),virtualMsgId);
					}

					@Override
					public void faild(JSONObject result) {
						sendFail(msg.localId);
					}

				});
	}

	public void sendTranspondMessage(final IMMessage msg, Boolean isRepeat,int targetType) {
		// 调用聊天接口
		User user = null;
		if(targetType == 0){
			 user = UserManager.getInstance(ct).getUserById(msg.rids);
		}else{
			Group g = GroupManager.getInstance(ct).getGroup(msg.rids);
			//增加group的type
			user = new User(msg.rids,g!=null?g.name:"unknown",2,"");
		}
		
		IMMsgCenter.sendChatMsg(ct, user, msg,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						Date dt = result.has("sendTime") ? DateUtil.str2Date(result.optString("sendTime")) : new Date(IMMsgCenter.getServerTime());
						//返回的virtualMsgId作为调用本地数据库数据进行修改用，id值相同
						String virtualMsgId = result.optString("virtualMsgId", "");
						sendSecuss(msg.localId, dt.getTime(), dt.getTime(),virtualMsgId);
					}

					@Override
					public void faild(JSONObject result) {
						sendFail(msg.localId);
					}

				});
	}

	/**
	 * 重新发送
	 */
	public void reSend(IMMessage msg) {
		// Removing and re-adding moves the message to the end of the list. serviceId -1 and status
		// 0 mark it as pending again.
		message_pool.remove(msg);
		msg.serviceId = -1;
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;

		// The message goes to the server only if it has no file or its upload reached 100.
		// Otherwise the upload must finish first.
		if (-1 == msg.fileId
				|| 100 == IMFileManager.getInstance(ct).getTransPercentage(
						msg.fileId)) {
			sendToServer(msg, true);
		}
		message_pool.add(msg);
		adapter.notifyDataSetChanged();
		// 保存消息
		MessageManager.getInstance(ct).saveIMMessage(msg);
		mListView.toBottom();
	}
	
	
	public void toBottom() {
		 if(mListView != null){
			 mListView.toBottom();
		 }
	}
	
	private void initListView() {
		mListView = (XListView) findViewById(R.id.single_chat_listview);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				lastRefresh = System.currentTimeMillis();
				if (listNextPage != null) {
					addList(listNextPage);
					loadNextPage();
				}
			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	@Override
	public void sendMessage(String sendType, String sendContent) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", sendType);
			if ("IM_txt".equals(sendType)) {
				json.put("content", sendContent);
			} else if ("IM_img".equals(sendType)) {
				json.put("content", "[图片]");
			} else if ("IM_audio".equals(sendType)) {
				// Splits at the first '#'. "12#/sdcard/a.amr" gives time "12" and the file path
				// "/sdcard/a.amr". Content without '#' makes substring throw.
				String time = sendContent.substring(0, sendContent.indexOf("#"));
				sendContent = sendContent.substring(sendContent.indexOf("#") + 1);
				json.put("content", "[语音]");
				json.put("time", time);
			} else if ("IM_file".equals(sendType)) {
				json.put("content", "[文件]");
			} else if ("IM_share".equals(sendType)) {
				json.put("content", "[分享]");
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
		}

		IMMessage msg = new IMMessage(UUID.randomUUID().toString(),
								MsgSyncCenter.getInstance(ct).getHttpUser(),
								mUser.id, json);
		// Messages other than text and share register an upload item. They are not sent here; only
		// text is sent at once.
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			msg.fileId = IMFileManager.getInstance(ct).addUploadItem(sendContent);
			adapter.handleFile(msg,111);
		}
		msg.time = IMMsgCenter.getServerTime();
		msg.sendStatus = 0;

		if ("IM_txt".equals(sendType)) {
			sendToServer(msg, false);
		}

		if ("IM_share".equals(sendType)) {// 分享标识
		}

		message_pool.add(msg);
		adapter.setHisCount(adapter.getHisCount() + 1);

		adapter.notifyDataSetChanged();// 以上，调用适配器刷新

		// 保存消息
		MessageManager.getInstance(ct).saveIMMessage(msg);

		IMMsgCenter.noticeList(ct, 0, 0, mUser.type, msg);

		// 数据刷新后，listview视图跳转到底部
		 mListView.toBottom();
		
	}

	@Override
	protected void onStop() {
		// Stops any audio playback when the page is no longer visible.
		adapter.stopPlay();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isForeground = false;
		// Pairs with the registration in initReceiver, which runs from onCreate.
		unregisterReceiver(msgReceiver);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(selectPersonCode == requestCode){
			if(Activity.RESULT_OK == resultCode){
				// Only the first selected recipient receives the forwarded copy.
				List<String> result =  intent.getStringArrayListExtra("users");
				IMMessage message = (IMMessage) intent.getParcelableExtra("immessage_entity");
				IMMessage newMessage = new IMMessage(UUID.randomUUID().toString(),
						MsgSyncCenter.getInstance(ct).getHttpUser(),
						result.get(0),message.content); //本地文件存放
				newMessage.time = IMMsgCenter.getServerTime();
				// The forwarded copy is marked sent from the start.
				newMessage.sendStatus = 1;
				newMessage.rids = result.get(0);
				int targetType = intent.getIntExtra("targetType",0);
				transpondMessage(newMessage,message.fileId,targetType);
			}
		}
		
	}
	
	private void transpondMessage(IMMessage message,int fileId,int targetType) {
		String sendType = message.content.optString("type");
		if (!"IM_txt".equals(sendType) && !"IM_share".equals(sendType)) {
			IMFileManager imFileManager = IMFileManager.getInstance(ct);
			// The original file is uploaded again under a new fileId for the copy.
			message.fileId = imFileManager.addUploadItem(imFileManager.getFileBeanById(fileId).path); //本地文件存放
			adapter.handleFile(message,targetType);
		}

		if ("IM_txt".equals(sendType)) {
			sendTranspondMessage(message, false,targetType);
		}

		String id = getIntent().getStringExtra("id");
		// The copy is shown here only when its target is the chat that is open.
		if(!TextUtils.isEmpty(id)&&id.equals(message.targetId)){
			message_pool.add(message);
			adapter.setHisCount(adapter.getHisCount() + 1);
			adapter.notifyDataSetChanged();// 以上，调用适配器刷新
		}
		

		// 保存消息
		MessageManager.getInstance(ct).saveIMMessage(message);

		IMMsgCenter.noticeList(ct, 0, 0, targetType, message);

		// 数据刷新后，listview视图跳转到底部
		mListView.toBottom();
	}
	
	
	public void loadGroupMembers(){
		IMMsgCenter.getGroupMembers(ct, mUser.id,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						JSONArray arr = result.optJSONArray("list");
						List<User> list = new ArrayList<User>();
						for (int i = 0; arr != null && i < arr.length(); i++) {
							JSONObject emp = arr.optJSONObject(i);
							if (emp != null) {
								User user = UserManager.getInstance(ct)
										.getUserById(emp.optString("id", ""));
								user.setName(emp.optString("name", ""));
								user.imgUrl = emp.optString("imageAddress", "");
								UserManager.getInstance(ct).saveUser(user);
								list.add(user);
							}
						}
						count = list.size();
						// The title shows the group name with the member count, for example
						// "Team(5)".
						bar.setTitle(mUser.getName() + "(" + count + ")");
					}

					@Override
					public void faild(JSONObject result) {
					}

				});

	}
	
	
	public void updataUnReadCount(List<String> list_localid,String groupid){
		IMMsgCenter.updateReadFlag(ct, list_localid,groupid,
				new MsgSyncCenter.RequstListener() {
					@Override
					public void success(JSONObject result) {
						Log.e("unread_messages","消息标记为已读成功");
					}

					@Override
					public void faild(JSONObject result) {
						Log.e("unread_messages","消息标记为已读失败");
					}

				});
	}
}

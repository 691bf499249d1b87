/*
 * Keeps the local message history table im_msg_his for the current HTTP user behind one shared
 * instance. saveIMMessage only queues messages in mapInsert, keyed by local id plus user. A timer
 * thread, and every other method, calls flush, which under the same lock replaces any matching
 * stored row with each queued message. Server ids come from the static maxServerId counter, which
 * is seeded from the table's largest server_id when the instance is first built. The remaining
 * methods page, look up, mark, update and delete rows, most of them limited to the current user.
 */
package com.selvono.im.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selvono.im.db.DBManager;
import com.selvono.im.db.SQLiteTemplate;
import com.selvono.im.db.SQLiteTemplate.RowMapper;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.util.IMPubConstant;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明: 消息管理器
 *
 */
public class MessageManager {

	/** 实例 */
	private static MessageManager messageManager = null;

	/** 获取数据库管理器实例 */
	private static DBManager manager = null;

	/** 外部上下文引用 */
	private Context mContext;

	/**
	 * 构造函数
	 */
	private MessageManager(Context context) {
		mContext = context;
		// manager is static and shared; getInstance uses it right after this constructor returns,
		// to seed maxServerId.
		manager = DBManager.getInstance(mContext);
		// startTimer also creates mapInsert, so it must run here, before any method locks or reads
		// that map.
		startTimer();
	}

	/**
	 * 获取实例
	 * 
	 * @return 新的实例，或者当前实例
	 */
	public static MessageManager getInstance(Context context) {

		// Only the first call builds the instance and seeds maxServerId, and the context passed
		// then serves every later method. Later calls return the same object whatever context they
		// pass.
		if (messageManager == null) {
			messageManager = new MessageManager(context);
			
			// The seed is the largest server_id over the whole table, for all users, so new local
			// ids start above every stored id.
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
			int num = st.queryForObject(new RowMapper<Integer>() {

				@Override
				public Integer mapRow(Cursor cursor, int index) {

					return cursor.getInt(cursor.getColumnIndex("rowCount"));
				}
			}, "SELECT MAX(server_id) AS [rowCount] FROM [im_msg_his]", null);
			
			// After this seeding, saveIMMessage and uniqueServerId only raise the counter, by ++
			// or Math.max, and never lower it.
			maxServerId = num;
			
		}
		return messageManager;
	}

	/**
	 * Largest server id handed out or seen so far, shared by every caller; it stays -1 until
	 * getInstance seeds it. After seeding it changes only through saveIMMessage and sendSecuss,
	 * both inside the mapInsert lock.
	 */
	private static long maxServerId = -1;

	/**
	 * 写后台入库定时器
	 */
	private void startTimer() {
		// The map exists before the timer is scheduled, so the first flush, 20 ms later, finds it.
		mapInsert = new HashMap<String, IMMessage>();
		// Pending messages are written 20 ms after start and then once a second; every method
		// here that reads, changes or deletes rows writes them first (flush), so it finds them.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				flush();
			}

		}, 20, 1000);
	}

	/**
	 * 写入等待入库的消息
	 */
	private void flush() {
		// 从队列中获取消息
		List<IMMessage> tmp = new ArrayList<IMMessage>();

		// The rows are written under the lock too, so a read that flushes first waits for a
		// write under way and then finds every row.
		synchronized (mapInsert) {
			// Most flush calls come from readers, so an empty queue returns here without touching
			// the database.
			if (mapInsert.isEmpty()) {
				return;// 不执行
			}
			// Copying and then clearing empties the queue in one step under the lock. A
			// saveIMMessage call made meanwhile waits until the writes below finish, and its
			// message goes to the next flush.
			tmp.addAll(mapInsert.values());
			mapInsert.clear();

			// 写入数据库
			SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
			// Each message replaces a stored row rather than adding a copy. The first delete drops
			// rows with the same user, direction and local id before the insert.
			for (IMMessage msg : tmp) {

				// 删除重复项
				st.deleteByCondition(
						"im_msg_his",
						"[cur_user]=? AND [local_id]=? AND [send_flag]=?",
						new String[] { msg.curUser, msg.localId,
								msg.sendFlag ? "1" : "0" });

				// The second delete drops rows with the same user, direction, conversation and
				// server id, so a row stored under a different local id for that server id is
				// removed too.
				st.deleteByCondition(
						"im_msg_his",
						"[cur_user]=? AND [server_id]=? AND [send_flag]=? AND [tagert_id]=?",
						new String[] { msg.curUser, String.valueOf(msg.serviceId),
								msg.sendFlag ? "1" : "0", msg.targetId });
				// 准备数据
				ContentValues contentValues = new ContentValues();
				// Columns mirror the IMMessage fields; content is stored as JSON text, which the
				// readers turn back into a JSONObject.
				contentValues.put("cur_user", msg.curUser);
				contentValues.put("server_id", msg.serviceId);
				contentValues.put("local_id", msg.localId);
				contentValues.put("tagert_id", msg.targetId);
				contentValues.put("send_flag", (msg.sendFlag ? 1 : 0));
				contentValues.put("sender_id", msg.senderId);
				contentValues.put("time", msg.time);
				contentValues.put("content", msg.content.toString());
				contentValues.put("send_status", msg.sendStatus);
				contentValues.put("his_flag", msg.hisFlag);
				contentValues.put("file_id", msg.fileId);
				contentValues.put("readFlag",msg.readFlag);
				// 参数
				String type = msg.content.optString("type", "IM_txt");
				if (!"IM_txt".equals(type)) {
					contentValues.put("time", msg.time);
				}
				// txt_content holds the content object's own content text, or an empty string when
				// that key is absent. It is the column matchDatas searches with LIKE.
				contentValues.put("txt_content", msg.content.optString(
						"content", ""));

				// 写数据库
				st.insert("im_msg_his",
						contentValues);
			}
		}
	}

	/** 待插入的消息 */
	private HashMap<String, IMMessage> mapInsert;

	/**
	 * 写消息到本地
	 * 
	 * @param msg
	 *            消息
	 */
	public void saveIMMessage(IMMessage msg) {

		// 添加到等待入库消息队列
		synchronized (mapInsert) {
			// curUser is overwritten with the current HTTP user as a string, so the queue key and
			// the cur_user column match what the other methods build from getHttpUser().
			msg.curUser = "" + MsgSyncCenter.getInstance(mContext).getHttpUser();
			
			// A serviceId of -1 marks a message with no server id yet, so it gets the next local
			// id above every id seen so far. A larger incoming id raises the counter so later
			// local ids stay above it; one in the same second as the largest gets the next id.
			if (-1 == msg.serviceId) {
				msg.serviceId = ++maxServerId;
			}else{
				msg.serviceId = uniqueServerId(msg.serviceId);
			}
			// The key is local id followed by user, e.g. local id m1 and user 42 give m142. A
			// second save with the same key before a flush replaces the first, so only the last
			// one is written.
			mapInsert.put(msg.localId+msg.curUser, msg);
		}
	}

	/**
	 * 获取消息
	 * 
	 * @param targetId
	 *            目标ID
	 * @param lastId
	 *            最后一条消息的服务端ID
	 * @param pageSize
	 *            一次获取的数目
	 */
	public List<IMMessage> getMessageListById(final String targetId,
			long lastId, int pageSize) {

		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		// Pages backwards through one conversation: rows with server_id below lastId, newest
		// first, at most pageSize. E.g. with ids 5003 to 5012 stored, lastId 5010 and pageSize 3
		// return 5009, 5008 and 5007, and passing 5007 as the next lastId gives the following
		// page.
		List<IMMessage> list = st
				.queryForList(
						new RowMapper<IMMessage>() {
							@Override
							public IMMessage mapRow(Cursor cursor, int index) {

								String localId = cursor.getString(cursor
										.getColumnIndex("local_id"));
								long serviceId = cursor.getLong(cursor
										.getColumnIndex("server_id"));
								String targetId = cursor.getString(cursor
										.getColumnIndex("tagert_id"));
								boolean sendFlag = cursor.getInt(cursor
										.getColumnIndex("send_flag")) > 0;
								String senderId = cursor.getString(cursor
										.getColumnIndex("sender_id"));
								long time = cursor.getLong(cursor
										.getColumnIndex("time"));
								// Content that fails to parse is logged, and the message keeps an
								// empty JSON object instead of dropping the row.
								JSONObject content = new JSONObject();
								try {
									content = new JSONObject(cursor
											.getString(cursor
													.getColumnIndex("content")));
								} catch (JSONException e) {
									LogUtil.exception(e);
								}
								int sendStatus = cursor.getInt(cursor
										.getColumnIndex("send_status"));
								IMMessage msg = new IMMessage(localId,
										serviceId, targetId, sendFlag,
										senderId, time, content, sendStatus);
								msg.hisFlag = cursor.getInt(cursor
										.getColumnIndex("his_flag"));
								msg.fileId = cursor.getInt(cursor
										.getColumnIndex("file_id"));
								//是否被过已读
								msg.readFlag = cursor.getInt(cursor.getColumnIndex("readFlag"));
								//未读消息数
								msg.unReadNumber = cursor.getInt(cursor.getColumnIndex("unReadCount"));
								// The count-update broadcast is sent once per mapped row, so a
								// page of 20 sends 20 broadcasts and an empty result sends none.
								mContext.sendBroadcast(new Intent(
										IMPubConstant.ACTION_UPDATE_MSG_COUNT));
								return msg;
							}

						},
						"SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount] "
								+ "FROM "
								+ "[im_msg_his] "
								+ "WHERE "
								+ "[cur_user]=? "
								+ "AND "
								+ "[tagert_id]=? "
								+ "AND "
								+ "[server_id]<? "
								+ "ORDER BY "
								+ "[server_id] DESC "
								+ "LIMIT 0 , ? ",
						new String[] {
							"" + MsgSyncCenter.getInstance(mContext).getHttpUser()
									, targetId, "" + lastId, "" + pageSize });

		return list;
	}

		/**
	 * 获取未读消息
	 * 
	 * @param targetId
	 *            目标ID
	 * @param lastId
	 *            最后一条消息的服务端ID
	 * @return 查询的结果集
	 */
	public List<IMMessage> getUnReadMessageListById(final String targetId,
			long lastId) {

		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		// Returns received messages (send_flag 0) of the conversation whose readFlag is not 1 and
		// whose server_id is below lastId. There is no ORDER BY or LIMIT, so the whole set comes
		// back in the order SQLite yields it.
		List<IMMessage> list = st
				.queryForList(
						new RowMapper<IMMessage>() {
							@Override
							public IMMessage mapRow(Cursor cursor, int index) {

								String localId = cursor.getString(cursor
										.getColumnIndex("local_id"));
								long serviceId = cursor.getLong(cursor
										.getColumnIndex("server_id"));
								String targetId = cursor.getString(cursor
										.getColumnIndex("tagert_id"));
								boolean sendFlag = cursor.getInt(cursor
										.getColumnIndex("send_flag")) > 0;
								String senderId = cursor.getString(cursor
										.getColumnIndex("sender_id"));
								long time = cursor.getLong(cursor
										.getColumnIndex("time"));
								JSONObject content = new JSONObject();
								try {
									content = new JSONObject(cursor
											.getString(cursor
													.getColumnIndex("content")));
								} catch (JSONException e) {
									LogUtil.exception(e);
								}
								int sendStatus = cursor.getInt(cursor
										.getColumnIndex("send_status"));
								IMMessage msg = new IMMessage(localId,
										serviceId, targetId, sendFlag,
										senderId, time, content, sendStatus);
								msg.hisFlag = cursor.getInt(cursor
										.getColumnIndex("his_flag"));
								msg.fileId = cursor.getInt(cursor
										.getColumnIndex("file_id"));
								//是否被过已读
								msg.readFlag = cursor.getInt(cursor.getColumnIndex("readFlag"));
								//未读消息数
								msg.unReadNumber = cursor.getInt(cursor.getColumnIndex("unReadCount"));
								// As in the paged reader, one broadcast is sent per unread row
								// returned.
								mContext.sendBroadcast(new Intent(
										IMPubConstant.ACTION_UPDATE_MSG_COUNT));
								return msg;
							}

						},
						"SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag], [unReadCount] "
								+ "FROM "
								+ "[im_msg_his] "
								+ "WHERE "
								+ "[cur_user]=? "
								+ "AND "
								+ "[tagert_id]=? "
								+ "AND "
								+ "[server_id]<? AND [readFlag] != 1 AND [send_flag] = 0",
						new String[] {
							"" + MsgSyncCenter.getInstance(mContext).getHttpUser()
									, targetId, "" + lastId});

		return list;
	}

	/**
	 * 更新发送成功,更新serivice_Id;
	 * @param localId
	 * @param serverTime
	 * @param serverId
	 */
	public long sendSecuss(String localId, long serverTime, long serverId) {

		flush();
		synchronized (mapInsert) {
			// The id first passes through uniqueServerId, so the stored and returned value may be
			// one above the counter rather than serverId itself. E.g. with maxServerId 5002,
			// serverId 5000 becomes 5003.
			serverId = uniqueServerId(serverId);
			// Because flush ran just before, this lookup finds a message only if it was saved
			// between that flush and this lock. Otherwise the stored sent row is updated in place.
			IMMessage message = mapInsert.get(localId+MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message == null) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
				ContentValues values = new ContentValues();
				values.put("send_status", 1);
				values.put("server_id", serverId);
				values.put("time", serverTime);
				st.update("im_msg_his", values,
						"[cur_user]=? AND [local_id]=? AND [send_flag]=1",
						new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(),
								"" + localId });
			} else {
				message.sendStatus = 1;
				message.serviceId = serverId;
				message.time = serverTime;
			}
		}
		// Callers get the id actually stored, which can differ from the one they passed.
		return serverId;
	}

	/**
	 * 发送时间只精确到秒：同一秒内的消息 server_id 依次加 1，保持唯一（按 server_id 去重、分页、删除）
	 */
	private static long uniqueServerId(long serverId) {
		// Callers must hold the mapInsert lock, since this reads and writes the shared counter. An
		// id at or below the maximum and in the same block of 1000 gets the next id: with
		// maxServerId 5002, serverId 5000 returns 5003 and the maximum becomes 5003.
		if (serverId <= maxServerId && serverId / 1000 == maxServerId / 1000) {
			return ++maxServerId;
		}
		// Otherwise the id is kept. E.g. with maximum 5002, an id of 7000 raises the maximum to
		// 7000, while 3000, in an older block, is returned unchanged and leaves the maximum at
		// 5002.
		maxServerId = Math.max(maxServerId, serverId);
		return serverId;
	}

	/**
	 * 更新发送失败
	 * @param localId
	 */
	public void sendFail(String localId) {

		// Touches only rows sent by this user (send_flag 1).
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		ContentValues values = new ContentValues();
		values.put("send_status", -1);
		st.update("im_msg_his", values, "[cur_user]=? AND [local_id]=? AND [send_flag]=1",
				new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+localId });

	}
	/**
	 * 更新消息是否已读
	 */
	public void isRead(String localId){
		// Sets readFlag on the user's rows with this local id in either direction; unRead below
		// limits itself to received rows.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		ContentValues values = new ContentValues();
		values.put("readFlag",1);
		st.update("im_msg_his", values, "[cur_user]=? AND [local_id]=? ",
				new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+localId });
	}
	/**
	 * 更新消息列表中的未读消息数
	 */
	public void unReadCount(int count,String localId){
		// Stores the count on the user's rows with this local id; both the paged and the unread
		// readers copy it into unReadNumber.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		ContentValues values = new ContentValues();
		values.put("unReadCount",count);
		st.update("im_msg_his", values, "[cur_user]=? AND [local_id]=? ",
				new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+localId });
	}
	/**
	 * 更换状态是否已读
	 */
	public void unRead(String localId){
		// Only received rows (send_flag 0) go back to unread, which makes them match the unread
		// query again.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		ContentValues values = new ContentValues();
		values.put("readFlag",0);
		st.update("im_msg_his", values, "[cur_user]=? AND [local_id]=? AND [send_flag]=0",
				new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+localId });
	}
	/**
	 * 更新收到消息的 his_flag
	 * @param serverId
	 * @param hisFlag
	 */
	public void updateHisFlag(long serverId, int hisFlag) {

		// Matches by server id, not local id, and only on the current user's received rows.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		ContentValues values = new ContentValues();
		values.put("his_flag", hisFlag);
		st.update("im_msg_his", values, "[cur_user]=? AND [server_id]=? AND [send_flag]=0",
				new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+ serverId });

	}

	/**
	 * 是否存在该主键消息
	 * 
	 * @param localId
	 *            消息主键
	 */
	public boolean exist(String localId) {

		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		// The query returns the largest matching server_id, not a row count. The test is whether
		// it is above zero, so a matching row whose server_id is 0 or negative also reads as
		// absent.
		int count = st.queryForObject(new RowMapper<Integer>() {

			@Override
			public Integer mapRow(Cursor cursor, int index) {

				return cursor.getInt(cursor.getColumnIndex("rowCount"));
			}
		}, "SELECT MAX(server_id) AS [rowCount] FROM [im_msg_his] WHERE [cur_user]=? AND [local_id]=?", new String[] {
				""+MsgSyncCenter.getInstance(mContext).getHttpUser(), localId });
		return count > 0;
	}
	
	/**
	 * Removes the current user's whole conversation with targetId, sent and received messages
	 * alike.
	 */
	public void delMessageById(String targetId){
		
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		st.deleteByCondition("im_msg_his",
				"[cur_user]=? AND [tagert_id]=?",new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), ""+targetId });
	}
	
	/**
	 * This delete has no cur_user condition, so rows of every user with this server_id are
	 * removed; the id arrives as a string and is bound as given.
	 */
	public void delMessageByserverId(String serverId){
		
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		st.deleteByCondition("im_msg_his",
				"[server_id]=?",new String[]{ serverId});
	}

	public List<JSONObject> matchDatas(String key){

		
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		// Counts, per conversation, the user's messages whose txt_content contains key, giving one
		// {type, count, id} object per conversation. key is wrapped as %key%, so any % or _ inside
		// it acts as a LIKE wildcard.
		List<JSONObject> ios = st.queryForList(new RowMapper<JSONObject>() {

			@Override
			public JSONObject mapRow(Cursor cursor, int index) {

				// With GROUP BY, content comes from one of the matched rows of the conversation,
				// and its mk field picks the type. If that content fails to parse, the object
				// stays empty, with no count or id.
				JSONObject json = new JSONObject();
				try {
					int count = cursor.getInt(cursor.getColumnIndex("count"));
					String tergatId = cursor.getString(cursor.getColumnIndex("tagert_id"));
					String content = cursor.getString(cursor.getColumnIndex("content"));
					JSONObject obj = new JSONObject(content);
					String type =  obj.optString("mk", "chat");
					
					// Chat types as ChatActivity takes them: "fixGroup" 1, "group" 2, else 0.
					if("group".equalsIgnoreCase(type)){
						json.put("type", 2);
					}else if("fixGroup".equalsIgnoreCase(type)){
						json.put("type", 1);
					}else{
						json.put("type", 0);
					}
					json.put("count", count);
					json.put("id", tergatId);
				} catch (JSONException e) {
					LogUtil.exception(e);
				}
				return json;
			}
		}, "SELECT COUNT(*) AS [count], [content], [tagert_id] FROM [im_msg_his] WHERE [cur_user]=? AND [txt_content] LIKE ? GROUP BY [tagert_id] ",
		new String[] {""+MsgSyncCenter.getInstance(mContext).getHttpUser(), "%"+key+"%"});
		return ios;
		
	}
	
	/**
	 * 更新消息主键
	 * 
	 * @param localId
	 * @param virtualMsgId
	 */
	public void updateLocalId(String localId, String virtualMsgId) {

		flush();
		synchronized (mapInsert) {
			// A message still queued is edited in the map, so flush writes the new local id.
			// Otherwise the stored row is changed.
			IMMessage message = mapInsert.get(localId+MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message == null) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
				ContentValues values = new ContentValues();
				values.put("local_id", virtualMsgId);
				// The database update matches local_id alone, across every user and direction,
				// while the queue lookup above uses the current user.
				st.update("im_msg_his", values, "[local_id]=?", new String[] { localId });
			} else {
				message.localId = virtualMsgId;
			}
		}
	}

	/**
	 * 更新内容
	 * 
	 * @param localId
	 * @param msgContent
	 */
	public void updateMessageContent(String localId, JSONObject msgContent) {

		flush();
		synchronized (mapInsert) {
			IMMessage message = mapInsert.get(localId+MsgSyncCenter.getInstance(mContext).getHttpUser());
			if (message == null) {
				SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
				ContentValues values = new ContentValues();
				values.put("content", msgContent.toString());
				// As in updateLocalId, the row match is on local_id only, for any user.
				st.update("im_msg_his", values, "[local_id]=?", new String[] { localId });
			} else {
				message.content = msgContent;
			}
		}
	}

	/**
	 * 根据本地Id获取消息
	 * 
	 * @param msgLocalId
	 */
	public IMMessage getMessageByLocalId(final String msgLocalId) {

		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);

		// There is no cur_user condition or ordering here, so rows of any user with this local id
		// match the query.
		IMMessage msg = st
				.queryForObject(
						new RowMapper<IMMessage>() {
							@Override
							public IMMessage mapRow(Cursor cursor, int index) {

								// local_id is not selected, so the message takes the argument as
								// its local id. unReadNumber is not read and keeps the IMMessage
								// default.
								String localId = msgLocalId;
								long serviceId = cursor.getLong(cursor
										.getColumnIndex("server_id"));
								String targetId = cursor.getString(cursor
										.getColumnIndex("tagert_id"));
								boolean sendFlag = cursor.getInt(cursor
										.getColumnIndex("send_flag")) > 0;
								String senderId = cursor.getString(cursor
										.getColumnIndex("sender_id"));
								long time = cursor.getLong(cursor
										.getColumnIndex("time"));
								JSONObject content = new JSONObject();
								try {
									content = new JSONObject(cursor
											.getString(cursor
													.getColumnIndex("content")));
								} catch (JSONException e) {
									LogUtil.exception(e);
								}
								int sendStatus = cursor.getInt(cursor
										.getColumnIndex("send_status"));
								IMMessage msg = new IMMessage(localId,
										serviceId, targetId, sendFlag,
										senderId, time, content, sendStatus);
								msg.hisFlag = cursor.getInt(cursor
										.getColumnIndex("his_flag"));

								msg.fileId = cursor.getInt(cursor
										.getColumnIndex("file_id"));

								msg.readFlag = cursor.getInt(cursor.getColumnIndex("readFlag"));
								return msg;
							}

						},
						"SELECT [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id], [readFlag]"
								+ " FROM [im_msg_his] WHERE [local_id]=?",
						new String[] { msgLocalId });

		return msg;
	}
	
	/**
	 * 删除单聊中的一条消息
	 * @param msg
	 */
	
	public void delSingleChatMessage(IMMessage msg){
		// Matches on time and server_id within the conversation, so only that message is
		// removed.
		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		st.deleteByCondition("im_msg_his",
				"[cur_user]=? AND [tagert_id]=? AND time=? AND [server_id]=?",new String[]{""+MsgSyncCenter.getInstance(mContext).getHttpUser(),msg.targetId,""+msg.time,""+msg.serviceId});
	}
	
	
	/**
	 * 获取消息
	 * 
	 * @param targetId
	 *            目标ID
	 */
	public List<IMMessage> getMessageListById(final String targetId) {

		flush();
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager,false);
		// Returns the user's whole conversation without ORDER BY, so rows arrive in the order
		// SQLite yields them.
		List<IMMessage> list = st
				.queryForList(
						new RowMapper<IMMessage>() {
							@Override
							public IMMessage mapRow(Cursor cursor, int index) {

								String localId = cursor.getString(cursor
										.getColumnIndex("local_id"));
								long serviceId = cursor.getLong(cursor
										.getColumnIndex("server_id"));
								String targetId = cursor.getString(cursor
										.getColumnIndex("tagert_id"));
								boolean sendFlag = cursor.getInt(cursor
										.getColumnIndex("send_flag")) > 0;
								String senderId = cursor.getString(cursor
										.getColumnIndex("sender_id"));
								long time = cursor.getLong(cursor
										.getColumnIndex("time"));
								JSONObject content = new JSONObject();
								try {
									content = new JSONObject(cursor
											.getString(cursor
													.getColumnIndex("content")));
								} catch (JSONException e) {
									LogUtil.exception(e);
								}
								int sendStatus = cursor.getInt(cursor
										.getColumnIndex("send_status"));
								IMMessage msg = new IMMessage(localId,
										serviceId, targetId, sendFlag,
										senderId, time, content, sendStatus);
								msg.hisFlag = cursor.getInt(cursor
										.getColumnIndex("his_flag"));
								msg.fileId = cursor.getInt(cursor
										.getColumnIndex("file_id"));
								// Unlike the paged overload, readFlag and unReadCount are not read
								// and no broadcast is sent.
								return msg;
							}

						},
						"SELECT [local_id], [server_id], [tagert_id], [send_flag], [sender_id], [time], [content], [send_status], [his_flag], [file_id] "
								+ "FROM "
								+ "[im_msg_his] "
								+ "WHERE "
								+ "[cur_user]=? "
								+ "AND "
								+ "[tagert_id]=?",
						new String[] { ""+MsgSyncCenter.getInstance(mContext).getHttpUser(), targetId });

		return list;
	}

}

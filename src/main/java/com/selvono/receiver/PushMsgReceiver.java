/*
 * Receives a broadcast that names a source package and a message type and, only when that package
 * is this app's own, asks the message sync center to fetch pending messages of that type. Each
 * fetched batch is processed on the app's shared executor. Each item is filtered, then routed by
 * its msgContent type to one of several places: withdraw or read-receipt handlers, avatar cache
 * clearing, the IM message center, or the push logic in mxmPush. Remaining business pushes are
 * also posted to mHandler, which parses them into an IMMessage and shows a chat notification when
 * the screen is locked and do-not-disturb is off. mContext is reset on every broadcast and is read
 * later by the handler and the background work.
 */
package com.selvono.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.app.other.AlertDialogActivity;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.network.utils.FilePathUtils;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.ListImageCache;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panda.safe.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMsgReceiver extends BroadcastReceiver{

	public static final String TAG = "PushMsg";

	protected Context mContext;

	/**
	 * Set to the latest item routed to the ERP/OA branch; it is written from the executor thread.
	 */
	private JSONObject jsonItem_mxm;

	/**
	 * Created with the no-argument constructor, so handleMessage runs on the looper of the thread
	 * that constructs this receiver. What 1 is the item posted by the ERP/OA branch.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				audio.getRingerMode();
					KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
					// The chat notification is raised only while the keyguard restricts input;
					// with the screen unlocked this message is dropped here.
					if (km.inKeyguardRestrictedInputMode()) {//屏幕锁屏，弹出通知
						// parse can return null, for a repeated message already stored or for an
						// item without msgContent.
						IMMessage msg_mxm = parse(mContext, (JSONObject) msg.obj);
						// getDNDFalg reads the user's do-not-disturb preference; when it is true
						// no notification is shown.
						if(!getDNDFalg(mContext))
							Util.notifyChatMsg(mContext, msg_mxm);
					}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onReceive(final Context ct, Intent intent) {
		// Overwritten on each broadcast; the handler and the runnable below read this field later,
		// not the ct parameter.
		mContext = ct;
		//0.获取源包名
		String packageName = intent.getStringExtra("package");
		String type = intent.getStringExtra("type");
		//包名不为空且为原包名
		if(!"".equals(packageName) && ct.getPackageName().equals(packageName)){
			MsgSyncCenter.getInstance(ct).startGetMsg(type, new MsgSyncCenter.GetMsgCallback() {
				
				@Override
				public void newMsg(final JSONArray msgs) {
					// The batch is walked off the callback thread, on AppContext's executor,
					// because the branches below touch the database, caches and files.
					Runnable syncRunnable = new Runnable() {
						@Override
						public void run() {  
                            for(int i=0; i<msgs.length(); i++){
                            	JSONObject jsonItem = msgs.optJSONObject(i);
                            	Log.e("count",""+jsonItem);
                            	// Array entries that are not JSON objects come back as null from
                            	// optJSONObject and are skipped.
                            	if(jsonItem==null)
                            		continue;
                            	LogUtil.d(TAG, jsonItem.toString());
                            	JSONObject msgContent = jsonItem.optJSONObject("msgContent");
    							//appstore 如果存在plist文件，则跳过
    							if (!"".equals(msgContent.optString("appkey")) 
    									&& !"YOUR_APP_KEY".equals(msgContent.optString("appkey"))) {
    								// Items whose appkey is set but is neither empty nor the
    								// placeholder literal above are skipped; items with no appkey
    								// continue.
    								continue;
    							}
    							// UPGRADE pushes whose newUrl points at a .plist file are skipped.
    							if ("UPGRADE".equals( msgContent.optString( "type" ) ) && msgContent.optString( "newUrl" ).contains( ".plist" ) ) {
    								continue;
    							}
								// Defaults to "" so the equals and startsWith checks below never
								// see null; an empty type matches nothing and falls to the final
								// ERP/OA branch.
								String type = msgContent.optString("type","");
								String userId = msgContent.optString("userId","");

								//撤回消息
								if ("MESSAGE_WITHDRAWAL_SINGLE_CHAT".equals(type)) {
									IMMsgCenter.handleSingleWithdraw(ct,jsonItem);
								} else if ("MESSAGE_WITHDRAWAL_GROUP_CHAT".equals(type)) {
									IMMsgCenter.handleGroupWithdraw(ct,jsonItem);
								} else if ("MESSAGE_READ_SINGLE_CHAT".equals(type)) {
									//未读回执
									IMMsgCenter.updataSingleUnReadCount(ct,jsonItem);
								} else if ("MESSAGE_READ_GROUP_CHAT".equals(type)) {
									IMMsgCenter.updataGroupUnReadCount(ct,jsonItem);
								} else if (type.equals("VCARD_IMAGE_UPDATED")) {
									//如果是VCARD_IMAGE_UPDATED，那么删除这条人员的头像图片或者图片缓存
									String sdPath = Environment.getExternalStorageDirectory().getPath();
									// Example: userId "u1" gives <external
									// storage>/Android/data/<package>/cache/file/u1.jpg, checked
									// below along with a .png twin.
									String imgPath = sdPath + "/Android/data/" + mContext.getPackageName() + "/cache/file/";
									// The avatar URL is removed from ImageLoader's memory and disk
									// caches so the next load fetches the updated photo.
									String imagUrl = IMMsgCenter.empImgAddrPath
											+ "/uf/employee/photo/" + userId
											+ ".jpg";
									MemoryCacheUtils.removeFromCache(imagUrl, ImageLoader.getInstance().getMemoryCache());
									DiskCacheUtils.removeFromCache(imagUrl, ImageLoader.getInstance().getDiskCache());
									// Every file deletion below needs a bare file name; a userId
									// with '/' or '\' deletes no files, though the caches are
									// still cleared.
									boolean plainName = isPlainFileName(userId);
									File file = new File(FilePathUtils
											.getDefaultFilePath(ct), userId + ".jpg");
									if(plainName && file.exists()){
										file.delete();
									}
									// The in-memory list cache is cleared for this user whatever
									// plainName is.
									ListImageCache.getCache().remove(userId);
									if(plainName && fileIsExists(imgPath + userId + ".jpg")){
										File imgFile = new File(imgPath + userId + ".jpg");
										imgFile.delete();
										ImageUtil.remove(ct, imgPath + userId + ".jpg", ImageUtil.IMAGE_TYPE.ME_HEAD);
									}
									if(plainName && fileIsExists(imgPath + userId + ".png")){
										File imgFile = new File(imgPath + userId + ".png");
										imgFile.delete();
										ImageUtil.remove(ct, imgPath + userId + ".png", ImageUtil.IMAGE_TYPE.ME_HEAD);
									}
								} else if (type.startsWith("IM_") || type.startsWith("FRIEND_") || type.startsWith("GROUP_") || type.startsWith("FIXGROUP_")) {{
									//IM类消息推送
									IMMsgCenter.handleMsg(ct, jsonItem);
								}} else if ("dwline".equals(type)
										|| "clearClient".equals(type)
										|| "clearDevice".equals(type)) {
									//异地登录踢下线
									mxmPush(mContext, msgContent,i);
								}else{
									//ERP、OA类消息推送
									mxmPush(mContext, msgContent,i);
									// The item is both handled by mxmPush and handed, through a
									// short-lived thread, to mHandler for the locked-screen chat
									// notification.
									jsonItem_mxm = jsonItem;
									final JSONObject itemForNotify = jsonItem;
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
				                            Message message = mHandler.obtainMessage();
				                            message.what = 1;
				                            message.obj = itemForNotify;
				                            mHandler.sendMessage(message);
										}
									});
									thread.start();		
								}
                            }
						}
					};
					// The whole batch runs as one task, so items are handled in array order and
					// the index i given to mxmPush is their position in the batch.
					AppContext.getInstance().executorService.execute(syncRunnable);
				}

				@Override
				public void err(JSONObject msg) {
					
				}
			});
		}
	}	


	/**
	 * Decides how a non-IM push is shown. URL pushes always become a notification. Other pushes
	 * depend on whether the app is in the background, the mqtt_logout flag and the lock state.
	 * index limits the message-center prompt to the first item of a batch (index 0).
	 */
	public static void mxmPush(Context mContext, JSONObject json, int index) {
		String notificationUri = json.optString("type", "");
		String notificationMessage = json.optString("message", "");
		String notificationTitle = json.optString("title", "");
		String value = json.optString("url", "");
		Log.e("lx", "notificationUri:" +notificationUri+" notificationMessage: "+notificationMessage+" notificationTitle:"+notificationTitle+" value:"+value);
		Boolean isMqttLogout = json.optBoolean("mqtt_logout", false);
		boolean isLogout = json.optBoolean("isLogout", false);

		// clearClient closes the database and deletes caches before any alert or logout below
		// runs.
		if("clearClient".equals(notificationUri)){
			DbOpenHelper.getInstance(mContext).closeDB();
			com.selvono.utils.FilePathUtils.deleteAllCacel();
		}

		if("URL".equals(notificationUri)){
			// Picks the id given to Util.notify by url value: "qsnrList" 251, "db_oa" 252,
			// "db_erp" 253, "oa_news" 254, anything else 250.
			int nId = 250;
			if("qsnrList".equals(value)){
				nId = 251;
			}else if("db_oa".equals(value)){
				nId = 252;
			}else if("db_erp".equals(value)){
				nId = 253;
			}else if("oa_news".equals(value)){
				nId = 254;
			}

			Intent i = new Intent(mContext, AlertDialogActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("uri", notificationUri);
			i.putExtra("title", notificationTitle);
			i.putExtra("message", notificationMessage);
			i.putExtra("value", value);
			i.putExtra("mqtt_logout", isMqttLogout);
			i.putExtra("isLogout", isLogout);
			Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_launcher), notificationTitle, notificationMessage, i,nId);
		}else {
			// true means this app's process was found and is not at foreground importance.
			boolean bool = isBackground(mContext);
			Log.e("lx", "==============bool:"+bool);
			if (bool) {
				// A forced MQTT logout in the background is only notified; tapping it opens
				// AlertDialogActivity with the same extras.
				if (isMqttLogout) {
					Intent intentAlert = new Intent(mContext, AlertDialogActivity.class);
					intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentAlert.putExtra("uri", notificationUri);
					intentAlert.putExtra("title", notificationTitle);
					intentAlert.putExtra("message", notificationMessage);
					intentAlert.putExtra("value", value);
					intentAlert.putExtra("mqtt_logout", isMqttLogout);
					intentAlert.putExtra("isLogout", isLogout);
					Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.ic_launcher), notificationTitle, notificationMessage, intentAlert);
				} else {
					AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					audio.getRingerMode();
						KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);

						if (km.inKeyguardRestrictedInputMode()) {//屏幕锁屏，弹出通知
							// Only the first item of a batch opens the message center, so a batch
							// of five pushes opens it once.
							if (index < 1) {
								goMsgCenter(mContext, notificationUri, notificationTitle, notificationMessage, value);
							}
							// Remote-login kick and clear pushes end the session after the message
							// center is opened.
							if ("dwline".equals(notificationUri) || "clearClient".equals(notificationUri) || "clearDevice".equals(notificationUri)) {
								logOut(mContext);
							}
					} else {//屏幕点亮，解了锁，弹出通知
						Intent i = new Intent(mContext, AlertDialogActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("uri", notificationUri);
						i.putExtra("title", notificationTitle);
						i.putExtra("message", notificationMessage);
						i.putExtra("value", value);
						i.putExtra("mqtt_logout", isMqttLogout);
						i.putExtra("isLogout", isLogout);
						// When the type is dwline, clearClient or clearDevice, the other three
						// tests always hold, so in practice this logs out exactly for those three
						// types.
						if (!notificationUri.contains("upgrade") && !"".equals(notificationUri)
								&& !"sys".equals(notificationUri) && ("dwline".equals(notificationUri)
								|| "clearClient".equals(notificationUri)
								|| "clearDevice".equals(notificationUri))) {
							logOut(mContext);
						}
						// The first item's notification shows fixed generic text instead of its
						// own title and message, and carries the goMsgCenter flag.
						if (index < 1) {
							notificationTitle = "系统消息";
							i.putExtra("goMsgCenter", "true");
							notificationMessage = "您有新的消息";
							Util.notify(mContext, BitmapFactory.decodeResource(mContext.getResources(),
									R.drawable.ic_launcher), notificationTitle, notificationMessage, i);
						}
					}
				}
			}else {
				// In the foreground, a forced MQTT logout opens the alert activity at once instead
				// of posting a notification.
				if (isMqttLogout) {
					Intent intentAlert = new Intent(mContext, AlertDialogActivity.class);
					intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentAlert.putExtra("uri", notificationUri);
					intentAlert.putExtra("title", notificationTitle);
					intentAlert.putExtra("message", notificationMessage);
					intentAlert.putExtra("value", value);
					intentAlert.putExtra("mqtt_logout", isMqttLogout);
					intentAlert.putExtra("isLogout", isLogout);
					mContext.startActivity(intentAlert);
				} else {
					if (index < 1) {
						goMsgCenter(mContext, notificationUri, notificationTitle, notificationMessage, value);
					}
					if ("dwline".equals(notificationUri) || "clearClient".equals(notificationUri) || "clearDevice".equals(notificationUri)) {
						logOut(mContext);
					}
				}
			}
		}
	}

	/**
	 * Opens AlertDialogActivity with the push fields and goMsgCenter "true"; NEW_TASK is needed
	 * because the context may not be an activity.
	 */
	public static void goMsgCenter(Context mContext, String notificationUri, String notificationTitle,
								   String notificationMessage, String value) {
		Log.e("lx", "------------goMsgCenter----------------");
		Intent intentAlert = new Intent(mContext, AlertDialogActivity.class);
		intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentAlert.putExtra("uri", notificationUri);
		intentAlert.putExtra("title", notificationTitle);
		intentAlert.putExtra("message", notificationMessage);
		intentAlert.putExtra("value", value);
		intentAlert.putExtra("goMsgCenter", "true");
		mContext.startActivity(intentAlert);
	}

	//判断免打扰
	public static boolean getDNDFalg(Context ct){
		// Missing key reads as false, meaning notifications are allowed.
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ct);
		return mSharedPreferences.getBoolean("IMDoNotDisturb", false);
	}

	/**
	 * Delegates exit to AppManager, passing false as its second argument.
	 */
	private static void logOut(Context mContext) {
		AppManager.getAppManager().AppExit(mContext, false);
	}

	//判断是否为不含目录部分的文件名
	private static boolean isPlainFileName(String name) {
		// Example: "u1" is true; "a/b", "a\b" and null are false.
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}
	//检测应用 是否在前台显示，true 应用在后台
	private static boolean isBackground(Context mContext) {
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// Returns on the first process whose name equals the package name; importance FOREGROUND
		// gives false, anything else true.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(mContext.getPackageName())) {
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		// No process with this app's name is treated as not in the background.
		return false;
	}

	/**
	 * Builds an incoming IMMessage from a pushed item, also refreshing the stored sender name and
	 * group records as a side effect.
	 */
	public static IMMessage parse(Context ct,JSONObject json){
		if(json == null){
			return null;
		}
		
		String localId = json.optString("msgID", "");
		//先判断基础通信时对于消息对isRepeat标记，再判断数据库对消息是否已经存在， 来进行对应处理
		if(json.optBoolean("isRepeat", false) ){
			if( MessageManager.getInstance(ct).exist(localId)){
				return null;
			}
		}
		
		String sTime = json.optString("sendTime",null);
		String senderId = json.optString("sender", "");
		
		// Fallback time is the local clock plus timeSpan; whichever source is used, serviceId and
		// time end up equal.
		long serviceId = getServerTime();
		long time;
		if(sTime != null){ 
			// sendTime is parsed by DateUtil.str2Date and replaces the fallback time.
			time =  DateUtil.str2Date(sTime).getTime();
			serviceId = time;
		}else{
			time = serviceId;
		}
		
		boolean sendFlag = false;
		// For one-to-one chat the conversation target is the sender; group kinds replace it with
		// rids below.
		String targetId = senderId;
		JSONObject jsonContent = json.optJSONObject("msgContent");
		if(jsonContent == null)
			return null;
		
		// A user still named "unknown" takes senderName from the push and is saved back.
		User user = UserManager.getInstance(ct).getUserById(targetId);
		if("unknown".equals(user.getName())){
			user.setName(jsonContent.optString("senderName", ""));
			UserManager.getInstance(ct).saveUser(user);
		}
		
		Group g;
		
		// mk defaults to "chat". "group" saves the group with kind 2 and "fixGroup" with kind 1;
		// an existing group is saved again unchanged.
		if("group".equalsIgnoreCase(jsonContent.optString("mk", "chat"))){
			targetId = jsonContent.optString("rids", "");
			g = GroupManager.getInstance(ct).getGroup(targetId);
			if(g == null){
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 2);
			}
			GroupManager.getInstance(ct).saveGroup(g);
			
		} else if("fixGroup".equalsIgnoreCase(jsonContent.optString("mk", "chat"))){
			targetId = jsonContent.optString("rids", "");
			g = GroupManager.getInstance(ct).getGroup(targetId);
			if(g == null){
				g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 1);
			}
			GroupManager.getInstance(ct).saveGroup(g);
		}
		
		int status = 0;
		
		// A missing type defaults to IM_txt, so such messages get status 1 like text and share
		// messages; all other types keep 0.
		String type = jsonContent.optString("type", "IM_txt");
		
		if("IM_txt".equals(type) || "IM_share".equals(type)){
			status = 1;
		}
		
		// sendFlag stays false because every message built here is incoming.
		IMMessage message = new IMMessage(localId,
				serviceId, targetId,
				sendFlag, senderId, time, jsonContent,status);
		
		return message; 
	}
	
	/**
	 * Example: with timeSpan 0 this is the device's current time in milliseconds.
	 */
	public static long getServerTime(){
		return new Date().getTime() + timeSpan;
	}
	
	/**
	 * Offset added to the device clock by getServerTime; it is not assigned anywhere else in this
	 * class.
	 */
	private static long timeSpan = 0;
	
	/**
     * 判断文件是否存在
     * @param path
     * @return
     */
    public boolean fileIsExists(String path){
        // Any exception while checking is reported as "does not exist".
        try{
            File f=new File(path);
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }
}

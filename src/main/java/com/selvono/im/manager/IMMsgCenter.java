/*
 * Turns push messages into stored chat messages and conversation-list entries, and sends the
 * client's chat, friend and group requests. handleMsg decodes text content, builds an IMMessage
 * through parse and raises a notification unless do-not-disturb is set. It then dispatches on the
 * type prefix: IM_ messages go through noticeList, MessageManager and an in-app broadcast, while
 * FRIEND_, GROUP_ and FIXGROUP_ payloads go to handlers that compose system messages and update
 * groups, contacts and topic subscriptions. Each outgoing operation builds a JSON body and hands
 * it to requst, which runs it through MsgSyncCenter with three attempts by default. Static state
 * links the calls: login sets userName, which later bodies send as "name" or "cu"; sendChatMsg
 * sets timeSpan, which getServerTime reads; and mainContext serves the handlers that get no
 * Context.
 */
package com.selvono.im.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvono.AppContext;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.MsgSyncCenter.RequstListener;
import com.selvono.utils.LogUtil;
import com.panda.safe.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息控制中心
 */
public class IMMsgCenter {

    // 用户名称
    public static  String userName = "";

    /**
     * Offset in milliseconds from the device clock to the server clock, used by getServerTime. It
     * stays 0 until the first successful sendChatMsg and is recomputed on each later one.
     */
    private static long timeSpan = 0L;

    /**
     * Context for the handlers that receive none (friendNotice, groupNoteic, fixGroupNoteic and
     * the showSysMsg methods). Each of them falls back to AppContext.getInstance() when it is
     * still null, and the fix-group request builders read the current user through it rather than
     * through their own ct.
     */
    private static Context mainContext = null;

    /**
     * Base address that initConfig sets to the HTTP host, with a scheme prefix added when needed.
     * setEmpImageAdressPath can replace it at any time.
     */
    public static String empImgAddrPath = "";

    /**
     * Chat messages whose send request is in flight, keyed by localId and holding the request
     * body. sendChatMsg adds the entry before the request and removes it on success or failure, so
     * isSending is true only during that window.
     */
    private static Map<String, JSONObject> mapChatMsgSending = new HashMap<String, JSONObject>();

    /**
     * A null ct is replaced by AppContext.getInstance(), so after this call mainContext is
     * non-null as long as the application instance exists.
     */
    public static void initMainContext(Context ct) {
        mainContext = ct;

        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

    }

    /**
     * Entry point for one pushed message. A null json or a missing msgContent object returns
     * before anything is stored, notified or broadcast.
     */
    public static void handleMsg(Context ct, JSONObject json) {
        if (json == null) {
            return;
        }

        JSONObject msgContent = json.optJSONObject("msgContent");

        if (msgContent == null) {
            return;
        }

        // The type string picks both the decoding step below and the dispatch branch at the end. A
        // missing type gives "", which matches no prefix, so only parse and the notification run
        // for it.
        String type = msgContent.optString("type", "");

        // 判断消息类型，然后进行转码
        if ("IM_txt".equals(type)) {
            String content = msgContent.optString("content", "");
            content = unicode2String(content);
            try {
                msgContent.put("content", content);
                json.put("msgContent", msgContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // parse returns null for a repeated message that is already stored, and also when
        // msgContent is missing. In both cases nothing below runs, so there is no notification and
        // no handler call.
        IMMessage msg = IMMsgCenter.parse(ct, json);

        if (msg != null) {
            // The chat type is mapped from "mk": "chat" or a missing value gives 0, "fixGroup"
            // gives 1, and "group" gives 2. Any other value stays 0. noticeList stores this value
            // only when it creates a new conversation entry.
            int chatType = 0; // 0,p2p,1,fixGroup,2group
            String mk = msgContent.optString("mk", "chat");
            if ("chat".equals(mk)) {
                chatType = 0;
            } else if ("fixGroup".equals(mk)) {
                chatType = 1;
            } else if ("group".equals(mk)) {
                chatType = 2;
            }

            // The notification is raised for every parsed message before the type dispatch, so
            // friend and group notices also raise one. It is skipped only when the stored
            // do-not-disturb flag is true.
            if (!getDNDFalg(ct)) {
                Util.notifyChatMsg(ct, msg); // 新消息提醒
            }

            // Ordinary chat messages first update the conversation entry through noticeList. That
            // call also adds "senderId" into msg.content, so the copy saved next already carries
            // it.
            if (type.startsWith("IM_")) {

                IMMsgCenter.noticeList(ct, 1, 1, chatType, msg);

                MessageManager.getInstance(ct).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(ct, msgIntent);
            } else if (type.startsWith("FRIEND_")) {

                // The handlers for friend, discussion-group and fixed-group payloads read the raw
                // json, not the parsed msg, and compose their own system messages. A type that
                // matches none of the four prefixes is parsed and notified but otherwise dropped.
                IMMsgCenter.friendNotice(json);
            } else if (type.startsWith("GROUP_")) {

                IMMsgCenter.groupNoteic(json);
            } else if (type.startsWith("FIXGROUP_")) {

                IMMsgCenter.fixGroupNoteic(json);
            }
        }
    }

    /**
     * 初始化配置
     *
     * @param ct
     * @param httpHost
     * @param xmppHost
     * @param xmppPort
     */
    public static void initConfig(Context ct, String httpHost, String xmppHost, int xmppPort, String xmppUser, String xmppPwd,
                                  String mqttServer, String mqttUserId, String appkey) {
        if (!httpHost.startsWith("http://") && !httpHost.startsWith("https://")) {
            httpHost = "http://" + httpHost;
        }

        empImgAddrPath = httpHost;

        // All connection settings, including the XMPP and MQTT credentials and the app key, are
        // handed to the MsgSyncCenter singleton. Every request in this class goes through that
        // singleton.
        MsgSyncCenter.getInstance(ct).initConfig(httpHost, xmppHost, xmppPort, xmppUser, xmppPwd, mqttServer, mqttUserId, appkey);

    }

    /**
     * 更新员工头像地址配置
     *
     * @param path
     */
    public static void setEmpImageAdressPath(String path) {
        // This replaces the value that initConfig derived. The next initConfig call overwrites it
        // again.
        empImgAddrPath = path;
    }

    /**
     * 设置“免打扰”标识
     *
     * @param ct
     * @param falg
     */
    public static void setDNDFlag(Context ct, boolean falg) {
        // The flag lives in the default SharedPreferences under "IMDoNotDisturb". commit() writes
        // it synchronously, so a getDNDFalg call made right after this one sees the new value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        sp.edit().putBoolean("IMDoNotDisturb", falg).commit();
    }

    /**
     * 获取“免打扰”标识
     *
     * @param ct
     * @return
     */
    public static boolean getDNDFalg(Context ct) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        // When the flag has never been set, the default is false, so notifications are on until
        // setDNDFlag(ct, true) is called.
        return sp.getBoolean("IMDoNotDisturb", false);
    }

    /**
     * 请求数据，默认重试3次
     *
     * @param ct
     * @param url
     * @param json
     * @param l
     */
    public static void requst(final Context ct, String url, JSONObject json, RequstListener l) {
        // This overload sends with three attempts. Every request method in this class except login
        // and logout goes through it.
        IMMsgCenter.requst(ct, url, json, 3, l);
    }

    /**
     * 请求数据
     *
     * @param url
     * @param json
     * @param tryTime
     * @param l
     */
    public static void requst(final Context ct, String url, JSONObject json, int tryTime, final RequstListener l) {
        // The caller's listener is wrapped so that it may be null. Otherwise the result object is
        // passed through unchanged, and the background work and retries are done by MsgSyncCenter.
        MsgSyncCenter.getInstance(ct).requstInBackground(url, json, tryTime, new RequstListener() {

            @Override
            public void success(JSONObject result) {
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * 登录
     */
    public static void login(final Context ct, String user, String pwd, String appKey, final RequstListener l) {

        // The login body carries the credentials plus device and app details: the device id as
        // "imei", the SDK level as a string, and the app version name. "bizInput" is sent as an
        // empty object.
        MsgSyncCenter center = MsgSyncCenter.getInstance(ct);
        String deviceId = Util.getDevicesID(ct);
        JSONObject json = new JSONObject();
        try {
            json.put("loginName", user);
            json.put("password", pwd);
            json.put("osType", "Android");
            json.put("osVersion", "" + Build.VERSION.SDK_INT);
            json.put("imei", deviceId);
            json.put("appKey", appKey);
            json.put("appVersion", Util.getAppVersionName(ct));
            json.put("versionType", "ENABLE");
            json.put("deviceType", "phone");
            json.put("bizInput", new JSONObject());
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        // Login goes through MsgSyncCenter.login rather than requst. On success, data.userName
        // becomes the static userName that later friend and group requests send as "name" or "cu".
        center.login(json, new RequstListener() {
            @Override
            public void success(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    userName = data.optString("userName", "");
                    String imageAddress = data.optString("imageAddress", "");

                    // The local user record is keyed by AppContext's getUserId_2(), not by the
                    // login name. An existing record gets the new name and image address;
                    // otherwise a new User is created and saved.
                    String userId = AppContext.getInstance().getUserId_2();
                    User user = UserManager.getInstance(ct).getUserById(userId);
                    if (user != null) {
                        user.setName(userName);
                        user.imgUrl = imageAddress;
                        UserManager.getInstance(ct).saveUser(user);
                    } else {
                        UserManager.getInstance(ct).saveUser(new User(userId, userName, 0, imageAddress));
                    }

                }

                // The caller's success callback runs even when the response has no "data" object,
                // in which case userName and the user record are left unchanged.
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * 注销
     */
    public static void logout(Context ct, RequstListener l) {

        // Logout sends an empty JSON body, and the caller's listener goes to MsgSyncCenter as it
        // is, without a wrapper.
        MsgSyncCenter center = MsgSyncCenter.getInstance(ct);

        JSONObject json = new JSONObject();
        center.logout(json, l);
    }

    /**
     * 添加好友
     */
    public static void addFriend(Context ct, String id, RequstListener l) {

        // The request names the target user as "receiver" and sends the current userName, which
        // stays "" until login succeeds.
        JSONObject json = new JSONObject();
        try {
            json.put("receiver", id);
            json.put("name", userName);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/friend/add", json, l);
    }

    /**
     * 好友消息处理
     *
     * @param json
     */
    public static void friendNotice(JSONObject json) {
        // Handles FRIEND_NOTICE, FRIEND_AGREE and FRIEND_REFUSE payloads, turning each into one or
        // two locally created system messages. Other FRIEND_ types only refresh the sender's
        // stored name.
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

        JSONObject msgContent = json.optJSONObject("msgContent");

        if (msgContent == null) {
            return;
        }
        // The payload's sendTime is used when present. Otherwise the estimated server time from
        // getServerTime is used, so every message built here shares one timestamp.
        String sTime = json.optString("sendTime", null);
        long time = IMMsgCenter.getServerTime();
        if (sTime != null) {
            time = DateUtil.str2Date(sTime).getTime();
        }
        String id = msgContent.optString("send", "");
        String name = msgContent.optString("name", "");
        String type = msgContent.optString("type", "");

        // The sender's stored record takes the name carried in the payload before any message is
        // built, so noticeList shows the new name.
        User user = UserManager.getInstance(mainContext).getUserById(id);
        user.setName(name);
        UserManager.getInstance(mainContext).saveUser(user);
        // A friend request becomes a message in the conversation whose target and sender are both
        // "kingnode", with chat type -1. The requester's id and name are kept in its content
        // beside noticeType.
        if ("FRIEND_NOTICE".equalsIgnoreCase(type)) {
            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("type", "IM_txt");
                jsonContent.put("noticeType", type);
                jsonContent.put("content",
                        name + mainContext.getResources().getString(R.string.apply_to_add_you_as_a_friend));
                jsonContent.put("id", id);
                jsonContent.put("name", name);
            } catch (JSONException e) {
                LogUtil.exception(e);
            }

            // The arguments follow the same order that parse uses: a random localId, the time as
            // service id, the target "kingnode", sendFlag false, the sender "kingnode", the time
            // again, the content, and status 1.
            IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, "kingnode", false,
                    "kingnode", time, jsonContent, 1);
            IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg);
            MessageManager.getInstance(mainContext).saveIMMessage(msg);

            Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
            msgIntent.putExtra("immessage.key", msg);
            sendAppBroadcast(mainContext, msgIntent);
        } else if ("FRIEND_AGREE".equalsIgnoreCase(type)) {
            if (mainContext == null) {
                mainContext = AppContext.getInstance();
            }

            ContactManager.getInstance(mainContext).addContact(id);
            mainContext.sendBroadcast(new Intent(IMPubConstant.ACTION_UPDATE_USERS));

            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("type", "IM_txt");
                jsonContent.put("content", mainContext.getResources().getString(R.string.agreed_to_your_friend_application));
            } catch (JSONException e) {
                LogUtil.exception(e);
            }
            // Here the message is placed in the one-to-one conversation with the new friend: the
            // friend's id is both target and sender, and the chat type is 0.
            IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, id, false, id, time, jsonContent, 1);
            IMMsgCenter.noticeList(mainContext, 1, 1, 0, msg);

            MessageManager.getInstance(mainContext).saveIMMessage(msg);
            Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
            msgIntent.putExtra("immessage.key", msg);
            sendAppBroadcast(mainContext, msgIntent);

            JSONObject jsonContent1 = new JSONObject();
            try {
                jsonContent1.put("type", "IM_txt");
                jsonContent1.put("noticeType", type);
                jsonContent1.put(
                        "content",
                        name + mainContext.getResources().getString(R.string.agreed_to_your_friend_application2));
                jsonContent1.put("id", id);
                jsonContent1.put("name", name);
            } catch (JSONException e) {
                LogUtil.exception(e);
            }
            // This second, list-side message is listed and stored, but no ACTION_NEW_MESSAGE
            // broadcast is sent for it.
            IMMessage msg1 = new IMMessage(UUID.randomUUID().toString(), time, "kingnode", false,
                    "kingnode", time, jsonContent1, 1);
            IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg1);
            MessageManager.getInstance(mainContext).saveIMMessage(msg1);
        } else if ("FRIEND_REFUSE".equalsIgnoreCase(type)) {
            JSONObject jsonContent = new JSONObject();
            try {
                jsonContent.put("type", "IM_txt");
                jsonContent.put("noticeType", type);
                jsonContent.put("content",
                        name + mainContext.getResources().getString(R.string.rejected_your_friend_application));
                jsonContent.put("id", id);
                jsonContent.put("name", name);
            } catch (JSONException e) {
                LogUtil.exception(e);
            }

            IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, "kingnode", false,
                    "kingnode", time, jsonContent, 1);
            IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg);

            MessageManager.getInstance(mainContext).saveIMMessage(msg);
            Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
            msgIntent.putExtra("immessage.key", msg);
            sendAppBroadcast(mainContext, msgIntent);
        }
    }

    /**
     * 同意或拒绝邀请
     *
     * @param ct
     * @param id
     * @param agreae
     * @param l
     */
    public static void friendAgreeOrRefuse(Context ct, String id, boolean agreae, RequstListener l) {

        // The boolean is sent as "mark", either "AGREE" or "REFUSE", together with the current
        // userName.
        JSONObject json = new JSONObject();
        try {
            json.put("receiver", id);
            json.put("name", userName);
            json.put("mark", agreae ? "AGREE" : "REFUSE");
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/friend/agreeOrRefuse", json, l);
    }

    /**
     * 根据关键字查询用户
     */
    public static void searchUser(Context ct, String key, RequstListener l) {

        // The search key is sent as "un", together with "tip" set to "0". The results go to the
        // caller without being cached locally.
        JSONObject json = new JSONObject();
        try {
            json.put("tip", "0");
            json.put("un", key);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/org/emp-list-name", json, l);
    }

    /**
     * 获取用户详情
     *
     * @param ct
     * @param user
     * @param l
     */
    public static void loadUserDetail(final Context ct, final User user, final RequstListener l) {
        // On success, the fields of the response's "detail" object are copied into the User
        // instance the caller passed, which is then saved. A missing user_name becomes "unknown",
        // the same placeholder that parse later replaces with a message's senderName.
        JSONObject json = new JSONObject();
        try {
            json.put("ln", user.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/emp/detail-emp", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {

                JSONObject emp = result.optJSONObject("detail");
                user.setName(emp.optString("user_name", "unknown"));
                user.imgUrl = emp.optString("image_address", "");
                user.telPhone = emp.optString("telephone", "");
                user.phone = emp.optString("phone", "");
                user.mail = emp.optString("email", "");

                UserManager.getInstance(ct).saveUser(user);

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * "ln" is written into the caller's own json object, so that object is changed as well as
     * sent.
     */
    public static void updateUser(final Context ct, final User user, final JSONObject json, final RequstListener l) {

        try {
            json.put("ln", user.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/emp/update-emp", json, l);
    }

    /**
     * 创建讨论组
     *
     * @param ct
     * @param name
     * @param members
     * @param l
     */
    public static void createGroup(final Context ct, final String name, List<User> members, final RequstListener l) {

        // The body carries the group name, the creator as "cu", and a "mems" array with one {ln,
        // un} object per member, in list order.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("cu", userName);

            JSONArray arr = new JSONArray();
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());

                arr.put(member);
            }

            json.put("mems", arr);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {
                // The new group's id is read from the response's "result" field. The group is
                // saved with type 2, the same type parse gives "group" messages, and the current
                // HTTP user is recorded as creator. The app then subscribes to the topic "g/" plus
                // the id; for example, id 123 gives "g/123".
                Group group = new Group(result.optString("result", ""), name, 2);
                group.creater = MsgSyncCenter.getInstance(ct).getHttpUser();
                GroupManager.getInstance(ct).saveGroup(group);
                MsgSyncCenter.getInstance(ct).addTopic("g/" + group.id);

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }

            }
        });
    }

    /**
     * 修改 群组名称和备注
     *
     * @param ct
     * @param group
     * @param l
     */
    public static void updateGroupInfo(final Context ct, final Group group, final RequstListener l) {

        // This uses the same addOrUpdate endpoint as createGroup, this time with the group's id.
        // The Group passed in is saved locally only after the server reports success, so a failed
        // request leaves the local record as it was.
        JSONObject json = new JSONObject();
        try {
            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cu", userName);
            json.put("remark", group.remark);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {
                GroupManager.getInstance(ct).saveGroup(group);

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }

            }
        });
    }

    /**
     * 修改讨论组名称
     *
     * @param ct
     * @param group
     * @param l
     */
    public static void updateGroupName(final Context ct, final Group group, final RequstListener l) {

        // Sends only the id, the name and "cu", without the remark, and saves the caller's Group
        // only after a successful reply.
        JSONObject json = new JSONObject();
        try {
            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cu", userName);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {
                GroupManager.getInstance(ct).saveGroup(group);

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }

            }
        });
    }

    /**
     * 修改讨论组备注
     *
     * @param ct
     * @param group
     * @param l
     */
    public static void updateGroupRemark(final Context ct, final Group group, final RequstListener l) {

        // Sends only the id, "cu" and the remark, without the name. The caller's Group is saved
        // only after a successful reply.
        JSONObject json = new JSONObject();
        try {
            json.put("id", group.id);
            json.put("cu", userName);
            json.put("remark", group.remark);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/addOrUpdate", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {
                GroupManager.getInstance(ct).saveGroup(group);

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }

            }
        });
    }

    /**
     * 告知已读
     *
     * @param ct
     * @param l
     */
    public static void updateReadFlag(Context ct, List<String> list_localid, String groupId, final RequstListener l) {

        // Each local id is added in order to a "msgIds" array. An empty groupId leaves the
        // "groupId" key out, and so does a null one, because JSONObject.put with a null value
        // removes the key.
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();
        for (String string : list_localid) {
            array.put(string);
        }

        try {
            json.put("msgIds", array);
            if (!"".equals(groupId)) {
                json.put("groupId", groupId);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        IMMsgCenter.requst(ct, "/mchl/msgReadStatus", json, new RequstListener() {
            @Override
            public void success(JSONObject result) {
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });

    }

    /**
     * 查看未读消息详情
     *
     * @param ct
     * @param virtualMsgId
     * @param l
     */
    public static void findUnreadMembers(Context ct, String virtualMsgId, final RequstListener l) {

        // Sends only the virtualMsgId, and passes the server's reply straight to the caller.
        JSONObject json = new JSONObject();

        try {
            json.put("virtualMsgId", virtualMsgId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        IMMsgCenter.requst(ct, "/mchl/msgReadPeopleList", json, new RequstListener() {
            @Override
            public void success(JSONObject result) {
                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * 获取讨论组详情
     *
     * @param ct
     * @param groupId
     * @param l
     */
    public static void loadGroupInfo(final Context ct, final String groupId, final RequstListener l) {

        // Sends only the group id. The reply is not cached locally.
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/groupDetail", json, l);
    }

    /**
     * 获取讨论组成员详情
     *
     * @param ct
     * @param groupId
     * @param l
     */
    public static void getGroupMembers(final Context ct, final String groupId, final RequstListener l) {

        // Sends only the group id, and the member list goes straight to the caller.
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/groupEmpList", json, l);
    }

    /**
     * 向讨论组中添加成员
     *
     * @param ct
     * @param group
     * @param members
     * @param l
     */
    public static void addGroupMembers(final Context ct, final Group group, final List<User> members,
                                       final RequstListener l) {

        // The body has tip "add", the group's id and name, "cu", and a "mems" array of {ln, un}
        // objects.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
            }
            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cu", userName);
            json.put("tip", "add");
            json.put("mems", arr);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 从讨论组中删除成员
     *
     * @param ct
     * @param members
     * @param l
     */
    public static void kickGroupMembers(final Context ct, final Group g, final List<User> members,
                                        final RequstListener l) {

        // flag records whether the current user is among the members being removed. It changes
        // both the request's "tip" and what happens on success.
        JSONObject json = new JSONObject();
        boolean flag = false; // 自己退出标识
        try {
            JSONArray arr = new JSONArray();

            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);

                // When the current user is in the list, the array is rebuilt to hold only that
                // user and the loop stops. For example, [A, me, B] is sent as [me] with tip "own";
                // without the current user, all members are sent with tip "remove".
                if (m.id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
                    flag = true;
                    arr = new JSONArray();
                    arr.put(member);
                    break;
                }
            }
            json.put("id", g.id);
            json.put("name", g.name);
            json.put("cu", userName);
            json.put("tip", flag ? "own" : "remove");
            json.put("mems", arr);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        // The anonymous listener below can only capture a final variable, so the flag's final
        // value is copied here.
        final boolean flag1 = flag;

        requst(ct, "/api/v1/chat_group/managerPerson", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {

                // After a successful self-exit, the local group is removed and its "g/" topic is
                // unsubscribed. A successful removal of others leaves local state unchanged.
                if (flag1) {
                    GroupManager.getInstance(ct).removeGroup(g.id);
                    MsgSyncCenter.getInstance(ct).deleteTopic("g/" + g.id);
                }

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * 固定组组长变更
     *
     * @param ct
     * @param l
     */
    public static void fixGroupUpdate(final Context ct, String groupId, String masterName, String masterId,
                                      String reMasterName, String reMasterId, RequstListener l) {
        // The leader change is sent as a one-element "mems" array with tip "replaceMaster".
        JSONObject json = new JSONObject();
        JSONArray mems = new JSONArray();
        JSONObject value = new JSONObject();
        try {
            // The object is added to the array before its fields are filled in. The array holds a
            // reference to it, so the fields written afterwards are still sent.
            mems.put(value);
            value.put("masterName", masterName);
            value.put("masterId", masterId);
            value.put("reMasterName", reMasterName);
            value.put("reMasterId", reMasterId);
            json.put("mems", mems);
            json.put("tip", "replaceMaster");
            json.put("id", groupId);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/fixGroupUpdate", json, l);
    }

    /**
     * 讨论组邀请处理
     *
     * @param ct
     * @param l
     */
    public static void groupAgreeOrRefuse(final Context ct, String groupId, String groupName, String inviterId,
                                          String inviterName, boolean agreae, RequstListener l) {

        // The body names both inviter and invited. The invited side is the current HTTP user and
        // the current userName, and the answer goes as "mark".
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
            json.put("name", groupName);
            json.put("inviter_id", inviterId);
            json.put("inviter_name", inviterName);
            json.put("invited_id", MsgSyncCenter.getInstance(ct).getHttpUser());
            json.put("invited_name", userName);
            json.put("cu", userName);
            json.put("mark", agreae ? "AGREE" : "REFUSE");
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/agreeOrRefuse", json, l);
    }


    /**
     * 固定组申请加入
     *
     * @param ct
     * @param g
     * @param l
     */
    public static void applyFixGroup(final Context ct, Group g, final RequstListener l) {

        // Only "groupId" is sent. Any later approval or refusal arrives as a FIXGROUP_AGREE or
        // FIXGROUP_REFUSE push handled by fixGroupNoteic.
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", g.id);
        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/fixGroup_joinApply", json, l);
    }

    /**
     * 固定组添加人员
     *
     * @param ct
     * @param l
     */
    public static void addFixGroupMember(final Context ct, final Group group, List<User> mems, final RequstListener l) {

        // A null mems list gives an empty "mems" array instead of failing. The body sends
        // "type_status" 1 and "addFlag" 3, whereas fixGroupAgree sends addFlag 2 to the same
        // endpoint.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();

            for (int i = 0; mems != null && i < mems.size(); i++) {
                JSONObject member = new JSONObject();
                member.put("ln", mems.get(i).id);
                member.put("un", mems.get(i).getName());
                arr.put(member);
            }
            json.put("id", group.id);
            json.put("name", group.name);
            // "cuId" is looked up through mainContext, so it is correct only after initMainContext
            // has run or a handler has filled in mainContext.
            json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "add");
            json.put("type_status", 1);
            json.put("addFlag", 3);
            json.put("mems", arr);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 固定组删除人员
     *
     * @param members
     * @param l
     */
    public static void kickFixGroupMembers(final Context ct, final Group g, final List<User> members,
                                           final RequstListener l) {

        // Sends all listed members with tip "FIXGROUP_REMOVE". Unlike kickGroupMembers, it does
        // not check for the current user and leaves local groups and topics unchanged on success.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();

            for (User m : members) {
                JSONObject member = new JSONObject();
                member.put("ln", m.id);
                member.put("un", m.getName());
                arr.put(member);
            }
            json.put("id", g.id);
            json.put("name", g.name);
            json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "FIXGROUP_REMOVE");
            json.put("mems", arr);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 固定组批准加入
     *
     * @param ct
     * @param l
     */
    public static void fixGroupAgree(final Context ct, final Group group, User user, final RequstListener l) {

        // Approves one applicant by sending a single-member "mems" array through managerPerson
        // with tip "add" and addFlag 2.
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();

            JSONObject member = new JSONObject();
            member.put("ln", user.id);
            member.put("un", user.getName());
            arr.put(member);

            json.put("id", group.id);
            json.put("name", group.name);
            json.put("cuId", MsgSyncCenter.getInstance(mainContext).getHttpUser());
            json.put("cu", IMMsgCenter.userName);
            json.put("tip", "add");
            json.put("type_status", 1);
            json.put("addFlag", 2);
            json.put("mems", arr);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/managerPerson", json, l);
    }

    /**
     * 固定组拒绝加入
     *
     * @param ct
     * @param l
     */
    public static void fixGroupRefuse(final Context ct, final Group group, final User user, final RequstListener l) {

        // Refusal goes to its own endpoint and uses the field names groupId, groupName and
        // memberId instead of the id and mems layout used by managerPerson.
        JSONObject json = new JSONObject();
        try {

            json.put("groupId", group.id);
            json.put("groupName", group.name);
            json.put("memberId", user.id);

        } catch (JSONException e) {
            LogUtil.exception(e);
        }

        IMMsgCenter.requst(ct, "/api/v1/chat_group/refuseApplyfixGroup", json, l);
    }

    /**
     * 讨论组消息处理
     *
     * @param json
     */
    private static void groupNoteic(JSONObject json) {

        // Handles the GROUP_ types for discussion groups. Most of them end in a group-chat message
        // with chat type 2; GROUP_REFUSE, GROUP_DEL and a removal of the current user go to the
        // "kingnode" list instead.
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

        try {

            String sTime = json.optString("sendTime", null);
            long time = IMMsgCenter.getServerTime();
            if (sTime != null) {
                time = DateUtil.str2Date(sTime).getTime();
            }
            // msgContent is parsed again from its string form. A missing msgContent gives "",
            // which throws JSONException, so the whole handler is skipped through the catch at the
            // end.
            JSONObject content = new JSONObject(json.optString("msgContent", ""));

            String type = content.optString("type", "");
            // Each of id, name and remark is read from a short key first ("g_id", "g_name",
            // "g_remark") and then from a long key when the short one is empty.
            String groupId = content.optString("g_id", "");
            if ("".equals(groupId)) {
                groupId = content.optString("groupId", "");
            }
            String groupName = content.optString("g_name", "");
            if ("".equals(groupName)) {
                groupName = content.optString("groupName", "");
            }
            String groupRemark = content.optString("g_remark", "");
            if ("".equals(groupRemark)) {
                groupRemark = content.optString("remark", "");
            }

            // A group already stored locally keeps its own name over the payload's. An unknown
            // group gets an in-memory Group of type 2, which is saved only by the branches that
            // call saveGroup.
            Group g = GroupManager.getInstance(mainContext).getGroup(groupId);
            if (g != null) {
                groupName = g.name;
            } else {
                g = new Group(groupId, groupName, 2);
            }

            String inviterId = content.optString("inviter_id", "");
            String inviterName = content.optString("inviter_name", "unknown");
            // When the inviter or the invited user is the current HTTP user, that name is replaced
            // with "您" so the composed sentences address the reader.
            if (inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                inviterName = "您";
            }

            String invitedId = content.optString("invited_id", "");
            String invitedName = content.optString("invited_name", "unknown");
            if (invitedId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                invitedName = "您";
            }

            // Builds a sentence from the inviter and each member, separated by "、" except after
            // the last. For example, inviter A with mems [me, B] gives "A邀请您、B加入讨论组". Finding the
            // current user in the list also subscribes to "g/" plus the group id.
            if ("GROUP_ADD".equals(type)) {

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("noticeType", type);
                jsonContent.put("groupId", groupId);
                jsonContent.put("groupName", groupName);
                jsonContent.put("id", inviterId);
                jsonContent.put("name", inviterName);

                StringBuffer buf = new StringBuffer();
                buf.append(inviterName).append("邀请");
                boolean includesMe = false;

                JSONArray mems = content.optJSONArray("mems");

                for (int i = 0; mems != null && i < mems.length(); i++) {
                    JSONObject member = mems.getJSONObject(i);

                    String id = member.optString("ln", "");
                    String userName = member.optString("un", "");

                    if (id.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                        buf.append("您");
                        includesMe = true;
                        MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
                    } else {
                        buf.append(userName);
                    }

                    if (i != (mems.length() - 1)) {
                        buf.append("、");
                    }
                }

                buf.append("加入讨论组");
                jsonContent.put("content", buf.toString());
                // A "kingnode" list entry is added only when the current user was among the
                // invited. The group-chat message below is created in every case.
                if (includesMe) {
                    showSysMsgInList(time, groupId, jsonContent);
                }

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);

                // The group is saved after the message, under groupName, which is the stored name
                // when the group was already known.
                GroupManager.getInstance(mainContext).saveGroup(new Group(groupId, groupName, 2));
            } else if ("GROUP_AGREE".equals(type)) {

                StringBuffer buf = new StringBuffer();
                buf.append(invitedName).append("通过");

                // inviterName is already "您" when the inviter is the current user, so both paths
                // produce the same wording in that case.
                if (inviterId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    buf.append("您");
                } else {
                    buf.append(inviterName);
                }

                buf.append("的邀请加入讨论组");

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", buf.toString());

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            } else if ("GROUP_REFUSE".equals(type)) {

                // A refused invitation creates only a "kingnode" list entry. The group's own chat
                // gets no message.
                JSONObject jsonContent = new JSONObject();
                try {
                    jsonContent.put("type", "IM_txt");
                    jsonContent.put("noticeType", type);
                    jsonContent.put("content", invitedName + "拒绝加入讨论组" + groupName);
                    jsonContent.put("id", invitedId);
                    jsonContent.put("name", invitedName);
                    jsonContent.put("groupId", groupId);
                    jsonContent.put("groupName", groupName);
                } catch (JSONException e) {
                    LogUtil.exception(e);
                }

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, "kingnode", false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg);

                MessageManager.getInstance(mainContext).saveIMMessage(msg);
                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);

            } else if ("GROUP_REMOVE".equals(type)) {

                // An empty or missing "reArray" makes the handler return without any message.
                // Otherwise the removed members' names are joined with "、"; for example, A
                // removing B and C gives "A将B、C移出讨论组".
                String remover = content.optString("name", "unknown");
                StringBuffer buf = new StringBuffer();
                buf.append(remover).append("将");

                JSONArray arr = content.optJSONArray("reArray");
                if (arr == null || arr.length() == 0) {
                    return;
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject removed = arr.optJSONObject(i);
                    if (removed != null) {
                        String id = removed.optString("ln", "");
                        // When the current user is among the removed, a personal notice replaces
                        // the group sentence, and the local group and its topic are dropped. The
                        // early return skips the group-chat message, since the user is no longer a
                        // member.
                        if (MsgSyncCenter.getInstance(mainContext).getHttpUser().equals(id)) {
                            buf = new StringBuffer();
                            buf.append(remover).append("将您移出讨论组").append(groupName);

                            JSONObject jsonContent = new JSONObject();
                            jsonContent.put("type", "IM_txt");
                            jsonContent.put("content", buf.toString());
                            jsonContent.put("noticeType", type);
                            jsonContent.put("id", invitedId);
                            jsonContent.put("name", remover);
                            jsonContent.put("groupId", groupId);
                            jsonContent.put("groupName", groupName);

                            IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time,
                                    "kingnode", false, "kingnode", time,
                                    jsonContent, 1);
                            IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg);
                            MessageManager.getInstance(mainContext).saveIMMessage(msg);

                            Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                            msgIntent.putExtra("immessage.key", msg);
                            sendAppBroadcast(mainContext, msgIntent);

                            GroupManager.getInstance(mainContext).removeGroup(groupId);
                            MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);

                            return;
                        } else {
                            buf.append(removed.optString("un", "unknown"));
                            if (i < (arr.length() - 1)) {
                                buf.append("、");
                            }
                        }
                    }
                }

                buf.append("移出讨论组");

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", buf.toString());

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);

                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            } else if ("GROUP_DEL".equals(type)) {

                // Dissolution creates a list entry, then removes the local group and unsubscribes
                // from its topic. No group-chat message is created.
                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("noticeType", type);
                jsonContent.put("groupId", groupId);
                jsonContent.put("groupName", groupName);
                jsonContent.put("content", "群组已解散");
                showSysMsgInList(time, groupId, jsonContent);

                GroupManager.getInstance(mainContext).removeGroup(groupId);
                MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);

            } else if ("GROUP_OWN".equals(type)) {

                // The name of the user who left is read from "name", and a group-chat message says
                // that they have left.
                String remover = content.optString("name", "unknown");

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", remover + "已退出讨论组");

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            } else if ("GROUP_UPDATE".equals(type)) {

                // The new name comes only from "g_name", without the "groupName" fallback. A
                // missing "g_name" therefore saves an empty name. Saving g also creates the group
                // when it was not known before.
                groupName = content.optString("g_name", "");
                g.name = groupName;
                GroupManager.getInstance(mainContext).saveGroup(g);

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", inviterName + "已将讨论组名字修改为" + groupName);

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            } else if ("GROUP_UPDATE_NAME".equals(type)) {

                // This branch applies the same change and wording as GROUP_UPDATE.
                groupName = content.optString("g_name", "");
                g.name = groupName;
                GroupManager.getInstance(mainContext).saveGroup(g);

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", inviterName + "已将讨论组名字修改为" + groupName);

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            } else if ("GROUP_UPDATE_REMARK".equals(type)) {

                // The new remark is read only from "remark". A group that was not stored before is
                // created here by the save.
                groupRemark = content.optString("remark", "");
                g.remark = groupRemark;
                GroupManager.getInstance(mainContext).saveGroup(g);

                JSONObject jsonContent = new JSONObject();
                jsonContent.put("type", "sys");
                jsonContent.put("content", inviterName + "已将讨论组公告修改为" + groupRemark);

                IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                        "kingnode", time, jsonContent, 1);
                IMMsgCenter.noticeList(mainContext, 1, 1, 2, msg);
                MessageManager.getInstance(mainContext).saveIMMessage(msg);

                Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
                msgIntent.putExtra("immessage.key", msg);
                sendAppBroadcast(mainContext, msgIntent);
            }

        } catch (JSONException e) {
            LogUtil.exception(e);
        }
    }

    /**
     * 固定组消息处理
     *
     * @param json
     */
    private static void fixGroupNoteic(JSONObject json) {
        // Handles FIXGROUP_ types. Messages shown in the group chat go through showSysMsgInChat,
        // and personal notices through showSysMsgInList.
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

        try {
            String sTime = json.optString("sendTime", null);
            long time = IMMsgCenter.getServerTime();
            if (sTime != null) {
                time = DateUtil.str2Date(sTime).getTime();
            }
            JSONObject content = new JSONObject(json.optString("msgContent", ""));

            String type = content.optString("type", "");
            String groupId = content.optString("groupId", "");
            String groupName = content.optString("groupName", "");
            String applyPersonId = content.optString("applyPersonId", "");
            String applyPersonName = content.optString("applyPersonName", "");

            String adminId = content.optString("adminId", "");
            String adminName = content.optString("adminName", "");


            // An admin who is the current user is shown as "您", unless the admin name is exactly
            // "admin".
            if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                if (!"admin".equals(adminName)) {
                    adminName = "您";
                }
            }

            // Only apply and refuse payloads may carry their ids and names under the alternative
            // keys g_id, g_name, userId and userName, which are read when the main keys are empty.
            if("FIXGROUP_APPLY".equals(type)||"FIXGROUP_REFUSE".equals(type)){
                if ("".equals(groupId)) {
                    groupId = content.optString("g_id", "");
                }
                if ("".equals(groupName)) {
                    groupName = content.optString("g_name", "");
                }

                if ("".equals(applyPersonId)) {
                    applyPersonId = content.optString("userId", "");
                }

                if ("".equals(applyPersonName)) {
                    applyPersonName = content.optString("userName", "");
                }

            }

            // Every notice first saves the group with type 1 and the payload's name, before any
            // branch runs. The DEL, FORBIDDEN and REMOVE branches that drop the group run after
            // this save, so their removal takes effect.
            GroupManager.getInstance(mainContext).saveGroup(new Group(groupId, groupName, 1));

            // One content object is shared by all branches. Each branch adds its own "content"
            // text, and apply notices also add applicant fields.
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("type", "sys");
            jsonContent.put("noticeType", type);
            jsonContent.put("groupId", groupId);
            jsonContent.put("groupName", groupName);

            if ("FIXGROUP_UPDATE".equals(type)) {
                jsonContent.put("content", "群组名字变更为" + groupName);

                // A rename is shown only in the group's own chat, where showSysMsgInChat uses chat
                // type 1.
                showSysMsgInChat(time, groupId, jsonContent);
            } else if ("FIXGROUP_DEL".equals(type)) {
                jsonContent.put("content", "群组已解散");

                // Dissolution is announced in the list, then the local group and its topic
                // subscription are dropped.
                showSysMsgInList(time, groupId, jsonContent);

                GroupManager.getInstance(mainContext).removeGroup(groupId);
                MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
            } else if ("FIXGROUP_FORBIDDEN".equals(type)) {
                jsonContent.put("content", "您所在的" + groupName + "群组被禁用了");

                showSysMsgInList(time, groupId, jsonContent);

                GroupManager.getInstance(mainContext).removeGroup(groupId);
                MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
            } else if ("FIXGROUP_ACTIVE".equals(type)) {
                jsonContent.put("content", "您所在的" + groupName + "群组被启用了");

                showSysMsgInList(time, groupId, jsonContent);

                // Re-enabling resubscribes to the group's topic but does not save anything beyond
                // the type-1 save above.
                MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
            } else if ("FIXGROUP_SET_ADMIN".equals(type)) {
                jsonContent.put("content", "您已被设置为管理员");

                // Admin rights changes are posted to both the group chat and the "kingnode" list.
                showSysMsgInChat(time, groupId, jsonContent);
                showSysMsgInList(time, groupId, jsonContent);

            } else if ("FIXGROUP_CANCLE_ADMIN".equals(type)) {
                jsonContent.put("content", "您的管理员权限已被取消");

                showSysMsgInChat(time, groupId, jsonContent);
                showSysMsgInList(time, groupId, jsonContent);

            } else if ("FIXGROUP_ADD".equals(type)) {

                // Builds the sentence the same way as GROUP_ADD, for example "A邀请您、B加入群组", and
                // subscribes to the topic when the current user is invited.
                StringBuffer buf = new StringBuffer();
                buf.append(adminName).append("邀请");
                boolean includesMe = false;

                JSONArray mems = content.optJSONArray("mems");

                for (int i = 0; mems != null && i < mems.length(); i++) {
                    JSONObject member = mems.getJSONObject(i);

                    String userId = member.optString("ln", "");
                    String userName = member.optString("un", "");

                    if (userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {

                        buf.append("您");
                        includesMe = true;
                        MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
                    } else {
                        buf.append(userName);
                    }

                    if (i != (mems.length() - 1)) {
                        buf.append("、");
                    }
                }

                buf.append("加入群组");
                jsonContent.put("content", buf.toString());
                // When the current user is both invited and the admin, two separate list messages
                // are created, each with its own random localId. The chat message is added in
                // every case.
                if (includesMe) {
                    showSysMsgInList(time, groupId, jsonContent);
                }

                if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    showSysMsgInList(time, groupId, jsonContent);
                }

                showSysMsgInChat(time, groupId, jsonContent);

            } else if ("FIXGROUP_REMOVE".equals(type)) {

                StringBuffer buf = new StringBuffer();
                buf.append(adminName).append("将");

                JSONArray mems = content.optJSONArray("mems");

                for (int i = 0; mems != null && i < mems.length(); i++) {
                    JSONObject member = mems.optJSONObject(i);

                    String userId = member.optString("ln", "");
                    String userName = member.optString("un", "");

                    // Removal of the current user replaces the sentence with "…将您移出群组", posts it
                    // to the list, and drops the group and its topic. The early return skips the
                    // chat message.
                    if (userId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                        buf = new StringBuffer();
                        buf.append(adminName).append("将您移出群组");
                        jsonContent.put("content", buf.toString());

                        showSysMsgInList(time, groupId, jsonContent);

                        GroupManager.getInstance(mainContext).removeGroup(groupId);
                        MsgSyncCenter.getInstance(mainContext).deleteTopic("g/" + groupId);
                        return;
                    } else {
                        buf.append(userName);
                    }

                    if (i != (mems.length() - 1)) {
                        buf.append("、");
                    }
                }

                buf.append("移出群组");
                jsonContent.put("content", buf.toString());

                // Removal of others is posted to the list only for the admin who did it. It is
                // always posted to the group chat.
                if (adminId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    showSysMsgInList(time, groupId, jsonContent);
                }

                showSysMsgInChat(time, groupId, jsonContent);
            } else if ("FIXGROUP_APPLY".equals(type)) {

                // The applicant's id and name are stored in the content next to the text, so the
                // list entry carries who is asking.
                jsonContent.put("content", applyPersonName + "申请加入群组");
                jsonContent.put("applyPersonId", applyPersonId);
                jsonContent.put("applyPersonName", applyPersonName);

                // 群消息加到列表
                showSysMsgInList(time, groupId, jsonContent);
            } else if ("FIXGROUP_AGREE".equals(type)) {

                // An approval addressed to the current user adds a list entry and subscribes to
                // the group topic. Either way, the group chat gets a message naming the applicant
                // and the admin.
                if (applyPersonId.equals(MsgSyncCenter.getInstance(mainContext).getHttpUser())) {
                    jsonContent.put("content", adminName + "通过您的群组申请");

                    showSysMsgInList(time, groupId, jsonContent); // 群消息加到列表

                    MsgSyncCenter.getInstance(mainContext).addTopic("g/" + groupId);
                } else {
                    jsonContent.put("content", applyPersonName + "通过" + adminName + "的审批加入群组");
                }

                showSysMsgInChat(time, groupId, jsonContent);
            } else if ("FIXGROUP_REFUSE".equals(type)) {

                // A refusal is posted only to the "kingnode" list.
                jsonContent.put("content", "群组申请被拒绝");

                showSysMsgInList(time, groupId, jsonContent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息显示到列表
     *
     * @param time
     * @param groupId
     * @param sysMsg
     */
    private static void showSysMsgInList(long time, String groupId, JSONObject sysMsg) {
        // Builds a system message whose target and sender are both "kingnode" and lists it with
        // chat type -1, which is the same conversation that the friend and refusal notices use. It
        // is then saved and broadcast.
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

        IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, "kingnode", false,
                "kingnode", time, sysMsg, 1);
        IMMsgCenter.noticeList(mainContext, 1, 1, -1, msg);
        MessageManager.getInstance(mainContext).saveIMMessage(msg);

        Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
        msgIntent.putExtra("immessage.key", msg);
        sendAppBroadcast(mainContext, msgIntent);
    }

    /**
     * 消息加到聊天界面
     *
     * @param time
     * @param groupId
     * @param sysMsg
     */
    public static void showSysMsgInChat(long time, String groupId, JSONObject sysMsg) {

        // Builds the message with the group id as target and lists it with chat type 1. That type
        // is kept only when the group's conversation entry did not exist yet.
        if (mainContext == null) {
            mainContext = AppContext.getInstance();
        }

        IMMessage msg = new IMMessage(UUID.randomUUID().toString(), time, groupId, false,
                "kingnode", time, sysMsg, 1);

        IMMsgCenter.noticeList(mainContext, 1, 1, 1, msg); // 消息加到聊天界面
        MessageManager.getInstance(mainContext).saveIMMessage(msg);

        Intent msgIntent = new Intent(IMPubConstant.ACTION_NEW_MESSAGE);
        msgIntent.putExtra("immessage.key", msg);
        sendAppBroadcast(mainContext, msgIntent);
    }

    /**
     * 发送仅限本应用接收的广播
     *
     * @param ct
     * @param intent
     */
    private static void sendAppBroadcast(Context ct, Intent intent) {
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(ct.getPackageName());
        ct.sendBroadcast(intent);
    }

    /* im聊天逻辑处理 */
    /**
     * 当前消息是否在发送中
     *
     * @param localId
     * @return
     */
    public static boolean isSending(String localId) {
        // The result is true only while the send request for this localId is outstanding.
        return mapChatMsgSending.get(localId) != null;
    }

    /**
     * 发送聊天消息
     *
     * @param ct
     * @param msg
     * @param l
     */
    public static void sendChatMsg(Context ct, User user, final IMMessage msg, final RequstListener l) {

        // user.type picks the routing. Type 0 sends a one-element "receivers" array with mk
        // "chat"; type 1 sends "group_id" with mk "fixGroup"; any other value sends "group_id"
        // with mk "group". These mk values are the ones parse and handleMsg read on the receiving
        // side.
        JSONObject json = new JSONObject();
        try {

            String id = user.id;
            if (user.type == 0) {
                JSONArray receivers = new JSONArray();
                receivers.put(id);

                json.put("receivers", receivers);

                // These fields are written into the caller's msg.content itself, so the local
                // message also keeps mk, rids, senderName and, for groups, groupName.
                msg.content.put("mk", "chat");
            } else if (1 == user.type) {
                json.put("group_id", id);

                msg.content.put("mk", "fixGroup");
                msg.content.put("groupName", user.getName());
            } else {
                json.put("group_id", id);

                msg.content.put("mk", "group");
                msg.content.put("groupName", user.getName());
            }

            msg.content.put("rids", id);
            msg.content.put("senderName", userName);

            JSONObject msgContent = new JSONObject(msg.content.toString());
            json.put("msgContent", msgContent);

            json.put("sender", MsgSyncCenter.getInstance(ct).getHttpUser());

            // 判断消息类型，然后进行转码
            if ("IM_txt".equals(msg.content.getString("type"))) {
                String content = msg.content.getString("content");
                content = string2Unicode(content);
                msgContent.put("content", content);
                json.put("msgContent", msgContent);
            }
        } catch (JSONException e) {
            LogUtil.exception(e);
        }
        // The message is marked as in flight before the request starts. tick records the start
        // time for the round-trip estimate below.
        mapChatMsgSending.put(msg.localId, json);
        final long tick = System.currentTimeMillis();
        IMMsgCenter.requst(ct, "/mchl/sendMsg", json, new RequstListener() {

            @Override
            public void success(JSONObject result) {

                mapChatMsgSending.remove(msg.localId);

                // The server's sendTime is parsed, and a fixed fallback string is used when it is
                // missing.
                Date dt = DateUtil.str2Date(result.optString("sendTime", "2015-09-21 16:03:50"));
                long trans = System.currentTimeMillis() - tick;
                // The offset is server time minus local time plus half the round trip. For
                // example, a server sendTime of 10:00:05.000 received at local 10:00:03.000 after
                // 400 ms gives 2000 + 200 = 2200 ms.
                timeSpan = dt.getTime() - (new Date().getTime()) + trans / 2;

                if (l != null) {
                    l.success(result);
                }
            }

            @Override
            public void faild(JSONObject result) {
                mapChatMsgSending.remove(msg.localId);
                if (l != null) {
                    l.faild(result);
                }
            }
        });
    }

    /**
     * This is the local clock corrected by timeSpan. Before any chat message has been sent, it
     * equals the local clock.
     */
    public static long getServerTime() {
        return new Date().getTime() + timeSpan;
    }

    /**
     * Builds an incoming IMMessage from a push payload. It returns null for null input, for a
     * repeated message already stored, or when msgContent is missing.
     */
    public static IMMessage parse(final Context ct, JSONObject json) {

        if (json == null) {
            return null;
        }

        String localId = json.optString("msgID", "");

        // The existence check runs only when the payload sets "isRepeat", so a repeat with a new
        // msgID is still stored.
        if (json.optBoolean("isRepeat", false) && MessageManager.getInstance(ct).exist(localId)) {
            return null;
        }

        final String sTime = json.optString("sendTime", null);
        long time = IMMsgCenter.getServerTime();
        if (sTime != null) {
            time = DateUtil.str2Date(sTime).getTime();
        }

        // The send time doubles as the service id. sendFlag false marks the message as received
        // rather than sent.
        final long serviceId = time;
        boolean sendFlag = false;
        final String senderId = json.optString("sender", "");
        String targetId = senderId;

        JSONObject jsonContent = json.optJSONObject("msgContent");
        if (jsonContent == null) {
            return null;
        }

        // A sender still stored as "unknown" takes its name from the message's senderName. A known
        // name is not overwritten.
        User user = UserManager.getInstance(ct).getUserById(targetId);
        if ("unknown".equals(user.getName())) {
            user.setName(jsonContent.optString("senderName", ""));
            UserManager.getInstance(ct).saveUser(user);
        }

        // For group messages the conversation target becomes the group id in "rids" rather than
        // the sender. The group is created when missing, with type 2 for "group" and type 1 for
        // "fixGroup", and saved either way.
        if ("group".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
            targetId = jsonContent.optString("rids", "");

            Group g = GroupManager.getInstance(ct).getGroup(targetId);
            if (g == null) {
                g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 2);
            }
            GroupManager.getInstance(ct).saveGroup(g);
        } else if ("fixGroup".equalsIgnoreCase(jsonContent.optString("mk", "chat"))) {
            targetId = jsonContent.optString("rids", "");

            Group g = GroupManager.getInstance(ct).getGroup(targetId);

            if (g == null) {
                g = new Group(targetId, jsonContent.optString("groupName", "unknown"), 1);
            }
            GroupManager.getInstance(ct).saveGroup(g);
        }
        // IM_txt and IM_share messages get status 1, and every other type gets 0. A missing type
        // is treated as IM_txt.
        int status = 0;
        String type = jsonContent.optString("type", "IM_txt");
        if ("IM_txt".equals(type) || "IM_share".equals(type)) {
            status = 1;
        }

        IMMessage msg = new IMMessage(localId, serviceId, targetId, sendFlag, senderId, time, jsonContent, status);
        return msg;
    }

    /**
     * 消息记录
     *
     * @param ct
     * @param type
     * @param count
     * @param chatType
     * @param msg
     */
    public static synchronized void noticeList(Context ct, int type, int count, int chatType, IMMessage msg) {

        // Updates the conversation entry for msg.targetId. The method is synchronized on the
        // class, so concurrent handlers cannot interleave the read, change and save of the same
        // Notice.
        Notice notice = NoticeManager.getInstance(ct).getNotice(msg.targetId);

        String sender;

        // The preview sender is "我" for the current HTTP user. Otherwise it is the stored name of
        // the sender.
        if (msg.senderId.equals(MsgSyncCenter.getInstance(ct).getHttpUser())) {
            sender = "我";
        } else {
            User user = UserManager.getInstance(ct).getUserById(msg.senderId);
            sender = user.getName();
        }

        if (notice == null) {
            // A new entry starts with zero messages and the given chatType. An existing entry
            // keeps its chatType and only its sender is updated.
            notice = new Notice(msg.targetId, chatType, 0, msg.time, "", 0L, "", sender);
        } else {
            notice.sender = sender;
        }

        // type 0 sets the count outright, and any other type adds to it, treating a stored -1 as
        // 0. For example, -1 plus 1 gives 1, and type 0 with count 5 gives 5.
        if (type == 0) {
            notice.msgCount = count;
        } else {
            if (-1 == notice.msgCount) {
                notice.msgCount = 0;
            }

            notice.msgCount += count;
        }

        // Only a message at least as new as the current preview replaces it, so late or
        // out-of-order messages still raise the count but leave the preview alone. "senderId" is
        // written into msg.content itself before the preview is taken.
        if (msg.time >= notice.time) {

            try {
                msg.content.put("senderId", msg.senderId);
                notice.content = msg.content.toString();
            } catch (JSONException e) {
                LogUtil.exception(e);
            }

            notice.time = msg.time;
        }

        NoticeManager.getInstance(ct).saveNotice(notice);

        Intent it = new Intent(IMPubConstant.ACTION_UPDATE_NOTICE);
        it.putExtra("id", msg.targetId);

        if (ct != null) {
            sendAppBroadcast(ct, it);
        }

    }


    // 处理 单聊撤回消息通信
    public static void handleSingleWithdraw(Context ct, JSONObject jsonItem) {
        // The withdrawn message's id is read from msgContent. The targeted broadcast is sent only
        // while ChatActivity is in the foreground.
        JSONObject content = jsonItem.optJSONObject("msgContent");
        String msgId = content.optString("msgId", "");
        if (ChatActivity.isForeground) {
            Intent intent = new Intent(IMPubConstant.ACTION_SINGLE_WITHDRAW_MESSAGE);
            intent.putExtra("immessage.id", msgId);
            intent.putExtra("sender", "OTHER");
            sendAppBroadcast(ct, intent);     //发广播给 指定聊天内容页面，在更新聊天列表
        }
        { // 打开的聊天页面可能是另一个会话：本地记录和会话列表总要更新
            // The stored message is rewritten as a "sys" notice, and the conversation entry keyed
            // by the sender gets an "IM_txt" version of the same text. For a sender named A, both
            // read "A撤回了一条消息".
            String senderId = content.optString("senderId", "");
            User user = UserManager.getInstance(ct).getUserById(senderId);
            //更新本地聊天列表数据
            JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
            MessageManager.getInstance(ct).updateMessageContent(msgId, updateContent);
            //更新通知（消息）列表
            JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
            NoticeManager.getInstance(ct).updateNoticContent(senderId, noticeContent.toString());

            Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
            intentToKim.putExtra("senderId", senderId);
            sendAppBroadcast(ct, intentToKim);    //发送广播给 聊天列表页面，更新消息列表

        }
    }

    // 处理 群聊撤回消息通信
    public static void handleGroupWithdraw(Context ct, JSONObject jsonItem) {
        // The group case sends the same steps as the single case, but keys the conversation entry
        // by groupId instead of the sender. groupId is also added to both broadcasts.
        JSONObject content = jsonItem.optJSONObject("msgContent");
        String msgId = content.optString("msgId", "");
        String groupId = content.optString("groupId");
        if (ChatActivity.isForeground) {
            Intent intent = new Intent(IMPubConstant.ACTION_GROUP_WITHDRAW_MESSAGE);
            intent.putExtra("immessage.id", msgId);
            intent.putExtra("sender", "OTHER");
            intent.putExtra("groupId", groupId);
            sendAppBroadcast(ct, intent);     //发广播给 指定的群体聊天内容页面，在更新聊天列表
        }
        { // 打开的聊天页面可能是另一个会话：本地记录和会话列表总要更新
            String senderId = content.optString("senderId", "");
            User user = UserManager.getInstance(ct).getUserById(senderId);
            //更新本地聊天列表数据
            JSONObject updateContent = getWithDrawJsonObject(user.getName(), "sys");
            MessageManager.getInstance(ct).updateMessageContent(msgId, updateContent);

            //更新消息列表（通知）
            JSONObject noticeContent = getWithDrawJsonObject(user.getName(), "IM_txt");
            NoticeManager.getInstance(ct).updateNoticContent(groupId, noticeContent.toString());

            Intent intentToKim = new Intent(IMPubConstant.ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM);
            intentToKim.putExtra("senderId", senderId);
            intentToKim.putExtra("groupId", groupId);
            sendAppBroadcast(ct, intentToKim);    //发送广播给 聊天列表页面，更新消息列表

        }
    }

    /**
     * Returns a content object with the given type and the text "<name>撤回了一条消息".
     */
    private static JSONObject getWithDrawJsonObject(String user, String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            content.put("content", user + "撤回了一条消息");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 修改单聊消息状态
     *
     * @param
     */

    public static void updataSingleUnReadCount(Context ct, JSONObject jsonItem) {
        // Each entry in "msgReadNotice" sets the unread count of the stored message with that
        // virtualMsgId. Each update is broadcast only when ChatActivity is in the foreground.
        try {
            JSONObject content = jsonItem.optJSONObject("msgContent");
            JSONArray msgReadNotice = content.getJSONArray("msgReadNotice");
            String receiverId = content.optString("receiverId", "");
            for (int i = 0; i < msgReadNotice.length(); i++) {
                JSONObject object = (JSONObject) msgReadNotice.get(i);
                String virtualMsgId = object.optString("virtualMsgId", "");
                String unReadNumber = object.optString("unReadNumber", "");
                String totalNumber = object.optString("totalNumber", "");

                // 更新聊天列表未读数量
                MessageManager.getInstance(ct).unReadCount(Integer.parseInt(unReadNumber), virtualMsgId);

                // 如果聊天页面在前台再通知数据更新 数据
                if (ChatActivity.isForeground) {
                    Intent intent = new Intent(IMPubConstant.ACTION_SINGLE_UPDATAUNREADCOUNT);
                    intent.putExtra("virtualMsgId", virtualMsgId);
                    intent.putExtra("unReadNumber", unReadNumber);
                    sendAppBroadcast(ct, intent);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改群消息的读取状态
     *
     * @param
     */
    public static void updataGroupUnReadCount(Context ct, JSONObject jsonItem) {
        // Updates group unread counts through the same MessageManager call, and broadcasts the
        // same action and extras as updataSingleUnReadCount.
        try {
            JSONObject content = jsonItem.optJSONObject("msgContent");
            JSONArray msgReadNotice = content.getJSONArray("msgReadNotice");

            for (int i = 0; i < msgReadNotice.length(); i++) {
                JSONObject object = (JSONObject) msgReadNotice.get(i);
                String virtualMsgId = object.optString("virtualMsgId", "");
                String unReadNumber = object.optString("unReadNumber", "");
                String totalNumber = object.optString("totalNumber", "");
                // 更新聊天列表未读数量
                MessageManager.getInstance(ct).unReadCount(Integer.parseInt(unReadNumber), virtualMsgId);

                Log.e("count", unReadNumber);

                // 如果聊天页面在前台再通知数据更新 数据
                if (ChatActivity.isForeground) {
                    Intent intent = new Intent(IMPubConstant.ACTION_SINGLE_UPDATAUNREADCOUNT);
                    intent.putExtra("virtualMsgId", virtualMsgId);
                    intent.putExtra("unReadNumber", unReadNumber);
                    sendAppBroadcast(ct, intent);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * unicode转换文字
     */
    public static String unicode2String(String unicode) {
        StringBuffer string = new StringBuffer();
        String[] hex = unicode.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            int data = Integer.parseInt(hex[i], 16);
            string.append((char) data);
        }
        return string.toString();
    }

    /**
     * 字符串转换unicode
     */
    public static String string2Unicode(String string) {
        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            unicode.append("\\u" + Integer.toHexString(c));
        }
        return unicode.toString();

    }
}

/*
 * Holds one process-wide instance whose user id and group topic set are restored from
 * SharedPreferences whenever getInstance sees a new context. initConfig supplies hosts and ids;
 * login then stores the user id, merges server topics and starts the push client, while a
 * successful logout tears that client down. HTTP calls run one at a time on requestPool, message
 * pulls on pullPool and push reconnect attempts on retryPool, each a single daemon thread. Topic
 * changes are saved per user and sent to the broker at once when connected; otherwise subscribeAll
 * sends the whole set on the next connect.
 */
package com.selvono.msgsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 消息同步中心：IM 服务的 HTTP 请求、登录、消息拉取，以及 MQTT 推送唤醒。
 * <p>
 * HTTP: every request is a POST of the JSON body to httpHost + path (msgsync/Http), with the
 * headers X-xSimple-IMEI (device id), X-xSimple-AppKey and X-xSimple-User (the IM user id once
 * known). A reply whose errorCode is absent or 0 goes to success, any other to faild, on the
 * main thread. Login is /mchl/login (reply data.userId, data.userName, data.imageAddress),
 * logout /mchl/logout, the pull of waiting messages /mchl/getMsg ({type}, reply list[]).
 * <p>
 * Push: MQTT at mqttServer with client id mqttUserId, subscribed to "u/&lt;httpUser&gt;" and to
 * the group topics "g/&lt;id&gt;". Each push sends the setMsgCallback broadcast (extras package,
 * type) to the app's package; a push of type "dwline" calls the DwlineListeners instead,
 * unless its "imei" is this device's (its own login). Payload: JSON {type[, imei]} or a plain
 * type word. XMPP settings are only kept.
 */
public class MsgSyncCenter {

	private static final String TAG = "MsgSyncCenter";
	private static final String SP_NAME = "msgSyncCenter";
	private static final String KEY_USER = "httpUser";
	/**
	 * Prefix of the per-user preference key: user 42's group topics live under topics_42, so
	 * switching users swaps the whole set.
	 */
	private static final String KEY_TOPICS = "topics_";
	private static final String PATH_LOGIN = "/mchl/login";
	private static final String PATH_LOGOUT = "/mchl/logout";
	private static final String PATH_GET_MSG = "/mchl/getMsg";

	private static MsgSyncCenter mInstance;

	private Context ct;
	/**
	 * Every RequstListener callback is posted here, so success and faild run on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** 请求按发出的顺序依次执行（同一会话的消息按顺序到达） */
	private final ExecutorService requestPool = Executors.newSingleThreadExecutor(daemon());
	/**
	 * Separate from requestPool, so a pull never waits behind queued requests; GetMsgCallback
	 * methods run on this worker thread, not on the main thread.
	 */
	private final ExecutorService pullPool = Executors.newSingleThreadExecutor(daemon());
	/**
	 * Only schedules delayed reconnect attempts of the push client.
	 */
	private final ScheduledExecutorService retryPool = Executors.newSingleThreadScheduledExecutor(daemon());

	private String httpHost;
	private String xmppHost;
	private int xmppPort;
	private String xmppUser;
	private String xmppPwd;
	private String mqttServer;
	private String mqttUserId;
	private String appkey;

	/**
	 * Null until a login or a saved value supplies it; used for the X-xSimple-User header, the
	 * topics key and the personal push topic.
	 */
	private String httpUser;
	private String msgAction;
	/**
	 * Guarded by this; holds the set of the current httpUser.
	 */
	private final Set<String> topics = new HashSet<String>();
	/**
	 * Copy-on-write, so onPush on the MQTT thread iterates a snapshot while listeners are added
	 * from elsewhere.
	 */
	private final List<DwlineListener> dwlineListeners = new CopyOnWriteArrayList<DwlineListener>();
	/**
	 * The current push client or null; replaced by connectPush and cleared by disconnectPush, and
	 * pending retries compare against it.
	 */
	private MqttAsyncClient mqttClient;

	public interface RequstListener {
		void success(JSONObject result);

		void faild(JSONObject result);
	}

	public interface GetMsgCallback {
		void newMsg(JSONArray msgs);

		void err(JSONObject msg);
	}

	public interface DwlineListener {
		void dwline();
	}

	/**
	 * The application context is kept when available so the singleton holds no activity; a null
	 * context returns the instance unchanged.
	 */
	public static synchronized MsgSyncCenter getInstance(Context ct) {
		if (mInstance == null) {
			mInstance = new MsgSyncCenter();
		}
		if (ct != null) {
			mInstance.setContext(ct.getApplicationContext() != null ? ct.getApplicationContext() : ct);
		}
		return mInstance;
	}

	private synchronized void setContext(Context c) {
		// The same context again skips the reload, so repeated getInstance calls keep in-memory
		// state.
		if (c == ct) {
			return;
		}
		ct = c;
		// 恢复上次的用户及其群组主题
		String saved = prefs().getString(KEY_USER, null);
		// An empty saved id counts as no user.
		httpUser = saved != null && saved.length() > 0 ? saved : null;
		loadTopics();
	}

	/**
	 * 初始化配置
	 */
	public void initConfig(String httpHost, String xmppHost, int xmppPort, String xmppUser, String xmppPwd,
			String mqttServer, String mqttUserId, String appkey) {
		// Must run before login and requests: post builds its URL and headers from these fields,
		// and connectPush does nothing without mqttServer and mqttUserId.
		this.httpHost = httpHost;
		this.xmppHost = xmppHost;
		this.xmppPort = xmppPort;
		this.xmppUser = xmppUser;
		this.xmppPwd = xmppPwd;
		this.mqttServer = mqttServer;
		this.mqttUserId = mqttUserId;
		this.appkey = appkey;
	}

	public String getHttpHost() {
		return httpHost;
	}

	public synchronized String getHttpUser() {
		return httpUser;
	}

	public synchronized void setHttpUser(String id) {
		httpUser = id;
		if (ct != null) {
			// A null id is stored as a removal, which is how SharedPreferences treats a null
			// string.
			prefs().edit().putString(KEY_USER, id).apply();
		}
		// Replaces the in-memory topics with those saved for the new user, empty on a first login.
		loadTopics();
	}

	/**
	 * 推送到达时发送的广播 action
	 */
	public void setMsgCallback(String action) {
		msgAction = action;
	}

	public void addDwlineListener(DwlineListener l) {
		if (l != null) {
			dwlineListeners.add(l);
		}
	}

	/**
	 * 登录：成功后记下用户 id 并连接推送
	 */
	public void login(JSONObject json, final RequstListener l) {
		// Up to 3 tries; the caller's listener runs on the main thread after the stored state and
		// push client are updated.
		requstInBackground(PATH_LOGIN, json, 3, new RequstListener() {
			@Override
			public void success(JSONObject result) {
				JSONObject data = result.optJSONObject("data");
				// A reply without a userId keeps the previous user and its topics.
				String id = data == null ? "" : data.optString("userId", "");
				if (id.length() > 0) {
					setHttpUser(id);
				}
				// 服务端给出的群组主题（新装或换机后本地还没有）
				JSONArray t = data == null ? null : data.optJSONArray("topics");
				// Only entries starting with g/ are taken; addTopic skips ones already known.
				for (int i = 0; t != null && i < t.length(); i++) {
					if (t.optString(i).startsWith("g/")) {
						addTopic(t.optString(i));
					}
				}
				// Replaces any existing client and connects asynchronously, so l.success may run
				// before the connection is up.
				connectPush();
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

	public void logout(JSONObject json, final RequstListener l) {
		requstInBackground(PATH_LOGOUT, json, 3, new RequstListener() {
			@Override
			public void success(JSONObject result) {
				// Only a successful logout drops the push client; a failed one leaves it
				// connected. The stored user id stays either way.
				disconnectPush();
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
	 * 后台 POST 请求，结果在主线程回调
	 */
	public void requstInBackground(final String url, JSONObject json, final int tryTime, final RequstListener l) {
		// A null body is sent as {}.
		final String body = json == null ? "{}" : json.toString();
		// The single-thread pool keeps requests in submission order; each waits for the previous
		// one, retries included.
		requestPool.execute(new Runnable() {
			@Override
			public void run() {
				final JSONObject result = post(url, body, tryTime);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (l == null) {
							return;
						}
						if (isOk(result)) {
							l.success(result);
						} else {
							l.faild(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 拉取等待中的消息
	 */
	public void startGetMsg(final String type, final GetMsgCallback cb) {
		pullPool.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					// Without a type the body is {}.
					if (type != null) {
						json.put("type", type);
					}
				} catch (JSONException e) {
					Log.e(TAG, "type", e);
				}
				JSONObject result = post(PATH_GET_MSG, json.toString(), 3);
				if (cb == null) {
					return;
				}
				if (isOk(result)) {
					JSONArray list = result.optJSONArray("list");
					// A missing list becomes an empty array, so newMsg never receives null.
					cb.newMsg(list == null ? new JSONArray() : list);
				} else {
					cb.err(result);
				}
			}
		});
	}

	public void addTopic(String topic) {
		// The set change and its saving happen under the lock, the broker call below outside it; a
		// null or already present topic returns at once.
		synchronized (this) {
			if (topic == null || !topics.add(topic)) {
				return;
			}
			saveTopics();
		}
		// Read once into a local so the check and the call use the same client; while
		// disconnected, subscribeAll picks the topic up on the next connect.
		MqttAsyncClient c = mqttClient;
		if (c != null && c.isConnected()) {
			try {
				c.subscribe(topic, 1);
			} catch (MqttException e) {
				Log.e(TAG, "subscribe " + topic, e);
			}
		}
	}

	public void deleteTopic(String topic) {
		synchronized (this) {
			// Mirror of addTopic: an unknown topic returns at once, and the broker is only told
			// when connected.
			if (topic == null || !topics.remove(topic)) {
				return;
			}
			saveTopics();
		}
		MqttAsyncClient c = mqttClient;
		if (c != null && c.isConnected()) {
			try {
				c.unsubscribe(topic);
			} catch (MqttException e) {
				Log.e(TAG, "unsubscribe " + topic, e);
			}
		}
	}

	private JSONObject post(String path, String body, int tryTime) {
		Map<String, String> header = new HashMap<String, String>();
		// Each header is sent only when its value is set, so requests before login carry no user
		// header.
		if (mqttUserId != null) {
			header.put("X-xSimple-IMEI", mqttUserId);
		}
		if (appkey != null) {
			header.put("X-xSimple-AppKey", appkey);
		}
		String user = getHttpUser();
		if (user != null) {
			header.put("X-xSimple-User", user);
		}
		// Host and path are joined directly, and the paths already start with a slash; without
		// initConfig the URL is null.
		String url = httpHost == null ? null : httpHost + path;
		return Http.request(url, Http.HTTP_TYPE.post, header, body, null, tryTime);
	}

	private static boolean isOk(JSONObject result) {
		// Compared as text, so 0 and "0" both succeed, a missing errorCode succeeds, and 1001 goes
		// to faild.
		Object code = result.opt("errorCode");
		return code == null || "0".equals(String.valueOf(code));
	}

	private SharedPreferences prefs() {
		// Needs ct to be set; every caller checks or has just set it.
		return ct.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	private synchronized void loadTopics() {
		topics.clear();
		if (ct != null && httpUser != null) {
			// Copies the stored set into topics, leaving the instance SharedPreferences returned
			// untouched.
			topics.addAll(prefs().getStringSet(KEY_TOPICS + httpUser, new HashSet<String>()));
		}
	}

	private void saveTopics() {
		if (ct != null && httpUser != null) {
			// Stores a copy, since a set handed to SharedPreferences must not change afterwards.
			prefs().edit().putStringSet(KEY_TOPICS + httpUser, new HashSet<String>(topics)).apply();
		}
	}

	/* ******************************* MQTT 推送 ******************************* */

	private synchronized void connectPush() {
		// At most one client exists: any previous one is closed first.
		disconnectPush();
		// Without a user there is no personal topic to subscribe to.
		if (mqttServer == null || mqttUserId == null || httpUser == null) {
			return;
		}
		try {
			// MemoryPersistence keeps in-flight QoS 1 state only in memory.
			final MqttAsyncClient client = new MqttAsyncClient(mqttServer, mqttUserId, new MemoryPersistence());
			client.setCallback(new MqttCallbackExtended() {
				@Override
				public void connectComplete(boolean reconnect, String serverURI) {
					// Runs after the first connect and after each automatic reconnect; with a
					// clean session the broker forgets subscriptions, so all are sent again.
					subscribeAll(client);
				}

				@Override
				public void connectionLost(Throwable cause) {
					// Only logged; automatic reconnect brings the client back, and connectComplete
					// then resubscribes.
					Log.w(TAG, "push connection lost", cause);
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					// Runs on the MQTT client's thread.
					onPush(new String(message.getPayload(), java.nio.charset.StandardCharsets.UTF_8));
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			// Stored before connecting, so the retry check in connect sees this client as current.
			mqttClient = client;
			connect(client);
		} catch (MqttException e) {
			Log.e(TAG, "push", e);
		}
	}

	private void connect(final MqttAsyncClient client) {
		MqttConnectOptions options = new MqttConnectOptions();
		// Automatic reconnect covers connections lost after a success; keep-alive is 60 s and the
		// connect timeout 10 s.
		options.setAutomaticReconnect(true);
		options.setCleanSession(true);
		options.setKeepAliveInterval(60);
		options.setConnectionTimeout(10);
		try {
			client.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					// 首次连接失败不会自动重连，稍后再试
					Log.w(TAG, "push connect failed", e);
					// Retries every 30 s until connected; once disconnectPush or a new connectPush
					// replaces the client, the pending retry gives up.
					retryPool.schedule(new Runnable() {
						@Override
						public void run() {
							if (mqttClient == client && !client.isConnected()) {
								connect(client);
							}
						}
					}, 30, TimeUnit.SECONDS);
				}
			});
		} catch (MqttException e) {
			Log.e(TAG, "push connect", e);
		}
	}

	private synchronized void disconnectPush() {
		// Cleared first so scheduled retries for this client give up.
		final MqttAsyncClient client = mqttClient;
		mqttClient = null;
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				// A connected client gets up to 1 s for the disconnect to finish.
				client.disconnectForcibly(1000);
			} else {
				// 首次连接还在进行时 close 会失败：先强制断开（不发 DISCONNECT）
				client.disconnectForcibly(0, 0, false);
			}
			// After close the client cannot be reused; connectPush always builds a new one.
			client.close();
		} catch (MqttException e) {
			Log.w(TAG, "push disconnect", e);
		}
	}

	private void subscribeAll(MqttAsyncClient client) {
		List<String> list = new ArrayList<String>();
		synchronized (this) {
			// User 42 with group g/7 subscribes to u/42 and g/7, all at QoS 1.
			list.add("u/" + httpUser);
			list.addAll(topics);
		}
		int[] qos = new int[list.size()];
		for (int i = 0; i < qos.length; i++) {
			qos[i] = 1;
		}
		try {
			client.subscribe(list.toArray(new String[0]), qos);
		} catch (MqttException e) {
			Log.e(TAG, "subscribe", e);
		}
	}

	private void onPush(String payload) {
		String type = null;
		String imei = null;
		try {
			JSONObject json = new JSONObject(payload);
			// A JSON object without type gives a null type; imei is null when absent.
			type = json.has("type") ? json.optString("type") : null;
			imei = json.optString("imei", null);
		} catch (JSONException e) {
			// Non-JSON payloads are taken whole, trimmed, as the type; a blank one gives null.
			type = payload.trim().length() == 0 ? null : payload.trim();
		}
		// A dwline push never reaches the broadcast, whether or not listeners act on it.
		if ("dwline".equals(type)) {
			// 本设备自己的登录不算异地登录
			if (imei != null && imei.equals(mqttUserId)) {
				return;
			}
			// Each listener gets its own main-thread post.
			for (final DwlineListener l : dwlineListeners) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						l.dwline();
					}
				});
			}
			return;
		}
		Context c = ct;
		// Without a context or action, non-dwline pushes are dropped.
		if (c == null || msgAction == null) {
			return;
		}
		Intent intent = new Intent(msgAction);
		// Limited to this app's package; a null type sends the broadcast without a type extra.
		intent.setPackage(c.getPackageName());
		intent.putExtra("package", c.getPackageName());
		if (type != null) {
			intent.putExtra("type", type);
		}
		c.sendBroadcast(intent);
	}

	/**
	 * Daemon threads named after TAG, so the pools never keep the JVM alive.
	 */
	private static ThreadFactory daemon() {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG);
				t.setDaemon(true);
				return t;
			}
		};
	}
}

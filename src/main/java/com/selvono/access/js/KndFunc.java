/*
 * Exposes native Android features to the JavaScript of a WebView page: each @JavascriptInterface
 * method takes a JSON string, reads its fields (often a sCallback and fCallback page function
 * name), performs an action such as proxying an HTTP request, uploading or downloading a file,
 * reading contacts, locating the device, sharing, paying or opening another screen, and answers by
 * loading a javascript: URL into mWebView. Replies go through callBackHtml, which posts to
 * mHandler, so methods that answer the page need the three-argument constructor. Many methods cast
 * mContext to Activity, and the popup input methods cast it to WebViewActivity, so the context
 * must be such a screen. mIMFileDao is shared by goUpload, goDownload and browseImages to remember
 * earlier transfers, and jsonc, popupWindow, input_et and mPopupWindow_rili hold state between
 * calls. Most JSON parse failures end in the parameter-error toast, and some are only logged.
 */
package com.selvono.access.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.gaodemap.GaodeMapInstance;
import com.selvono.access.gaodemap.entity.BLocation;
import com.selvono.access.util.BitmapUtil;
import com.selvono.app.other.GaodeMapActivity2;
import com.selvono.app.other.ImageViewActivity;
import com.selvono.app.other.Map_change_error_Activity;
import com.selvono.app.other.Open_Map_Activity;
import com.selvono.app.other.SettingActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.app.other.WebViewOtherActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.IMFileDao;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.remind.RemindUtil;
import com.selvono.remind.entity.RemindEvent;
import com.selvono.utils.AppManager;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.IMFileManager;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.panda.safe.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KndFunc {

	/**
	 * Target width, height and quality that fileDispose passes to BitmapUtil.bitmapToString when
	 * it returns a preview image to the page.
	 */
	private static final int mWidth = 150;
	private static final int mHeight = 150;
	private static final int mQuality = 80;

	private static final String TAG = "KND";

	/**
	 * Handler that callBackHtml, callBackHtmlReq, getContacts and insertContact post to, so
	 * WebView.loadUrl runs on the handler's thread and not on the JavaScript bridge thread that
	 * calls these methods.
	 */
	private Handler mHandler = null;
	/**
	 * Page that receives the javascript: callbacks and that the two input popups are anchored to;
	 * each callback checks it for null before loading.
	 */
	private WebView mWebView = null;
	private Context mContext;
	/**
	 * Local record of earlier uploads (keyed by path and size) and downloads (keyed by sha or
	 * URL), used to skip repeat transfers.
	 */
	private IMFileDao mIMFileDao;

	// 初始化
	public KndFunc(Context context, Handler handler, WebView webview) {
		// Used when the object is registered on a WebView; all three references are kept so
		// results can be posted back into the page.
		mWebView = webview;
		mHandler = handler;
		mContext = context;
		mIMFileDao = new IMFileDao(mContext);
	}

	// 初始化
	public KndFunc(Context context) {
		// Leaves mHandler and mWebView null, so this instance suits only methods that don't reply
		// to the page or show a popup.
		mContext = context;
		mIMFileDao = new IMFileDao(mContext);

	}

	// *********************消息类型0********************//
	/**
	 * 获取登录用户信息
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void getLoginInfo(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// A missing sCallback falls back to the fixed page function KND.NativeCb.setLoginInfo,
			// unlike the other methods that have no default.
			String sCallback = jo.optString("sCallback",
					"KND.NativeCb.setLoginInfo");
			// The in-memory DataCache is checked first; only when it holds nothing is the stored
			// preference read, with "{}" as the value when that is absent too.
			String login_info = (String) DataCache.getInstance().get("user_info");
			if (TextUtils.isEmpty(login_info)) {
				login_info = PreferenceUtils.getInstance().getString(
						"user_info", "{}");
			}
			// If the stored text isn't valid JSON, the JSONException branch shows the
			// parameter-error toast and the page gets no callback.
			JSONObject jsonObject = new JSONObject(login_info);
			// Adds the app host and a status bar height that is always 0 before the object is
			// handed to the callback as JSON text.
			jsonObject.put("host", "https://www.app-host.example/");
			jsonObject.put("statusBarHeight", 0);
			callBackHtml(sCallback, jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 获取手机状态栏高度
	 * 
	 * @param context
	 * @return
	 */
	private static int getStatusHeight(Context context) {
		// Takes the top edge of the visible window frame as the status bar height; context must be
		// an Activity because its window is read.
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusHeight = frame.top;
		// A frame top of 0 falls back to the framework's status_bar_height dimension id read by
		// reflection, converted to pixels; any exception leaves the result at 0.
		if (statusHeight == 0) {
			try {
				Class<?> localClass = Class.forName("com.android.internal.R$dimen");
				Object localObject = localClass.newInstance();
				int i5 = Integer.parseInt(localClass.getField("status_bar_height")
						.get(localObject).toString());
				statusHeight = context.getResources().getDimensionPixelSize(i5);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	// 将px值转换为dp值，保证尺寸大小不变
	public static float px2dp(Context context, float pxValue) {
		// Divides by the screen density without rounding: 300 px at density 2.0 gives 150 dp, at
		// density 3.0 gives 100 dp.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (pxValue / scale);
	}

	/**
	 * 接口通用请求
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void reqInterfaceProxy(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// reqURL is the target, reqType the method name, sCallback and fCallback the page
			// functions for success and failure, and nativeDecode "1" asks for the response not to
			// be decrypted.
			String reqURL = jo.optString("reqURL");
			String reqType = jo.optString("reqType");
			String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");
			String nativeDecode = jo.optString("nativeDecode", "0");

			// The offline check runs before URL validation, so with no network the page gets the
			// network message even for an empty reqURL; both errors reach fCallback as
			// {status:"error",msg:...} and stop the request.
			if (!Util.isNetConnect(mContext)) {
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources()
							.getString(R.string.net_unavailable_prompt));
				} catch (JSONException e) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
			}

			if (TextUtils.isEmpty(reqURL)) {
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources()
							.getString(R.string.html_address_is_null));
				} catch (JSONException e) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
			}

			// header
			java.util.HashMap<String, String> headerData = new java.util.HashMap<String, String>();
			JSONObject header = jo.optJSONObject("header");
			if (header != null) {
				try {
					@SuppressWarnings("rawtypes")
					Iterator keys = header.keys();
					while (keys.hasNext()) {
						Object objKey = keys.next();
						String key = objKey.toString();
						String value = header.optString(key);
						headerData.put(key, value);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// The login session cookie is added only for relative URLs or URLs on the app host; it
			// replaces any Cookie header the page supplied.
			if (isAppUrl(reqURL)) {
				String session = OkHttpManager.getXWebLonginSession();
				headerData.put("Cookie", session);
			}

			// 参数
			java.util.HashMap<String, String> postData = new java.util.HashMap<String, String>();
			// Form parameters come from the "datas" object and are flattened to strings the same
			// way as the headers.
			JSONObject datas1 = jo.optJSONObject("datas");
			if (datas1 != null) {
				try {
					@SuppressWarnings("rawtypes")
					Iterator keys = datas1.keys();
					while (keys.hasNext()) {
						Object objKey = keys.next();
						String key = objKey.toString();
						String value = datas1.optString(key);
						postData.put(key, value);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// A non-empty body selects the raw-string POST type when reqType isn't get, put or
			// delete; the body is set on the request for every method.
			String body = jo.optString("body");

			OkHttpManager.REQUEST_TYPE type = null;
			// reqType is matched case-insensitively: "GET" gives get, "post" or a missing value
			// with body "{...}" gives postString, and a missing value with no body gives a form
			// post.
			if ("get".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.get;
			} else if ("put".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.put;
			} else if ("delete".equalsIgnoreCase(reqType)) {
				type = OkHttpManager.REQUEST_TYPE.delete;
			} else {
				if (!TextUtils.isEmpty(body)) {
					type = OkHttpManager.REQUEST_TYPE.postString;
				} else {
					type = OkHttpManager.REQUEST_TYPE.post;
				}
			}

			OkRequest request = OkHttpManager.request(mContext, type);
			request.setUrl(reqURL);
			request.setContent(body);
			request.setHeaders(headerData);
			request.setParams(postData);
			// Only the exact string "1" turns decryption off; the default "0" and any other value
			// keep it on.
			if (nativeDecode.equals("1")) {
				request.setNoDecrypt(true);
			} else {
				request.setNoDecrypt(false);
			}
			// No loading indicator is shown; the result arrives through ReqInterfaceProxy, which
			// sends success to sCallback and failure to fCallback.
			request.setShowLoading(false);
			request.execute(new ReqInterfaceProxy(sCallback, fCallback));

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	// 判断请求地址是否为应用自身服务器（相对地址或同源地址）
	public static boolean isAppUrl(String url) {
		// Trims and parses the URL; a URL with neither scheme nor host, such as "api/list", is a
		// relative path and counts as the app's own server.
		Uri target = Uri.parse(url.trim());
		String host = target.getHost();
		if (target.getScheme() == null && host == null) {
			return true;
		}
		Uri app = Uri.parse("https://www.app-host.example/");
		return app.getScheme().equalsIgnoreCase(target.getScheme())
				&& app.getHost().equalsIgnoreCase(host)
				&& app.getPort() == target.getPort();
	}

	/**
	 * 关闭本地页面；若由闪屏页跳转而来，则跳转至首页。
	 */
	@JavascriptInterface
	public void goNative() {
		// Hides the keyboard first, then opens the home page when PubConstant.isShowAD says the
		// screen was reached from the splash flow, otherwise finishes the current Activity.
		if (mContext != null) {
			KeyBoardUtils.closeKeybord(mContext);
			if (PubConstant.isShowAD) {
				startMainActivity();
			} else {
				((Activity) mContext).finish();
			}
		}
	}

	/**
	 * PubConstant.isShowAD是否为true控制是否为闪屏页跳转过来的
	 */
	private void startMainActivity() {
		// Clearing the flag first makes later goNative calls finish the screen normally instead of
		// reopening home.
		PubConstant.isShowAD = false;
		Intent intent = new Intent(mContext, WebViewActivity.class);
		// The home page lives in the unzipped package directory; the current Activity is finished
		// after the launch so back doesn't return to it.
		String path = "file://"+FilePathUtils.getInstance().getDefaultUnzipFile() +"/package/home/index.html";
		intent.putExtra("htmlPath", path);
		AppManager.getAppManager().startActivity(mContext, intent);
		((Activity) mContext).finish();
	}

	/**
	 * ***********关闭本地页面**************** 跳转至上一级页面，但需要把跳转过来时带过来的方法名称 和 返回参数返回到上一级页面。
	 * 
	 */
	@JavascriptInterface
	public void goNative(String datas) {
		// The string "1" is posted on the default EventBus before datas is examined, so
		// subscribers are told even when datas turns out to be malformed.
		Log.e("Tag","带参数的返回");
		EventBus.getDefault().post("1");
		// null or empty datas behaves like goNative(); otherwise callFun and param are handed back
		// to the launching screen as extras with result code 200 and the Activity finishes.
		if (datas == null || datas.equals("")) {
			if (mContext != null) {
				KeyBoardUtils.closeKeybord(mContext);
				if (PubConstant.isShowAD) {
					startMainActivity();
				} else {
					((Activity) mContext).finish();
				}
			}
		} else {
			try {
				// A parse error is only logged; the Activity stays open and no result is set.
				JSONObject json = new JSONObject(datas);
				String callFun = json.optString("callFun");
				String param = json.optString("param");

				if (mContext != null) {
					KeyBoardUtils.closeKeybord(mContext);
					Intent mIntent = new Intent();
					mIntent.putExtra("callFun", callFun);
					mIntent.putExtra("param", param);
					((Activity) mContext).setResult(200, mIntent);
					((Activity) mContext).finish();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 关闭本地页面 关闭当前原生窗口，返回上一级页面。
	 * 
	 */
	@JavascriptInterface
	public void goBack() {
		// Finishes without the splash-flow check that goNative() makes, so it always returns to
		// the previous screen.
		if (mContext != null) {
			KeyBoardUtils.closeKeybord(mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * ******************检查当前网络状态*******************
	 * 
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void checkNetwork(String datas) {
		// state becomes true only when there is an active network that reports itself available.
		boolean state = false;
		try {
			JSONObject jo = new JSONObject(datas);
			String sCallback = jo.optString("sCallback");
			String type = jo.optString("type");
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				state = mNetworkInfo.isAvailable();
			}
			// type "netstate" returns bare true or false; "nettype" returns the quoted type name
			// such as "WIFI"; other types return quoted "state/name", e.g. "true/MOBILE".
			if ("netstate".equals(type)) {
				callBackHtml(sCallback, "" + state);
			} else {
				if (mNetworkInfo != null) {
					String name = mNetworkInfo.getTypeName();
					if ("nettype".equals(type)) {
						callBackHtml(sCallback, JSONObject.quote(name));
					} else {
						callBackHtml(sCallback, JSONObject.quote(state + "/" + name));
					}
				} else {
					// With no active network every type except "netstate", including "nettype",
					// returns the quoted text "false/".
					callBackHtml(sCallback, JSONObject.quote(state + "/"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	// 调用原生的成功失败方法的回调,回调到Html中去
	private void callBackHtml(final String name, final String value) {
		// Inserts value as raw JavaScript into a call of the named function, so value must already
		// be a valid expression such as JSON text, a quoted string or true/false; an empty value
		// calls name() with no argument.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					String url = null;
					if (TextUtils.isEmpty(value)) {
						url = "javascript:" + name + "();";
					} else {
						// Turns JSON's escaped "\/" back into "/", e.g. "a\/b" becomes "a/b",
						// before the text goes into the URL.
						String v = value.replaceAll("\\\\/", "/");
						url = "javascript:" + name + "(" + v + ");";
					}
					mWebView.loadUrl(url);
				}
			}
		});
	}

	// 调用原生的成功失败方法的回调,回调到Html中去
	private void callBackHtmlReq(final String name, final String value1) {
		// Unlike callBackHtml, passes the result as one single-quoted string argument; if value1
		// isn't JSON, val stays null and the function is called with no argument.
		String val = null;
		try {
			JSONObject json = new JSONObject(value1);
			JSONArray data = json.optJSONArray("data");
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					// Each element of the top-level "data" array that has a summary gets it
					// URL-encoded as UTF-8, e.g. "a b" becomes "a+b", which also encodes any
					// quotes inside it.
					if (object.has("summary")) {
						try {
							object.put("summary",
									URLEncoder.encode(object.optString("summary"), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
			val = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String value = val;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					if (TextUtils.isEmpty(value)) {
						mWebView.loadUrl("javascript:" + name + "();");
					} else {
						mWebView.loadUrl("javascript:" + name + "('" + value + "');");
					}
				}
			}
		});
	}

	/**
	 * ************* 拨打电话********************
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void openPhone(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			String phoneNum = jo.optString("phoneNum");
			// An empty number shows a toast; a single number is dialled through Util.goCallPhone;
			// a comma-separated list such as "a,b" is split and offered to Util.selectCallPhone
			// for a choice.
			if (Util.isNull(phoneNum)) {
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.phone_is_null));
			} else if (!phoneNum.contains(",")) {
				Util.goCallPhone(mContext, phoneNum);
			} else {
				String[] phoneNums = phoneNum.split(",");
				Util.selectCallPhone(mContext, phoneNums);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * ******************** 发送短信******************
	 * 
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void openMsg(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			String to = jo.optString("to");
			String message = jo.optString("message");
			// Commas in the recipient list become semicolons, so "a,b" is sent as smsto:a;b; the
			// message text goes in the sms_body extra.
			to = to.replaceAll("\\,", "\\;");
			Uri uri = Uri.parse("smsto:" + to);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", message);
			mContext.startActivity(it);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	/**
	 * ********************发送邮部*******************
	 * 
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void openEmail(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			final String recemail = jo.optString("recemail");
			final String emailTitle = jo.optString("emailtitle");
			final String emailContent = jo.optString("emailcontent");
			final String attachmentName = jo.optString("attachmentName");
			final String attachmentBase64 = jo.optString("attachmentBase64");
			// Both attachment name and base64 content must be present; the content is written into
			// the default file directory on a background task and the mail is composed in
			// onPostExecute, while without them it is composed at once.
			if (!Util.isNull(attachmentName) && !Util.isNull(attachmentBase64)) {
				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File file = null;
						try {
							file = new File(
									FilePathUtils.getInstance().getDefaultFilePath(),
									attachmentName);
							BitmapUtil.addRecodeToSDCardCache(attachmentBase64,
									file);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed write leaves file null, so the mail still opens, only
							// without an attachment.
							file = null;
						}
						return file;
					}

					@Override
					protected void onPostExecute(File file) {
						sendEmail(recemail, emailTitle, emailContent, file);
					}
				}.execute();
			} else {
				sendEmail(recemail, emailTitle, emailContent, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	private void sendEmail(String recemail, String emailTitle, String emailContent, File file) {
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		// A generic octet-stream type lets the chooser list apps that accept ACTION_SEND; the
		// single address is wrapped in an array because EXTRA_EMAIL takes a list.
		email.setType("application/octet-stream");
		// 设置邮件地址
		String[] emailReciver = new String[] { recemail };
		email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
		// 设置邮件标题
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
		// 设置邮件内容
		email.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
		// 设置要发送的文件
		if (file != null) {
			email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		// 调用系统的邮件系统
		mContext.startActivity(Intent.createChooser(email, mContext.getString(R.string.select_mail_app)));
	}

	/**
	 * ********************设置首页消息数目*******************
	 * 
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void countNews(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			String type = jo.optString("type");
			String shortCode = jo.optString("shortCode");
			String news = jo.optString("news");
			// The count is stored in DataCache under shortCode, then REFRESH_QIPAO is broadcast so
			// listening screens reread it.
			DataCache.getInstance().put(shortCode, news);
			// 发送广播刷新应用
			mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/*************************我是分割线*********************************/

	/**
	 * *************** 名片**************************** 扫描名片信息。
	 * 
	 * @param datas
	 */

	@JavascriptInterface
	public void bcardScan(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// capture调用系统拍照功能。 store扫描本地的图片进行名片的识别
			String bcardType = jo.optString("bcardType");
			final String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");
			String uploadUrl = jo.optString("uploadUrl");
			int type;
			// Any bcardType other than "capture", including a missing one, selects type 2.
			if ("capture".equals(bcardType)) {
				type = 1;
			} else {
				type = 2;
			}
			AccessInstance.getInstance(mContext).goVCardDiscern(uploadUrl,
					mContext, type, new AccessInstance.AccessCallBack() {
						@Override
						public void success(String str) {
							// The recognizer's result string is handed to the page unchanged, so
							// it must already be a valid JavaScript value.
							callBackHtml(sCallback, str);
						}

						@Override
						public void error(String str) {
							// Every failure is reported as {status:"cancel"} to fCallback,
							// whatever message the recognizer gave.
							JSONObject jo = new JSONObject();
							try {
								jo.put("status", "cancel");
							} catch (JSONException e) {
							}
							callBackHtml(fCallback, jo.toString());
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * ********************** 上传文件********************************
	 * 
	 * 1.指定上传的服务器地址。
	 * <p>
	 * 2.参数以文本文件的形式发送
	 * <p>
	 * 3.指定需要上传的文件
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void goUpload(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// 指定上传的服务器地址
			final String url = jo.optString("url");
			// 指定需要上传的文件 本地地址
			final String filePath = jo.optString("filePath");
			// 参数以文本文件的形式发送
			String datas1 = jo.optString("datas");
			final String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");
			// Uploads go only to app-host URLs; any other URL gets a quoted failure message at
			// fCallback and no request is made.
			if (!isAppUrl(url)) {
				callBackHtml(fCallback, JSONObject.quote(mContext.getString(R.string.upload_failure)));
				return;
			}
			File file1 = new File(filePath);
            // A missing file shows a toast and sends no callback to the page.
            if (!file1.exists()) {
                ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.txt_file_not_exit));
                return;
            }
			final String fileSize = "" + file1.length();
			// A previous upload is looked up by path plus byte size; a hit skips the network and
			// replays the stored server response to sCallback, so a file whose size changed is
			// uploaded again.
			String oldStr = mIMFileDao.getUploadInfo(filePath, fileSize);
			// The extension is the text after the last dot and is compared case-sensitively, so
			// "PNG" or "jpeg" files are never compressed; a path with no dot yields the whole
			// path.
			String newStr = filePath.substring(filePath.lastIndexOf(".") + 1);
			File uploadFile = file1;
			// 0.5 * 1024 * 1024 is 524288 bytes; a 600 KB jpg is scaled with compressBySize(320,
			// 480) and written to cache/upload under its own name, and if that throws the original
			// file is sent.
			if (("png".equals(newStr) || "jpg".equals(newStr))
					&& Integer.parseInt(fileSize) > 0.5 * 1024 * 1024) {
				try {
					Bitmap bit_map = BitmapUtil.compressBySize(filePath, 320, 480);
					File compressed = new File(new File(mContext.getCacheDir(), "upload"), file1.getName());
					BitmapUtil.addBitmapToSDCardCache(bit_map, compressed);
					uploadFile = compressed;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// The file goes as multipart form field "file"; the cache key keeps the original path
			// and size even when the compressed copy is sent, so the next call for the same source
			// hits the cache.
			if (Util.isNull(oldStr)) {
				OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form)
						.setUrl(url).addFormFile("file", uploadFile)
						.execute(new NetCallbckListenner() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								String result = jsonObject.toString();
								callBackHtml(sCallback, result);
								try {
									// The response is stored with the server's uuid after the page
									// has already been answered, so a storage failure is only
									// logged.
									mIMFileDao.addUploadInfo(result,jsonObject.optString("uuid"), filePath, fileSize);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(String errorMessage) {
								callBackHtml(fCallback, JSONObject.quote(errorMessage));
							}
						});
			} else {
				callBackHtml(sCallback, oldStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * *************** 下载文件****************************** 1.指定下载的服务器地址。
	 * <p>
	 * 2.指定需要保存到本地的文件路径
	 * 
	 * @param datas
	 */

	@JavascriptInterface
	public void goDownload(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			final String type = jo.optString("type");
			final String endBack = jo.optString("endBack");
			final String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");
			final JSONObject fileJson = jo.optJSONObject("file");
			// A missing "file" object leaves fileJson null and the call ends in the generic catch,
			// which only logs.
			final String url = fileJson.optString("url");
			final String sha = fileJson.optString("sha");
			final String name = fileJson.optString("name");
			
			// jsonc is a {status:true} payload built once per instance and reused as the success
			// answer on the legacy download path.
			if (jsonc == null) {
				jsonc = new JSONObject();
				try {
					jsonc.put("status", true);// 是否成功
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 新文件机制
			if (url == null || url.indexOf("&sha=") != -1) {
				String str = mIMFileDao.getDownloadInfo(sha);
				if (!Util.isNull(str) && new File(str).exists()) {
					// On this path sCallback is answered only by fileDispose, so endBack "0" or
					// "2" sends nothing back to the page; failures pass the quoted error to
					// fCallback.
					fileDispose(type, sCallback, endBack, str);
				} else {
					int id = IMFileManager.getInstance(mContext).addDownloadItem(
							fileJson.toString(), FilePathUtils.getInstance()
									.getDefaultFilePath());
					IMFileManager.getInstance(mContext).download(id, url,
							new IMFileManager.FileTransCallback() {
								@Override
								public void onSucess(final String info) {
									fileDispose(type, sCallback, endBack, info);
									String jsonfile = fileJson.toString().replaceAll("\\\\/", "/");
									mIMFileDao.addDownloadInfo(jsonfile, sha,
											info, "" + new File(info).length());
								}

								@Override
								public void onProgress(int pos) {
								}

								@Override
								public void onFaild(String err) {
									callBackHtml(fCallback, JSONObject.quote(err));
								}
							});
				}
				return;
			}

			// 是否存在现在的老的本地文件
			if (!TextUtils.isEmpty(name)) {
				File file = new File(FilePathUtils.getInstance()
						.getDefaultFilePath(), name);
				if (file != null && file.isFile() && file.exists()
						&& file.length() > 0) {
					fileDispose(type, sCallback, endBack, file.getAbsolutePath());
					// fileDispose may already have called sCallback for endBack "1" or "3", so the
					// page can receive two calls: the image data and then {status:true}.
					callBackHtml(sCallback, jsonc.toString());
					return;
				}
			}

			// Otherwise the stored records are keyed by URL; a recorded file that still exists
			// skips the download.
			String str = mIMFileDao.getDownloadInfo(url);
			if (!Util.isNull(str) && new File(str).exists()) {
				fileDispose(type, sCallback, endBack, str);
				callBackHtml(sCallback, jsonc.toString());
			} else {
				// The download is saved under name; on success the file is processed, recorded
				// with its size, and sCallback gets {status:true}; on failure fCallback receives
				// the quoted URL rather than an error message.
				OkHttpManager.download(mContext).setUrl(url).setFileName(name)
						.execute(new FileCallbackListenner() {
							@Override
							public void onBefore() {
							}

							@Override
							public void inProgress(long old, long current) {
							}

							@Override
							public void onResponse(File saveFile) {
								fileDispose(type, sCallback, endBack, saveFile.getAbsolutePath());
								String  jsonfile=fileJson.toString().replaceAll("\\\\/", "/");
								mIMFileDao.addDownloadInfo(jsonfile, url,
										saveFile.getAbsolutePath(), ""
												+ saveFile.length());
								callBackHtml(sCallback, jsonc.toString());
							}

							@Override
							public void onError(Exception e) {
								callBackHtml(fCallback, JSONObject.quote(url));
							}
						});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		} catch (Exception e) {
			String param = e.toString();
			Log.e("tag", param);
			e.printStackTrace();
		}
	}

	/**
	 * 三种文件的处理
	 * 
	 * @param type
	 * @param sCallback
	 * @param endBack
	 * @param saveFile
	 */
	private void fileDispose(String type, String sCallback, String endBack,
			String saveFile) {
		// endBack picks the follow-up: "0" nothing, "1" returns a base64 thumbnail in {imgData},
		// "2" opens the file (by type when given, else by the file alone), "3" opens it and also
		// returns the thumbnail; other values do nothing.
		if ("0".equals(endBack)) {

		} else if ("1".equals(endBack)) {
			try {
				JSONObject jo = new JSONObject();
				String imgData = BitmapUtil.bitmapToString(saveFile, mWidth, mHeight, mQuality);
				jo.put("imgData", imgData);
				callBackHtml(sCallback, jo.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("2".equals(endBack)) {
			if (Util.isNull(type)) {
				AccessInstance.getInstance(mContext).openFile(saveFile);
			} else {
				AccessInstance.getInstance(mContext).openFileByType(type, saveFile);
			}
		} else if ("3".equals(endBack)) {
			if (Util.isNull(type)) {
				AccessInstance.getInstance(mContext).openFile(saveFile);
			} else {
				AccessInstance.getInstance(mContext).openFileByType(type, saveFile);
			}
			try {
				JSONObject jo = new JSONObject();
				String imgData = BitmapUtil.bitmapToString(saveFile, mWidth, mHeight, mQuality);
				jo.put("imgData", imgData);
				callBackHtml(sCallback, jo.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ********************** 地图展示*******************************
	 * 
	 * 打开地图展示具体位置
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void showMyLocation(String datas) {
		// Both branches start location with the same title, so the content of datas makes no
		// difference.
		if (datas != null) {
			GaodeMapInstance.getInstance().startLocation(mContext,
					mContext.getResources().getString(R.string.sign_in_location));
		} else {
			GaodeMapInstance.getInstance().startLocation(mContext,
					mContext.getResources().getString(R.string.sign_in_location));
		}
	}

	public void showMyLocationhcy() {
		// Same location start as showMyLocation but titled with the open_map string; it has no
		// JavascriptInterface annotation, so only native code can call it.
		GaodeMapInstance.getInstance().startLocation(mContext,
				mContext.getResources().getString(R.string.open_map));
	}

	/**
	 * ************** 获取当前坐标***************************
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void getCurrentCoordinate(String datas) {
		// Delegates entirely to getQDLocationInfo, so both names take the same JSON and answer the
		// same way.
		getQDLocationInfo(datas);
	}

	/**
	 * 获取高德用签到学的地图信息
	 * 
	 * @param datas
	 *            :
	 */
	@JavascriptInterface
	public void getQDLocationInfo(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			final String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");

			// Without a network the page gets {status:"error",msg:...} at fCallback and no
			// location request is made.
			if (!Util.isNetConnect(mContext)) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("status", "error");
					jsonObject.put("msg", mContext.getResources().getString(R.string.network_interrupt));
				} catch (JSONException e) {
				}
				callBackHtml(fCallback, jsonObject.toString());
				return;
			}

			GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {
				@Override
				public void result(boolean flag, BLocation location) {
					try {
						JSONObject jsonObject = new JSONObject();
						// On success the page receives status as the string "true" with
						// coordinates and address parts; "adcode" is filled from the location's
						// streetNumber field. Failure sends {status:"error"} to fCallback.
						if (flag) {
							jsonObject.put("status", "true");
							jsonObject.put("latitude", location.lantitude);
							jsonObject.put("longitude", location.longitude);
							jsonObject.put("province", location.province);
							jsonObject.put("city", location.city);
							jsonObject.put("district", location.district);
							jsonObject.put("address", location.addStrAll);
							jsonObject.put("adcode", location.streetNumber);
							jsonObject.put("cityCode", location.citycode);
							callBackHtml(sCallback, jsonObject.toString());
						} else {
							jsonObject.put("status", "error");
							callBackHtml(fCallback, jsonObject.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (JSONException e1) {
			e1.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * ****************** 关闭相关线程、定时器*************************
	 */
	public void close() {
		// Cancels the transfers held by IMFileManager for this context, the ones goDownload and
		// browseImages start.
		IMFileManager.getInstance(mContext).cancelAll();
	}

	/**
	 * *****************跳转Url**********************
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void toUrl(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			final String type = jo.optString("type");
			String url = jo.optString("url");
			Intent intent = new Intent(mContext, WebViewActivity.class);
			if ("local".equalsIgnoreCase(type)) {//true 是本地路径
				url = "file://" + url;
			} else {
				intent.putExtra("showBack", "1");//判断本地显示返回按钮
			}
			intent.putExtra("htmlPath", url);
			// NEW_TASK lets the launch work even when mContext is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * *****************跳转原生界面************************
	 * 
	 * function：找到原生内对应地页面并跳活到相应地页面
	 * 
	 * home：跳转到原生首页：参数:noParam
	 *
	 * @param datas
	 */
	@JavascriptInterface
	public void goView(String datas) {
		try {
			Log.e("Tag","跳转");
			JSONObject jo = new JSONObject(datas);
			final String function = jo.optString("function", "home");
			final String sCallback = jo.optString("sCallback");
			String param = jo.optString("param");
			boolean isTrue = jo.optBoolean("isTrue", false);
			boolean isPayAbchina = jo.optBoolean("isPayAbchina", false);

			Intent intent = new Intent(mContext, WebViewActivity.class);
			String url = jo.optString("urlPort", "");
			if (url.contains("home")) {
				Log.e("Tag","跳转了吗");
				String path = "file://"+FilePathUtils.getInstance().getDefaultUnzipFile() +"/package/"+url;
				Log.e("lx", "-----goView-----urlPort--------" + path);
				intent.putExtra("htmlPath", path);
				((Activity) mContext).startActivity(intent);
			} else {
				if (jo.has("urlPort")) {
					// With showBack "1" the urlPort is used as given, so it may be a remote URL,
					// and opens in WebViewOtherActivity; otherwise it is resolved under the
					// package directory in WebViewActivity. Without urlPort no htmlPath is set.
					if (jo.has("showBack") && jo.optString("showBack", "").equals("1")) {
						String path = jo.optString("urlPort", "");
						intent = new Intent(mContext, WebViewOtherActivity.class);
						String showBack1 = jo.optString("showBack", "");//判断本地显示返回按钮
						Log.e("lx", showBack1 + "-----goView-----urlPort-----showBack---" + path);
						intent.putExtra("htmlPath", path);
						intent.putExtra("showBack", showBack1);//判断本地显示返回按钮
					} else {
						String path = "file://"+FilePathUtils.getInstance().getDefaultUnzipFile() +"/package/"+jo.optString("urlPort");
						Log.e("lx", "-----goView-----urlPort--------" + path);
						intent.putExtra("htmlPath", path);
					}
				}

				if (jo.has("sCallback")) {
					if (sCallback != null) {
						// The callback is stored with its argument as a ready-to-run call:
						// sCallback "f" with param {"a":1} gives f({"a":1}).
						intent.putExtra("sCallback", sCallback + "(" + param + ")");
					} else {
						intent.putExtra("sCallback", "setLoginInfos");
					}
				}
				// isTrue starts the screen for a result with request code 1001, so data the opened
				// page hands back (for example through goNative with data) can reach this
				// Activity.
				if (isTrue) {
					((Activity) mContext).startActivityForResult(intent, 1001);
				} else {
					((Activity) mContext).startActivity(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * ***************本地文件跳转到本地文件**************************
	 * 
	 * url: html文件路径|文件名 eg:text/other.html
	 * <p>
	 * param: 任意参数 但必须是JSON格式 推荐是:{serialCode:’XXXX’}
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void goView_experience(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			final String url = jo.optString("url");// 指定需要打开的本地文件地址
			final String sCallback = jo.optString("sCallback");
			String param = jo.optString("param");// 任意参数 但必须是JSON格式
													// 推荐是:{serialCode:’XXXX’}
			String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + url;
			File file1 = new File(path);
			if (!file1.exists()) {
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
				return;
			}
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("htmlPath", "file://"+path);
			// An empty sCallback falls back to the fixed call string setLoginInfos; otherwise the
			// callback and param are joined as name(param).
			if (!TextUtils.isEmpty(sCallback)) {
				intent.putExtra("sCallback", sCallback + "(" + param + ")");
			} else {
				intent.putExtra("sCallback", "setLoginInfos");
			}
			((Activity) mContext).startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * *************** 自动更新客户端*************
	 * 
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void otaApp(String datas) {
		String url = null;
		try {
			JSONObject json = new JSONObject(datas);
			url = json.optString("url");// 升级下载地址
			String appname = json.optString("appname");// 应用名
			String version = json.optString("version");// 升级版本号
			// The download is labelled appname_version, e.g. "app" and "3" give "app_3", shown in
			// a notification and installed when done; no callback reaches the page.
			String fileName = appname + "_" + version;
			OkHttpManager.download(mContext).setUrl(url)
					.setNoticeTitle(fileName).setShowNotice(true)
					.setInstall(true).execute(null);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	/**
	 * ******************** AlertView******************
	 * 
	 * 界面弹出确认对话框
	 * 
	 * @param datas
	 */
	@JavascriptInterface
	public void showAlert(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			String title = jo.optString("title");
			String content = jo.optString("content");
			String cancelLab = jo.optString("cancelLab");
			String confirmLab = jo.optString("confirmLab");
			final String confirm = jo.optString("confirm");
			final String cancel = jo.optString("cancel");
			Util.showDialog(mContext, title, content, confirmLab,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each button runs its named page function with no argument, so
							// confirm and cancel must be plain function names.
							callBackHtml(confirm, "");
						}
					}, cancelLab, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callBackHtml(cancel, "");
						}
					}, 0);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 
	 * @Title getContacts
	 * @Description：按姓名和号码查询本地通信录联系人
	 * @param jsonparm
	 */
	@JavascriptInterface
	public void getContacts(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			final String searchName;
			final String searchPhone;
			final String callbackName;
			// Missing name or phone become empty strings, and every string contains "", so an
			// empty filter matches all contacts.
			if (json.has("name")) {
				searchName = json.getString("name");
			} else {
				searchName = "";
			}
			if (json.has("phone")) {
				searchPhone = json.getString("phone");
			} else {
				searchPhone = "";
			}
			if (json.has("sCallback")) {
				callbackName = json.getString("sCallback");
			} else {
				callbackName = "";
			}
			ContentResolver cr = mContext.getContentResolver();
			String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER };
			// Every phone row on the device is read (one row per number, so a contact with two
			// numbers appears twice) and filtered in memory.
			Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null, null);
			final JSONArray jsonArray = new JSONArray();
			try {
			while (cursor.moveToNext()) { // 取得电话号码(可能存在多个号码)
				String strPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String strPhoneName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				// Spaces are stripped from name and number before matching and before returning,
				// so the number "12 34" matches the search "1234".
				strPhoneName = strPhoneName.replace(" ", "");
				strPhoneNumber = strPhoneNumber.replace(" ", "");
				if (strPhoneName.contains(searchName)
						&& strPhoneNumber.contains(searchPhone)) {
					JSONObject obj = new JSONObject();
					obj.put("name", strPhoneName);
					obj.put("phone", strPhoneNumber);
					jsonArray.put(obj);
				}
			}
			} finally {
				// The cursor is closed even when reading a row throws, before the outer catch logs
				// the error.
				cursor.close();
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView != null) {
						// The array goes in as one single-quoted string: "\/" is turned back into
						// "/", then backslashes are doubled and single quotes escaped so the text
						// survives inside the quotes.
						mWebView.loadUrl("javascript:" + callbackName + "('"
								+ jsonArray.toString().replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'") + "');");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @Title insertContact
	 * @Description：新增本地通信录联系人
	 * @param jsonparm
	 */
	@JavascriptInterface
	public void insertContact(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			final String searchId;
			final String searchName;
			final String searchMobile;
			final String searchPhone;
			final String searchDuty;
			final String searchCustomer;
			final String callbackName;
			if (json.has("id")) {
				searchId = json.getString("id");
			} else {
				searchId = "";
			}
			if (json.has("name")) {
				searchName = json.getString("name");
			} else {
				searchName = "";
			}
			if (json.has("mobile")) {
				searchMobile = json.getString("mobile");
			} else {
				searchMobile = "";
			}
			if (json.has("phone")) {
				searchPhone = json.getString("phone");
			} else {
				searchPhone = "";
			}
			if (json.has("duty")) {
				searchDuty = json.getString("duty");
			} else {
				searchDuty = "";
			}
			if (json.has("customer")) {
				searchCustomer = json.getString("customer");
			} else {
				searchCustomer = "";
			}
			if (json.has("sCallback")) {
				callbackName = json.getString("sCallback");
			} else {
				callbackName = "";
			}
			// The contact is written on the calling thread; afterwards the page gets the localized
			// success text as a quoted string. Any exception is only logged and no callback is
			// sent.
			AddContacts(searchId, searchName, searchMobile, searchPhone,
					searchDuty, searchCustomer);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView != null) {
						mWebView.loadUrl("javascript:"
								+ callbackName
								+ "('"
								+ mContext.getResources().getString(
										R.string.contact_add_success) + "');");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 添加新的联系人
	 * 
	 * @param name 联系人姓名
	 * 
	 * @param mobile 联系人手机号，为null时使用phone
	 * 
	 * @param phone 联系人固定电话
	 */
	public void AddContacts(String id, String name, String mobile, String phone,
			String duty, String customer) {
		// Inserts an empty raw contact to obtain its id, then adds a name row and a phone row to
		// the data table linked through raw_contact_id.
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		Uri result = resolver.insert(uri, values);
		// parseId reads the trailing number of the returned content Uri, which is the new raw
		// contact's id.
		long contact_id = ContentUris.parseId(result);
		uri = Uri.parse("content://com.android.contacts/data");
		/** 向联系人URI添加联系人名字 */
		values.put("raw_contact_id", contact_id);
		values.put("mimetype", "vnd.android.cursor.item/name");
		values.put("data1", name);
		resolver.insert(uri, values);
		// Cleared so the name row's mimetype and data1 don't carry into the phone row.
		values.clear();
		/** 向联系人电话号码URI添加电话号码 */
		values.put("raw_contact_id", contact_id);
		values.put("mimetype", "vnd.android.cursor.item/phone_v2");
		// The mobile number is used when non-empty, otherwise the fixed-line phone.
		if (!TextUtils.isEmpty(mobile)) {
			values.put("data1", mobile);
		} else {
			values.put("data1", phone);
		}
		resolver.insert(uri, values);
	}

	/*
	 * 
	 * 更新raw_contact_id为1的联系人电话号码
	 */
	public void Update(String up_phone) throws Exception {
		// Only phone rows whose raw_contact_id is 1 are changed, whichever contact that is on the
		// device.
		int id = 1;
		String phone = up_phone;
		Uri uri = Uri.parse("content://com.android.contacts/data");
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("data1", phone);
		resolver.update(
				uri,
				values,
				"mimetype=? and raw_contact_id=?",
				new String[] { "vnd.android.cursor.item/phone_v2", id + "" });
	}

	/**
	 * 
	 * @Title correctLocation
	 * @Description：打开坐标纠正
	 * @param jsonparm
	 */
	@JavascriptInterface
	public void correctLocation(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			final String long_string;
			final String lat_string;
			final String address;
			final String title;
			final Boolean showMap;
			final String sCallback;
			if (json.has("longitude")) {
				long_string = json.getString("longitude");
			} else {
				long_string = "";
			}
			if (json.has("latitude")) {
				lat_string = json.getString("latitude");
			} else {
				lat_string = "";
			}
			if (json.has("address")) {
				address = json.getString("address");
			} else {
				address = "";
			}
			if (json.has("title")) {
				title = json.getString("title");
			} else {
				title = "";
			}
			// showMap defaults to true; getBoolean accepts true/false or their string forms and
			// any other value ends in the logged JSONException.
			if (json.has("showMap")) {
				showMap = json.getBoolean("showMap");
			} else {
				showMap = true;
			}
			if (json.has("sCallback")) {
				sCallback = json.getString("sCallback");
			} else {
				sCallback = "";
			}
			// true opens Open_Map_Activity to display the point; false opens
			// Map_change_error_Activity for result 1001 and passes sCallback along so the
			// corrected point can be reported later.
			if (showMap) {
				Intent root_intent = new Intent();
				root_intent.putExtra("latitude", lat_string);
				root_intent.putExtra("longitude", long_string);
				root_intent.putExtra("showMap", showMap);
				root_intent.putExtra("address", address);
				root_intent.putExtra("title", title);
				root_intent.setClass(mContext, Open_Map_Activity.class);
				mContext.startActivity(root_intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra("latitude", lat_string);
				intent.putExtra("longitude", long_string);
				intent.putExtra("showMap", showMap);
				intent.putExtra("address", address);
				intent.putExtra("title", title);
				intent.putExtra("sCallback", sCallback);
				intent.setClass(mContext, Map_change_error_Activity.class);
				((Activity) mContext).startActivityForResult(intent, 1001);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Name, size and download URL of one sha-addressed image while browseImages resolves it to a
	 * local path.
	 */
	class Image {
		String name;
		String size;
		String url;

		public Image(String name, String size, String url) {
			this.name = name;
			this.size = size;
			this.url = url;
		}
	}

	/**
	 * 图片查看 jsonObject { "curIndex":1, "imgs":[ {"name":"图片名",
	 * "size":"随便.jpg" }] }
	 * 
	 * @param datas
	 */
	@SuppressLint("UseSparseArrays")
	@JavascriptInterface
	public void browseImages(String datas) {
		// paths keeps one slot per image in page order; shaPaths maps the slot index, as a string,
		// to the images still to be resolved.
		final List<String> paths = new ArrayList<String>();
		final Map<String, Image> shaPaths = new HashMap<String, Image>();
		try {
			JSONObject jo = new JSONObject(datas);
			final int curIndex = jo.optInt("curIndex");

			JSONArray imgs = jo.optJSONArray("imgs");
			if (imgs != null) {
				int len = imgs.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = imgs.optJSONObject(i);
					String name = object.optString("name");
					String size = object.optString("size");
					String url = object.optString("url");
					// 新文件机制
					if (url != null && url.indexOf("&sha=") > 0) {
						shaPaths.put(i+"", new Image(name, size, url));
						paths.add("");
					} else {
						paths.add(url);
					}
				}
			}
			if (shaPaths.size() > 0) {
				try {
					// Loops over a copy of the keys because entries are removed while iterating.
					for (final String cur : new ArrayList<String>(shaPaths.keySet())) {
						Image image = shaPaths.get(cur);
						final String url = image.url;
						// The sha is everything after "&sha=", e.g. "...?id=1&sha=abc" gives
						// "abc", including any later query text.
						String sha = url.substring(url.indexOf("&sha=") + 5, url.length());
						String str = mIMFileDao.getDownloadInfo(sha);
						if (!Util.isNull(str) && new File(str).exists()) {
							paths.set(Integer.parseInt(cur), str);
							shaPaths.remove(cur);
							// The viewer opens only when the last pending slot is filled; with
							// every image cached this happens at the final cache hit inside the
							// loop.
							if (shaPaths.size() == 0) {
								AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
							}
						} else {
							JSONObject file = new JSONObject();
							file.put("status", "1");
							file.put("name", image.name);
							file.put("size", image.size);
							file.put("sha", sha);
							// Uncached images are registered as download items with status "1" and
							// fetched into the default file directory; each success fills its slot
							// with the local path.
							int id = IMFileManager.getInstance(mContext)
									.addDownloadItem(file.toString(),
											FilePathUtils.getInstance()
													.getDefaultFilePath());
							IMFileManager.getInstance(mContext).download(id, url,
									new IMFileManager.FileTransCallback() {
										@Override
										public void onSucess(final String info) {
											paths.set(Integer.parseInt(cur), info);
											shaPaths.remove(cur);
											if (shaPaths.size() == 0) {
												AccessInstance.getInstance(mContext)
														.openImageByCurIndex(paths, curIndex);
											}
										}

										@Override
										public void onProgress(int pos) {
										}

										@Override
										public void onFaild(String err) {
											// A failed download leaves an empty path but still
											// counts as resolved, so one failure doesn't keep the
											// viewer from opening.
											paths.set(Integer.parseInt(cur), "");
											shaPaths.remove(cur);
											if (shaPaths.size() == 0) {
												AccessInstance.getInstance(mContext)
														.openImageByCurIndex(paths, curIndex);
											}
										}
									});
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// With no sha images the viewer opens at once with the URLs as given, starting at
				// curIndex.
				AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);// curIndex
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	@JavascriptInterface
	public void checkBook(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			final String searchId;
			if (json.has("userId")) {
				searchId = json.getString("userId");
			} else {
				searchId = "";

			}
			// A missing userId is passed on as an empty id.
			loadData(searchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadData(String crm_id) {
		// Fetches the staff record by id from the app host, updates the locally stored User with
		// the returned fields and saves it, then opens EmpInfoActivity for that id.
		String mUrl = "https://www.app-host.example/xweb/v1/staffs/get-staff/" + crm_id;
		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get).setUrl(mUrl)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject response) {
						JSONObject emp = response.optJSONObject("data");
						// A response without a "data" object does nothing; request errors show a
						// toast with the message.
						if (emp != null) {
							User mUser;
							String id = emp.optString("id");
							mUser = UserManager.getInstance(mContext).getUserById(id);
							mUser.setName(emp.optString("userName", "").trim());
							mUser.mail = emp.optString("email");
							mUser.imgUrl= emp.optString("imageAddress");
							mUser.phone = emp.optString("phone");
							mUser.telPhone = emp.optString("telephone");
							mUser.title = emp.optString("title");
							mUser.superName = emp.optString("superName");
							mUser.orgName = emp.optString("orgName");
							UserManager.getInstance(mContext).saveUser(mUser);

			    			Intent root_intent = new Intent();
			    			root_intent.putExtra("id", id);
			    			root_intent.setClass(mContext, EmpInfoActivity.class);
			    			mContext.startActivity(root_intent);
						}
					}

					@Override
					public void onError(String errorMessage) {
						Log.e("ddd", errorMessage);
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Result code setAccountData sets on the hosting Activity.
	 */
	public static int RESULT_CODE_SEARCH = 2;

	@JavascriptInterface
	public void setAccountData(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			final String id;
			final String name;
			final String address;
			final String longitude;
			final String latitude;
			final String sCallback;
			final String ownerStaffMobile;
			final String ownerStaffName;
			final String canView;
			if (json.has("id")) {
				id = json.getString("id");
			} else {
				id = "";
			}
			if (json.has("name")) {
				name = json.getString("name");
			} else {
				name = "";
			}
			if (json.has("address")) {
				address = json.getString("address");
			} else {
				address = "";
			}
			if (json.has("longitude")) {
				longitude = json.getString("longitude");
			} else {
				longitude = "";
			}
			if (json.has("latitude")) {
				latitude = json.getString("latitude");
			} else {
				latitude = "";
			}
			if (json.has("sCallback")) {
				sCallback = json.getString("sCallback");
			} else {
				sCallback = "";
			}
			if (json.has("ownerStaffMobile")) {
				ownerStaffMobile = json.getString("ownerStaffMobile");
			} else {
				ownerStaffMobile = "";
			}
			if (json.has("ownerStaffName")) {
				ownerStaffName = json.getString("ownerStaffName");
			} else {
				ownerStaffName = "";
			}
			if (json.has("canView")) {
				canView = json.getString("canView");
			} else {
				canView = "";
			}
			// Eight account fields are put on the result intent; the Activity isn't finished here,
			// so the result is delivered only when it finishes later. sCallback is then called
			// with no argument.
			Intent mIntent = new Intent();
			mIntent.putExtra("id", id);
			mIntent.putExtra("name", name);
			mIntent.putExtra("address", address);
			mIntent.putExtra("longitude", longitude);
			mIntent.putExtra("latitude", latitude);

			mIntent.putExtra("ownerStaffMobile", ownerStaffMobile);
			mIntent.putExtra("ownerStaffName", ownerStaffName);
			mIntent.putExtra("canView", canView);

			((Activity) mContext).setResult(RESULT_CODE_SEARCH, mIntent);
			callBackHtml(sCallback, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page function name recorded by showKeyboard; empty when none was given.
	 */
	private String ShowKeyboard_callback = "";

	@JavascriptInterface
	public void showKeyboard(String jsonparm) {
		try {
			// Only records the callback name; no keyboard is shown from here.
			JSONObject json = new JSONObject(jsonparm);
			if (json.has("sCallback")) {
				setShowKeyboard_callback(json.getString("sCallback"));
			} else {
				setShowKeyboard_callback("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getShowKeyboard_callback() {
		return ShowKeyboard_callback;
	}

	public void setShowKeyboard_callback(String showKeyboard_callback) {
		ShowKeyboard_callback = showKeyboard_callback;
	}

	/**
	 * 
	 * @Title remind
	 * @Description：添加系统消息提醒
	 * @param jsonparm
	 */
	@JavascriptInterface
	public void remind(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			String startTime;
			String subject;
			String isAlert;
			String alertMinutes;
			String isAllDay;
			String scheduleType;// 日程类型，1为生日提醒,其他
			if (json.has("startTime")) {
				startTime = json.getString("startTime");
			} else {
				startTime = "";
			}
			if (json.has("subject")) {
				subject = json.getString("subject");
			} else {
				subject = "";
			}
			if (json.has("isAlert")) {
				isAlert = json.getString("isAlert");
			} else {
				isAlert = "";
			}
			if (json.has("alertMinutes")) {
				alertMinutes = json.getString("alertMinutes");
			} else {
				alertMinutes = "";
			}
			if (json.has("isAllDay")) {
				isAllDay = json.getString("isAllDay");
			}
			if (json.has("scheduleType")) {
				scheduleType = json.getString("scheduleType");
			} else {
				scheduleType = "";
			}
			// A missing or empty subject gets a default reminder title.
			if (TextUtils.isEmpty(subject)) {
				subject = "日程提醒";
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat sdf_shengri = new SimpleDateFormat("yyyy-MM-dd");
			// scheduleType "1" appends a birthday suffix to the subject and turns a date-only
			// startTime into 08:00 that day: parsing yyyy-MM-dd gives local midnight and 8 * 3600
			// * 1000 ms adds eight hours. A parse failure leaves startTime unchanged but keeps the
			// suffix.
			if (scheduleType.equals("1")) {
				try {
					subject = subject + "生日";
					long millionSeconds = sdf_shengri.parse(startTime).getTime()+(8*3600*1000);//毫秒
					Date d = new Date(millionSeconds);
					startTime=sdf.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// Only isAlert "1" schedules anything: the alarm is startTime minus alertMinutes, e.g.
			// 09:30 with "15" gives 09:15, or a birthday's 08:00 with "30" gives 07:30.
			if (isAlert.equals("1")) {
				ArrayList<RemindEvent> remindEvents = new ArrayList<RemindEvent>();
				String alarmTime="";
				try {
					long millionSeconds = sdf.parse(startTime).getTime();// 毫秒
					long millionSeconds2 = millionSeconds
							- (Long.parseLong(alertMinutes) * 60 * 1000);
					Date d = new Date(millionSeconds2);
					alarmTime = sdf.format(d);
				} catch (ParseException | NumberFormatException e) {
					e.printStackTrace();
					return;
				}
				RemindEvent event = new RemindEvent();
				event.setAlarmTime(alarmTime);
				event.setDescription(subject);
				remindEvents.add(event);
				RemindUtil.addRemindEvent(mContext, event);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Description：设置页面
	 * @param datas
	 */
	@JavascriptInterface
	public void showSet(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			Log.e("Tag+++设置", "设置");
			String jump = jo.optString("jump");// set 设置 register 注册
												// login 登录
			if (jump.equals("set")) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				((Activity) mContext).startActivity(intent);
			} else if (jump.equals("register")) {
				try {
					PreferenceUtils.getInstance().putBoolen("isOutLogin", false);
					PreferenceUtils.getInstance().remove("is_save_account");
					PreferenceUtils.getInstance().remove("save_pwd");
					PreferenceUtils.getInstance().remove("save_name");
					AppManager.getAppManager().AppToRegisterActivity(mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (jump.equals("login")) {
				try {
					PreferenceUtils.getInstance().putBoolen("isOutLogin", false);
					PreferenceUtils.getInstance().remove("is_save_account");
					PreferenceUtils.getInstance().remove("save_pwd");
					PreferenceUtils.getInstance().remove("save_name");
					AppManager.getAppManager().AppExit(mContext,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void barcodeScan(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// A missing type defaults to 1, which scans continuously and passes "result" to the
			// scanner; any other type does a single scan.
			int type = jo.optInt("type",1);
			String result = jo.optString("result");
			final String sCallback = jo.optString("sCallback");
			final String fCallback = jo.optString("fCallback");
			if(type !=1){
				AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {
					@Override
					public void success(String str) {
						Log.e("lx","===不连续===goScan==="+str);
						JSONObject jo = new JSONObject();
						try {
							jo.put("result", str);
						} catch (JSONException e3) {
							e3.printStackTrace();
						}
						// Each scanned text reaches the page as {result:...}; scanner errors are
						// ignored, so the page hears nothing on cancel.
						callBackHtml(sCallback, jo.toString());
					}

					@Override
					public void error(String str) {
					}
				}, false);
			}else{
				AccessInstance.getInstance(mContext).goScanContinue(new AccessInstance.AccessCallBack() {

					@Override
					public void success(String str) {
						Log.e("lx","===连续===goScanContinue==="+str);
						JSONObject jo = new JSONObject();
						try {
							jo.put("result", str);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						callBackHtml(sCallback, jo.toString());

						Intent intent = new Intent(
								PubConstant.REFRESH_SCAN);
						// Continuous mode also broadcasts every scan as REFRESH_SCAN with the text
						// in the "value" extra, for other screens listening.
						intent.putExtra("value", str);
						mContext.sendBroadcast(intent);
					}

					@Override
					public void error(String str) {
					}
				},result,false);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 微信分享 0:代表好友
	 * 1:代表朋友圈
	 * @param datas
	 */
	@JavascriptInterface
	public void weChatShare(String datas) {
		try {
			Log.e("lx","========weChatShare====="+datas);
			JSONObject jo = new JSONObject(datas);
			// A missing type defaults to 1; values other than 0 and 1 share nothing.
			int type = jo.optInt("type",1);
			if(type == 0){
				share_WxFriend(datas);
			}else if(type == 1){
				share_CircleFriend(datas);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void share_CircleFriend(String datas){
		try {
			Log.e("lx","=========分享到朋友圈=========="+datas);
			JSONObject jo = new JSONObject(datas);
			final String sCallback = jo.optString("sCallback");

			String linkDescription= jo.optString("linkDescription");
			final String content= linkDescription;
			final String linkTitle= jo.optString("linkTitle");
			final String linkURL= jo.optString("linkURL");

			// Builds a webpage share with title, description as text, link and the launcher icon
			// as thumbnail image.
			Platform platform_circle = ShareSDK.getPlatform(mContext, WechatMoments.NAME);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE); 
			sp.setTitle(linkTitle);  //分享标题
			sp.setText(content);   //分享文本
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher, options);
			sp.setImageData(bitmap);
			sp.setUrl(linkURL);   //网友点进链接后，可以看到分享的详情
			//监听回调
			platform_circle.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onCancel(Platform arg0, int arg1) {
					// 取消分享
					ToastUtil.showToast(mContext,mContext.getResources().
							getString(R.string.ssdk_oks_share_canceled));
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "-2");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
				}

				@Override
				public void onComplete(Platform arg0, int arg1,
						HashMap<String, Object> arg2) {
					// 分享成功的回调
					ToastUtil.showToast(mContext, mContext.getResources()
							.getString(R.string.ssdk_oks_share_completed));
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
				}

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					// 分享失败
					ToastUtil.showToast(mContext, mContext.getResources().
							getString(R.string.ssdk_oks_share_failed));
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
				}
			});
			platform_circle.share(sp);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void share_WxFriend(String datas){
		try { 
			JSONObject jo = new JSONObject(datas);
			final String sCallback = jo.optString("sCallback");
			String linkDescription= jo.optString("linkDescription");
			final String content= linkDescription;
			final String linkTitle= jo.optString("linkTitle");
			final String linkURL= jo.optString("linkURL");

			// Same webpage share and status codes as share_CircleFriend, sent to a single chat
			// instead.
			Platform platform_wxFriend = ShareSDK.getPlatform(mContext, Wechat.NAME);
			Wechat.ShareParams sp = new Wechat.ShareParams();
			sp.setShareType(Platform.SHARE_WEBPAGE); 
			sp.setTitle(linkTitle);  //分享标题
			sp.setText(content);   //分享文本
			sp.setUrl(linkURL);
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher, options);
			sp.setImageData(bitmap);
			platform_wxFriend.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {
					// 分享失败
					ToastUtil.showToast(mContext, mContext.getResources().
							getString(R.string.ssdk_oks_share_failed));
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					// 分享成功
					ToastUtil.showToast(mContext, mContext.getResources()
							.getString(R.string.ssdk_oks_share_completed));
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
				}

				@Override
				public void onCancel(Platform platform, int action) {
					// 取消分享
					JSONObject jo = new JSONObject();
					try {
						jo.put("status", "-2");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBackHtml(sCallback, jo.toString());
					ToastUtil.showToast(mContext,mContext.getResources().
							getString(R.string.ssdk_oks_share_canceled));
				}
			});
			platform_wxFriend.share(sp);	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @Title downloadImg
	 * @Description：打开图片查看页面
	 * @param jsonparm
	 */
	@JavascriptInterface
	public void downloadImg(String jsonparm) {
		try {
			JSONObject json = new JSONObject(jsonparm);
			String sCallback = json.optString("sCallback");
			String url = json.optString("imgPath");
			// Opens the image viewer for result 7788 with the path and callback name; this method
			// itself sends nothing back to the page.
			Intent mIntent = new Intent(mContext, ImageViewActivity.class);
			mIntent.putExtra("path", url);
			mIntent.putExtra("sCallback", sCallback);
			((Activity) mContext).startActivityForResult(mIntent, 7788);
		} catch (Exception e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * 
	 * @Title aliPay
	 * @Description：支付宝支付
	 * @param orderInfo
	 */
	@JavascriptInterface
	public void aliPay(final String orderInfo) {
		try {
			// payV2 blocks until the payment screen finishes, so it runs on a new thread and the
			// answer is posted back through callBackHtml.
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					PayTask alipay = new PayTask((Activity) mContext);
					Log.e("crm","=====支付宝支付业务==订单信息=="+orderInfo);
					Map<String, String> result = alipay.payV2(orderInfo, true);
					Log.e("crm","=====支付宝支付业务==支付结果=="+result.toString());

					PayResult payResult = new PayResult(result);
					String resultInfo = payResult.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					String memo = payResult.getMemo();
					Log.e("crm","memo :"+memo + " resultStatus:" + resultStatus+"===========alipay PayResult===========" + resultInfo);


					JSONObject jo = new JSONObject();
					try {
						// result is parsed as a JSON object when present, and empty or "null" text
						// becomes ""; if it isn't valid JSON the catch skips the rest, so
						// resultStatus and memo are missing from the reply.
						if(resultInfo == null || resultInfo.equals("") || resultInfo.equals("null")){
							jo.put("result","");
						}else{
							jo.put("result",new JSONObject(resultInfo));
						}
						jo.put("resultStatus", resultStatus);//支付状态
						if(memo == null || memo.equals("") || memo.equals("null")){
							jo.put("memo", "");
						}else{
							jo.put("memo", memo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("crm","===========alipay PayResult====="+"===222222======" + jo.toString());
					// Always calls the fixed page function aliPayFinish; orderInfo is the raw
					// order string, not JSON with a callback name.
					callBackHtml("aliPayFinish", jo.toString());
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@JavascriptInterface
	public void wxPay(String jsonparm) {
		try {
			Log.e("crm","=======wxPay====="+jsonparm);
			JSONObject json = new JSONObject(jsonparm);
			Log.e("crm","=======wxPay==="+"===22222=="+json.toString());

			// Only a request carrying appid is sent; every other field is read with getString, so
			// a missing one ends in the logged catch and nothing is sent.
			if (json != null && json.has("appid")) {
				IWXAPI api = WXAPIFactory.createWXAPI(mContext, json.getString("appid"));
				PayReq req = new PayReq();
				req.appId = json.getString("appid");
				req.partnerId = json.getString("partnerid");
				req.prepayId = json.getString("prepayid");
				req.nonceStr = json.getString("noncestr");
				req.timeStamp = json.getString("timestamp");
				req.packageValue = json.getString("package");
				req.sign = json.getString("sign");

				req.extData = "app data";
				// The return value of sendReq is only logged; the payment outcome is not reported
				// to the page from here.
				boolean b = api.sendReq(req);
				Log.e("crm","=======wxPay==="+"===5555=="+b);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@JavascriptInterface
	public void goQuitDialog() {
		if (mContext != null) {
			Util.showLogOutDialog(mContext);
		}
	}

	@JavascriptInterface
	public void toExit() {
		try {
			if (mContext != null) {
				// Shows the exit dialog with a fixed session-expired message asking the user to
				// log in again.
				Util.showExitDialog(mContext,"会话失效，请重新登录！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showMap() {
		try {
			mContext.startActivity(new Intent(mContext, GaodeMapActivity2.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getKeyBoardHeight(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			String sCallback = jo.optString("sCallback");
			JSONObject json_result = new JSONObject();
			// Returns the keyboard height last stored on AppContext, whatever value was recorded
			// there.
			json_result.put("height", AppContext.getInstance().jianpan_height);
			callBackHtml(sCallback, json_result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 点击评论弹出自定义输入框
	@JavascriptInterface
	public void openInPutText(String datas) {
		try {
			Log.e("lx","=======openInPutText========"+datas);
			JSONObject jo = new JSONObject(datas);
			final String sCallback = jo.optString("sCallback");
			// A new SignPopupWindow is created on every call and replaces the previous one in
			// popupWindow; mContext must be a WebViewActivity for the showInput and hindInput
			// calls.
			popupWindow = new SignPopupWindow((Activity) mContext);
			input_et = popupWindow.getInputEditText();
			if (input_et != null) {
				((WebViewActivity) mContext).showInput(input_et);
				input_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						// Only the Go action submits: non-empty trimmed text hides the keyboard,
						// sends {text:...} to sCallback and closes the popup, while empty text
						// shows a toast and returns false so the editor keeps its default
						// handling.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							String commentText = input_et.getText().toString().trim();
							if (!Util.isNull(commentText)) {
								Context context = v.getContext();
								InputMethodManager manager = (InputMethodManager) context
										.getSystemService(Activity.INPUT_METHOD_SERVICE);
								if(manager.isActive()){
									manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
								}
								JSONObject json_result = new JSONObject();
								try {
									json_result.put("text", commentText);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								callBackHtml(sCallback, json_result.toString());
								popupWindow.dismiss();
								((WebViewActivity) mContext).hindInput();
								return true;
							} else {
								ToastUtil.showToast(mContext, "请填写评论内容！");
								return false;
							}
						}
						return false;
					}
				});
			}

			// Shown at the bottom of mWebView, so this needs the three-argument constructor.
			popupWindow.showAtLocation(mWebView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	// 点击评论弹出自定义输入框
	private PopupWindow mPopupWindow_rili;

	@JavascriptInterface
	public void openInPutText2(String jsonparm) {
		try {
			final String sCallback = new JSONObject(jsonparm).optString("sCallback");
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 获取自定义布局文件的视图
			View v = inflater.inflate(R.layout.activity_in_put_text, null);
			final ColorDrawable dw = new ColorDrawable(0xb0000000);
			// A full-screen, focusable popup with a translucent background inflated from
			// activity_in_put_text; it touches only the popup, not WebViewActivity methods.
			mPopupWindow_rili = new PopupWindow(v,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			mPopupWindow_rili.setBackgroundDrawable(dw);
			mPopupWindow_rili.setFocusable(true);
			mPopupWindow_rili.setTouchable(true);
			// 弹出框外的区域
			mPopupWindow_rili.setOutsideTouchable(true);

			mPopupWindow_rili.setInputMethodMode(16);
			final EditText text_et = (EditText) v.findViewById(R.id.tv_search_customer);
			text_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
					// Same Go handling as openInPutText: non-empty text goes to sCallback as
					// {text:...} and closes the popup, empty text shows a toast and returns false.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						String text = text_et.getText().toString().trim();
						if (!Util.isNull(text)) {
							InputMethodManager manager = (InputMethodManager) tv.getContext()
									.getSystemService(Activity.INPUT_METHOD_SERVICE);
							if(manager.isActive()){
								manager.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);
							}
							JSONObject json_result = new JSONObject();
							try {
								json_result.put("text", text);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							callBackHtml(sCallback, json_result.toString());
							mPopupWindow_rili.dismiss();
							return true;
						}
						ToastUtil.showToast(mContext, "请填写评论内容！");
					}
					return false;
				}
			});

			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// 获取弹窗内主布局的位置--bottom
					int height = v.findViewById(R.id.bottom).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// 非弹窗区域，则dismiss
						if (y < height) {
							mPopupWindow_rili.dismiss();
						}
					}
					// Returns true so every touch on the backdrop is consumed and doesn't pass
					// through.
					return true;
				}
			});

			mPopupWindow_rili.showAtLocation(mWebView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
					0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Latest popup made by openInPutText, used by its Go listener to dismiss it.
	 */
	private SignPopupWindow popupWindow;


	@JavascriptInterface
	public void updateTintColor(String datas){
		try {
			Log.e("tag","设置状态栏颜色");
			JSONObject jo = new JSONObject(datas);
			// The default colour is "#d61518", and a value without "#" gets one, so "ff0000"
			// becomes "#ff0000"; a string Color.parseColor rejects throws into the catch and shows
			// the parameter-error toast.
			String color = jo.optString("color","#d61518");

			if(!TextUtils.isEmpty(color) && !color.startsWith("#")){
				color = "#"+color;
			}
			final String colorStr = color;
			final int colorValue = Color.parseColor(colorStr);
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("Tag+++",colorStr);
					// Exactly "#ffffff" in lower case restores the previous system UI instead of
					// painting white; "#FFFFFF" is painted as a colour.
					if(colorStr.equals("#ffffff")){
						ImmersiveModeUtil.restorePreviousSystemUiVisibility((Activity)mContext);
					}else{
						ImmersiveModeUtil.setStatusBarBgColor((Activity) mContext, colorValue);
					}
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Edit field of the current SignPopupWindow, read by its Go listener.
	 */
	private EditText input_et;
	/**
	 * Success payload for goDownload, created on first use and shared by later downloads.
	 */
	private JSONObject jsonc;

	// 通用请求的回调，结果回传到Html中
	private class ReqInterfaceProxy implements NetCallbckListenner {
		private String sCallback;
		private String fCallback;

		public ReqInterfaceProxy(String sCallback, String fCallback) {
			this.sCallback = sCallback;
			this.fCallback = fCallback;
		}

		@Override
		public void onResponse(JSONObject jsonObject) {
			// Server JSON is passed to sCallback as is; errors are wrapped as
			// {status:"error",msg:...} for fCallback.
			callBackHtml(sCallback, jsonObject.toString());
		}

		@Override
		public void onError(String error) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("status", "error");
				jo.put("msg", error);
				callBackHtml(fCallback, jo.toString());
			} catch (JSONException e) {
				// If building the error object fails, the plain message is passed to fCallback
				// instead.
				callBackHtml(fCallback, error);
			}
		}
	}

}

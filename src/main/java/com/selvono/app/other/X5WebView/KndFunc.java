/*
 * Exposes native Android features to H5 pages in a WebView through @JavascriptInterface methods:
 * network requests, file upload and download, contacts, location, maps, scanning, sharing,
 * payment, reminders and screen navigation. Nearly every method takes one JSON string, reads its
 * fields with optString or has/getString defaults, starts the native work, and answers by naming a
 * JavaScript function (usually sCallback or fCallback) that callBackHtml runs in the WebView.
 * Answers are posted through mHandler, so page callbacks come back on that handler's thread even
 * when the work finished on a network, download or payment thread. Several methods cast mContext
 * to Activity to finish it, set a result or start an activity for a result, so the host context
 * must be an Activity. Downloads and uploads are remembered in IMFileDao so a repeated request can
 * reuse the stored local path or server response.
 */
package com.selvono.app.other.X5WebView;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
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
import com.selvono.utils.AsyncTask;
import com.selvono.utils.IMFileManager;
import com.selvono.utils.KeyBoardUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.panda.safe.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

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

/**
 * Bridge object registered on the WebView; one instance serves one host Activity and its page.
 */
public class KndFunc {
	private static final String TAG = "KND";
	/**
	 * Set only by the three-argument constructor; callBackHtml posts every answer through it, so
	 * an instance built with the one-argument constructor cannot reply to the page.
	 */
	private Handler mHandler = null;
	/**
	 * Target of every javascript: URL; when it is null the posted callbacks do nothing.
	 */
	private WebView mWebView = null;
	/**
	 * Lazily built {"status":true} reply, created on the first goDownload and then reused as the
	 * success payload for URL-keyed downloads.
	 */
	private JSONObject jsonc;
	/**
	 * Callback name saved by showKeyboard and read back through getShowKeyboard_callback.
	 */
	private String ShowKeyboard_callback= "";
	/**
	 * Result code that setAccountData sets on the host Activity.
	 */
	public static int RESULT_CODE_SEARCH = 2;
	private Context mContext;
	/**
	 * Local store of earlier uploads and downloads, looked up by path and size, by sha, or by URL.
	 */
	private IMFileDao mIMFileDao;
	/**
	 * Builds an instance with no handler or WebView, usable only for calls that never reply to the
	 * page, such as AddContacts.
	 */
	public KndFunc(Context context) {
		mContext=context;
		mIMFileDao=new IMFileDao(mContext);
	}
	/**
	 * Full constructor for use as a JavaScript interface; handler and WebView are needed for every
	 * page callback.
	 */
	public KndFunc(Context context, Handler handler, WebView webview) {
		mWebView = webview;
		mHandler = handler;
		mContext = context;
		mIMFileDao = new IMFileDao(mContext);
	}
	
	/**
	 * Replies with the cached login data wrapped as {"data":{...}}; the callback name defaults to
	 * KND.NativeCb.setLoginInfo when sCallback is absent.
	 */
	@JavascriptInterface
	public void getLoginInfo(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String sCallback = jsonObject.optString("sCallback",
					"KND.NativeCb.setLoginInfo");
			String datas = (String)DataCache.getInstance().get("user_info");
			// A missing or empty cache entry becomes an empty object, so the page receives
			// {"data":{}} instead of a parse error.
			if (TextUtils.isEmpty(datas)) {
				datas = "{}";
			}
			
			// A cached value that is not valid JSON throws here and ends in the parameter-error
			// toast, with no page callback.
			JSONObject data = new JSONObject(datas);
			JSONObject object = new JSONObject();
			object.put("data", data);
			callBackHtml(sCallback, object.toString());
	
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Proxies an HTTP request for the page through OkHttpManager and routes the response to
	 * sCallback or an error object to fCallback through ReqInterfaceProxy.
	 */
	@JavascriptInterface
	public void reqInterfaceProxy(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			// 请求url
			String reqURL = jsonObject.optString("reqURL");
			// 请求方式
			String reqType = jsonObject.optString("reqType");
			// 请求成功回调方法名
			String sCallback = jsonObject.optString("sCallback");
			// 请求失败回调方法名
			String fCallback = jsonObject.optString("fCallback");
			// Defaults to "0"; only the exact value "1" turns decryption of the response off.
			String nativeDecode = jsonObject.optString("nativeDecode","0");
			
			//客户端网络异常判断提示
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
			
			// 判断请求url是否为空，如果空则为请求错误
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
			
			
			// Every header value is copied as a string by optString, so numbers or booleans in the
			// header object arrive as their text.
			HashMap<String,String> headerData=new HashMap<>();
			// 请求headers参数
			JSONObject headerJsonObject = jsonObject.optJSONObject("header");
			if (headerJsonObject != null) {
				try {
					Iterator<?> it = headerJsonObject.keys();
					while (it.hasNext()) {
						String key = it.next().toString();
						String value = headerJsonObject.optString(key);
						headerData.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// App URLs carry the web login session; because this put runs after the page headers
			// are copied, it replaces any Cookie header the page supplied.
			if (com.selvono.access.js.KndFunc.isAppUrl(reqURL)) {
				String session = OkHttpManager.getXWebLonginSession();
				headerData.put("Cookie",session);
			}
			
			// 请求datas参数
			HashMap<String,String> postData=new HashMap<>();
			JSONObject datasJsonObj = jsonObject.optJSONObject("datas");
			if (datasJsonObj != null) {
				try {
					Iterator<?> it = datasJsonObj.keys();
					while (it.hasNext()) {
						String key = it.next().toString();
						String value = datasJsonObj.optString(key);
						postData.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A non-empty body decides between postString and post when the method is not get, put
			// or delete.
			String bodyData=jsonObject.optString("body");
			
			OkHttpManager.REQUEST_TYPE type;
			// Method choice is case-insensitive: "GET" gives get; any other reqType, including
			// "post" or empty, gives postString when body is non-empty and plain post otherwise.
			// Example: reqType "POST" with body "{}" gives postString, while reqType "" with no
			// body gives post.
			if ("get".equalsIgnoreCase(reqType)) {
				type=OkHttpManager.REQUEST_TYPE.get;
			}else if("put".equalsIgnoreCase(reqType)){
				type=OkHttpManager.REQUEST_TYPE.put;
			}else if("delete".equalsIgnoreCase(reqType)){
				type=OkHttpManager.REQUEST_TYPE.delete;
			}else if(!TextUtils.isEmpty(bodyData)){
				type=OkHttpManager.REQUEST_TYPE.postString;
			}else{
				type=OkHttpManager.REQUEST_TYPE.post;
			}
			
			OkRequest request = OkHttpManager.request(mContext, type);
			request.setUrl(reqURL);
			// Content, headers and params are all set regardless of type; which of them a given
			// request type sends is decided inside OkRequest.
			request.setContent(bodyData);
			request.setHeaders(headerData);
			request.setParams(postData);
			if(nativeDecode.equals("1")){
				request.setNoDecrypt(true);
			}else{
				request.setNoDecrypt(false);
			}
			// Loading UI is off so the page keeps control of its own progress display.
			request.setShowLoading(false);
			
			request.execute(new ReqInterfaceProxy(sCallback, fCallback));
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	/**
	 * Closes the soft keyboard and finishes the host Activity; keyboard first so it does not stay
	 * open over the next screen.
	 */
	@JavascriptInterface
	public void goNative() {

		if (mContext != null) {
			KeyBoardUtils.closeKeybord(mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * Posts "1" on the EventBus for every call, then either just finishes the Activity (empty or
	 * null json) or returns callFun and param to the caller with result code 200 before finishing.
	 */
	@JavascriptInterface
	public void goNative(String json) {
        // Posted before the json is checked, so subscribers are notified even when the argument is
        // empty or invalid.
        EventBus.getDefault().post("1");
		if (json == null || json.equals("")) {
			if (mContext != null) {
				KeyBoardUtils.closeKeybord(mContext);
				((Activity) mContext).finish();
			}
		}else{
			try {
				JSONObject jsonObject = new JSONObject(json);
				String callFun=jsonObject.optString("callFun");
				// optString yields "" for a missing field, so the result Intent always holds both
				// extras.
				String param=jsonObject.optString("param");
				
				if (mContext != null) {
					KeyBoardUtils.closeKeybord(mContext);
					
					Intent intent = new Intent();
					intent.putExtra("callFun", callFun);
					intent.putExtra("param", param);
					((Activity) mContext).setResult(200, intent);
					
					((Activity) mContext).finish();
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same action as the no-argument goNative: hide keyboard, finish Activity, no result set.
	 */
	@JavascriptInterface
	public void goBack() {
		if (mContext != null) {
			KeyBoardUtils.closeKeybord(mContext);
			((Activity) mContext).finish();
		}
	}

	/**
	 * Reports connectivity in one of three forms chosen by type: "netstate" gives "true" or
	 * "false", "nettype" gives the network type name, and anything else gives
	 * "available/typeName".
	 */
	@JavascriptInterface
	public void checkNetwork(String param) {
		// 检查是否连接
		try {
			JSONObject jsonObject = new JSONObject(param);
			String sCallback = jsonObject.optString("sCallback");
			String type = jsonObject.optString("type");

			boolean isNet = false;
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// isNet stays false when there is no active network at all.
				isNet = mNetworkInfo.isAvailable();
			}
			// Example: type "netstate" on Wi-Fi sends "true"; no active network sends "false".
			if ("netstate".equals(type)) {// 检查是否有网络
				callBackHtml(sCallback, isNet + "");
			} else {
				if (mNetworkInfo != null) {
					String state = mNetworkInfo.getTypeName();
					if ("nettype".equals(type)) {// 检查网络类型
						callBackHtml(sCallback, state);
					} else {
						callBackHtml(sCallback, isNet + "/" + state);
					}
				} else {
					// With no active network both "nettype" and the default form send "false/",
					// since there is no type name to report.
					callBackHtml(sCallback, isNet + "/");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 在主线程回调H5方法
	 * <p>
	 * name：回调方法名
	 */
	private void callBackHtml(String name, final String value) {
		// Posted through mHandler so the WebView is driven from the handler's thread even when the
		// caller is a network or SDK callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
						if(TextUtils.isEmpty(value)){
							// An empty value calls the function with no arguments, which is how
							// dialogs and setAccountData signal the page.
							mWebView.loadUrl("javascript:" + name + "();");
						}else{
							// The value is passed as one single-quoted string argument. First "\/"
							// sequences from JSON escaping are turned back into "/", then escapeJs
							// protects the quotes; for example {"u":"a\/b"} is sent as
							// name('{"u":"a/b"}').
							mWebView.loadUrl("javascript:" + name + "('"+escapeJs(value.replaceAll("\\\\/", "/"))+"');");
						}
					}
			}
		});
	}
	/**
	 * Makes text fit inside a single-quoted JavaScript literal. Backslashes are doubled first; if
	 * that ran later it would also double the backslashes added for quotes and line breaks.
	 * Example: it's becomes it\'s. U+2028 and U+2029 are escaped because they end a line in older
	 * JavaScript string literals.
	 */
	private static String escapeJs(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	/**
	 * Variant of callBackHtml that URL-encodes the summary of each element of the data array
	 * before sending the value unescaped.
	 */
	private void callBackHtmlReq(String name, final String value1) {
		String val = null;
		{
			try {
				JSONObject jsonObject = new JSONObject(value1);
				JSONArray data = jsonObject.optJSONArray("data");
				if(data!=null){
					for(int i=0;i<data.length();i++){
						JSONObject object = data.getJSONObject(i);
						if(object.has("summary")){
							try {
								// URL encoding turns quotes, spaces and line breaks in summary
								// into %XX or + forms, so the literal built below holds them as
								// plain characters.
								object.put("summary", URLEncoder.encode(object.optString("summary"), "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// If value1 is not JSON, val stays null and the function is called with no
				// arguments.
				val  = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final String value = val;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					if(TextUtils.isEmpty(value)){
						mWebView.loadUrl("javascript:" + name + "();");
					}else{
						mWebView.loadUrl("javascript:" + name + "('"+value+"');");
					}
				}
			}
		});
	}

	/**
	 * 拨打电话 一个或多个
	 * <p>
	 * 
	 * @param param
	 *            phoneNum 以逗号分隔，如："1111,2222"
	 */
	@JavascriptInterface
	public void openPhone(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String phoneNum = jsonObject.optString("phoneNum");

			// Util.isNull decides whether there is anything to dial; when it reports true only a
			// toast is shown.
			if (Util.isNull(phoneNum)) {
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.phone_is_null));
			}else{
				if (!phoneNum.contains(",")) {
					Util.goCallPhone(mContext, phoneNum);
				} else {
					String[] phones = phoneNum.split(",");
					Util.selectCallPhone(mContext, phones);
				}
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 调用短信接口
	 */
	@JavascriptInterface
	public void opneMsg(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String to = jsonObject.optString("to");
			String message = jsonObject.optString("message");
			// Commas become semicolons, the recipient separator in an smsto URI: "111,222" becomes
			// "111;222".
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
	 * 发送邮件
	 * 
	 * @param param
	 */
	@JavascriptInterface
	public void openEmail(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			final String recemail=jsonObject.optString("recemail");
			final String emailTitle=jsonObject.optString("emailtitle");
			final String emailContent =jsonObject.optString("emailcontent");
			final String attachmentName =jsonObject.optString("attachmentName");
			final String attachmentBase64 =jsonObject.optString("attachmentBase64");
			
			if(!Util.isNull(attachmentName)&&!Util.isNull(attachmentBase64)){
				new AsyncTask<Void, Void, File>() {
					@Override
					protected File doInBackground(Void... params) {
						File file = null;
						// The Base64 text is written to a file named attachmentName; any failure
						// yields null, and the mail is still sent without an attachment.
						try {
							file = new File(FilePathUtils.getInstance().getDefaultFilePath(), attachmentName);
							BitmapUtil.addRecodeToSDCardCache(attachmentBase64, file);
						} catch (Exception e) {
							e.printStackTrace();
							file = null;
						}
						return file;
					}

					@Override
					protected void onPostExecute(File file) {
						// onPostExecute runs after doInBackground finishes, so the file is
						// complete before the chooser opens.
						sendEmail(recemail, emailTitle, emailContent, file);
					}
				}.execute();
			}else{
				sendEmail(recemail, emailTitle, emailContent, null);
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * Sends one recipient, subject and body through ACTION_SEND with a generic binary type; the
	 * stream extra is added only when a file exists.
	 */
	private void sendEmail(final String recemail,final String emailTitle,final String emailContent, File file ) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("application/octet-stream");
		String[] emailReciver = new String[] { recemail };
		email.putExtra(Intent.EXTRA_EMAIL, emailReciver);
		email.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
		email.putExtra(Intent.EXTRA_TEXT, emailContent);
		if(file!=null){
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		mContext.startActivity(Intent.createChooser(
				email, mContext.getString(R.string.select_mail_app)));
	}

	/**
	 * Stores the news value in DataCache under shortCode and broadcasts REFRESH_QIPAO so listeners
	 * can reread the count.
	 */
	@JavascriptInterface
	public void countNews(String param) {
		
		try {
			JSONObject jsonObject = new JSONObject(param);
			String type = jsonObject.optString("type");
			String shortCode = jsonObject.optString("shortCode");
			String news = jsonObject.optString("news");
			DataCache.getInstance().put(shortCode, news);
			mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}

	/**
	 * 名片扫描
	 * <p>
	 * param：sCallback(String):成功时回调的参数，一般为字符串
	 * <p>
	 * param：fCallback(String):失败时回调的参数，一般为字符串
	 * <p>
	 * param：bcardType(String):类型。capture为直接拍照，其他为取图片
	 * <p>
	 * param：uploadUrl(String):上传图片的URL
	 */
	@JavascriptInterface
	public void bcardScan(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String bcardType = jsonObject.optString("bcardType");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			String uploadUrl = jsonObject.optString("uploadUrl");

			int type;
			if ("capture".equals(bcardType)) {
				type = 1;
			} else {
				type = 2;
			}

			AccessInstance.getInstance(mContext).goVCardDiscern(uploadUrl,
					mContext, type, new AccessInstance.AccessCallBack() {
						@Override
						public void success(String result) {
							// The recognition result string is passed to the page unchanged.
							callBackHtml(sCallback, result);
						}

						@Override
						public void error(String msg) {
							// Every error, whatever msg says, is reported to the page as
							// {"status":"cancel"}.
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("status", "cancel");
							} catch (JSONException e1) {
							}
							callBackHtml(fCallback, jsonObject.toString());
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 上传文件
	 * <p>
	 * param：url(String)：上传的路径
	 * <p>
	 * param：filePath(String)：上传的文件路径
	 * <p>
	 * param：datas(String)：需要上传的参数
	 * <p>
	 * param：sCallback(String)：成功时回调的参数，一般为字符串
	 * <p>
	 * param：fCallback(String)：失败时回调的参数，一般为字符串
	 * 
	 * @param param
	 */
	@JavascriptInterface
	public void goUpload(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			final String url = jsonObject.optString("url");
			final String filePath = jsonObject.optString("filePath");
			
			// A missing file only shows a toast; neither callback is called.
			if(!new File(filePath).exists()){
				ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.txt_file_not_exit));
				return;
			}
			
			String datas = jsonObject.optString("datas");
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			// Uploads go only to URLs that isAppUrl accepts; others get the upload-failure text on
			// fCallback.
			if (!com.selvono.access.js.KndFunc.isAppUrl(url)) {
				callBackHtml(fCallback, mContext.getString(R.string.upload_failure));
				return;
			}
			
			// File length as a decimal string; together with the path it forms the key for the
			// upload record.
			final String fileSize = ""+new File(filePath).length();
			
			// A non-empty result here is the stored response from an earlier upload of this path
			// and size, so a changed file size leads to a fresh upload.
			String result =mIMFileDao.getUploadInfo(filePath, fileSize);
			
			// Extension is the text after the last dot and is compared exactly with "png" and
			// "jpg".
			String newStr = filePath.substring(filePath.lastIndexOf(".") + 1);
			File uploadFile = new File(filePath);
			// Compresses only files above half a mebibyte: 600000 bytes gives 600000/1048576 =
			// 0.57 and is compressed, 500000 bytes gives 0.48 and is sent as is.
			if (("png".equals(newStr) || "jpg".equals(newStr))&&Integer.parseInt(fileSize)/1048576.0>.5) {
				try {
					Bitmap bitmap = BitmapUtil.compressBySize(filePath, 320, 480);
					// The compressed copy keeps the original file name in an "upload" folder of
					// the app cache, so the original file is left untouched.
					File compressedFile = new File(new File(mContext.getCacheDir(), "upload"), uploadFile.getName());
					BitmapUtil.addBitmapToSDCardCache(bitmap, compressedFile);
					uploadFile = compressedFile;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(Util.isNull(result)){
				OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form).setUrl(url).addFormFile("file", uploadFile).execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						String result = jsonObject.toString();
						callBackHtml(sCallback, result);
						try {
							// The record is keyed by the original filePath and size, not by the
							// compressed copy, so the next call with the same original finds it.
							mIMFileDao.addUploadInfo(result,jsonObject.optString("uuid"), filePath, fileSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String errorMessage) {
						callBackHtml(fCallback, errorMessage);
					}
				});
			}else{
				// Cached response is sent as if the upload had just succeeded.
				callBackHtml(sCallback, result);
			}
			

		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
     * 文档下载
     *
     * @param param
     */
    @JavascriptInterface
    public void goDownload(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);
            final String type = jsonObject.optString("type");//文档类型
            final String endBack = jsonObject.optString("endBack");//0无,1图片回调,2打开,3打开+图片
            final String sCallback = jsonObject.optString("sCallback");
            final String fCallback = jsonObject.optString("fCallback");

            // A missing "file" object makes the next lines throw, which lands in the generic catch
            // that only logs.
            JSONObject file = jsonObject.optJSONObject("file");
            final JSONObject file1 = file;

            final String url = file.optString("url");
            final String sha = file.optString("sha");

            // Built once per instance and reused by every later URL-keyed download reply.
            if (jsonc == null) {
                jsonc = new JSONObject();
                try {
                    jsonc.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            if(url!=null&&url.indexOf("&sha=")!=-1){
            	// Looks up the stored path for this sha; it is reused only if the file still
            	// exists on disk.
            	String filePath = mIMFileDao.getDownloadInfo(sha);
            	
            	if(!Util.isNull(filePath)&&new File(filePath).exists()){
            		fileDispose(type, sCallback, endBack, filePath);
            	}else{
            		// Registers the transfer with IMFileManager and downloads into the default
            		// file directory; the returned id ties the download to that item.
            		int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getInstance().getDefaultFilePath());
            		IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {
            			
            			@Override
            			public void onSucess(String info) {
            				fileDispose(type, sCallback, endBack, info);
            				// Stored JSON has "\/" sequences turned into "/" before saving.
            				String json = file.toString().replaceAll("\\\\/", "/");
            				// Records the sha, local path and size so a later call with the same
            				// sha is served from disk.
            				mIMFileDao.addDownloadInfo(json,sha, info, String.valueOf(new File(info).length()));
            			}
            			
            			@Override
            			public void onProgress(int pos) {
            				
            			}
            			
            			@Override
            			public void onFaild(String err) {
            				callBackHtml(fCallback, err);
            			}
            		});
            	}
            }else{
            	// Non-sha downloads are cached by the full URL string.
            	String filePath = mIMFileDao.getDownloadInfo(url);
            	
            	if(!Util.isNull(filePath)&&new File(filePath).exists()){
            		fileDispose(type, sCallback, endBack, filePath);
            		// For URL-keyed downloads the page also receives {"status":true} on sCallback,
            		// after any thumbnail callback fileDispose may have sent.
            		callBackHtml(sCallback, jsonc.toString());
            	}else{
            		OkHttpManager.download(mContext).setUrl(url).execute(new FileCallbackListenner() {
            			@Override
            			public void onResponse(File saveFile) {
            				fileDispose(type, sCallback, endBack, saveFile.getAbsolutePath());
            				String json = file1.toString().replaceAll("\\\\/", "/");
            				mIMFileDao.addDownloadInfo(json,url, saveFile.getAbsolutePath(), String.valueOf(saveFile.length()));
            				callBackHtml(sCallback, jsonc.toString());
            			}
            			
            			@Override
            			public void onError(Exception e) {
            				// On failure the page receives the URL itself on fCallback.
            				callBackHtml(fCallback, url);
            			}
            			
            			@Override
            			public void onBefore() {
            				
            			}
            			
            			@Override
            			public void inProgress(long current, long total) {
            				
            			}
            		});
            	}
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        } catch (Exception e) {
            String s = e.toString();
            Log.e("tag", s);
            e.printStackTrace();
        }
    }
	/**
	 * Acts on a local file by endBack: "1" sends a thumbnail, "2" opens it, "3" opens it and sends
	 * a thumbnail; "0" or any other value does nothing.
	 */
	private void fileDispose(String type, final String sCallback, final String endBack, String path) {
		if (!"0".equals(endBack)) {
		    if ("1".equals(endBack)) {
		        try {
		            JSONObject jsonObject = new JSONObject();
		            // Thumbnail text from BitmapUtil.bitmapToString with arguments 150, 150 and
		            // 80, sent as {"imgData":...}.
		            String value = BitmapUtil.bitmapToString(path, 150, 150, 80);
		            jsonObject.put("imgData", value);
		            
		            callBackHtml(sCallback, jsonObject.toString());
		        } catch (JSONException e) {
		        }
		    } else if ("2".equals(endBack)) {
		        if (!Util.isNull(type)) {
		            // "OFFICE" documents always use the generic openFile; other types try
		            // openFileByType and fall back to openFile if it throws.
		            if ("OFFICE".equals(type)) {
		                AccessInstance.getInstance(mContext).openFile(path);
		            } else {
		                try {
		                	AccessInstance.getInstance(mContext).openFileByType(type, path);
		                } catch (Exception e) {
		                	AccessInstance.getInstance(mContext).openFile(path);
		                }
		            }
		        } else {
		        	AccessInstance.getInstance(mContext).openFile(path);
		        }
		    } else if ("3".equals(endBack)) {
		        // Unlike "2", mode "3" has no OFFICE special case and tries openFileByType for
		        // every non-empty type.
		        if (!Util.isNull(type)) {
		            try {
		            	AccessInstance.getInstance(mContext).openFileByType(type, path);
		            } catch (Exception e) {
		            	AccessInstance.getInstance(mContext).openFile(path);
		            }
		        } else {
		        	AccessInstance.getInstance(mContext).openFile(path);
		        }
		        
		        try {
		            JSONObject jsonObject = new JSONObject();
		            String value = BitmapUtil.bitmapToString(path, 150, 150, 80);
		            jsonObject.put("imgData", value);
		            
		            callBackHtml(sCallback, jsonObject.toString());
		        } catch (JSONException e) {
		        }
		    }
		}
	}
	

	/**
	 * 单次定位
	 */
	@JavascriptInterface
	public void showMyLocation(String singinInfor) {
	
		if(singinInfor!=null){
			
			GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.sign_in_location));
		}else{

			GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.sign_in_location));
		}
	}
	/**
	 * Same request with the open-map title; not exposed to JavaScript.
	 */
	public void showMyLocationhcy(){
		GaodeMapInstance.getInstance().startLocation(mContext, mContext.getResources().getString(R.string.open_map));
	}

	/**
	 * 签到接口
	 */
	@JavascriptInterface
	public void getCurrentCoordinate(String singinInfor) {
		getQDLocationInfo(singinInfor);
	}

	/**
	 * 获取定位信息
	 * <p>
	 * 
	 * param：sCallback(String):成功时回调的参数，json
	 * <p>
	 * param：fCallback(String):失败时回调的参数，json status: error
	 */
	@JavascriptInterface
	public void getQDLocationInfo(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			final String sCallback = jsonObject.optString("sCallback");
			final String fCallback = jsonObject.optString("fCallback");
			//客户端网络异常判断提示
			if (!Util.isNetConnect(mContext)) {
				JSONObject jsonObject_error = new JSONObject();
				try {
					jsonObject_error.put("status", "error");
					jsonObject_error.put("msg", mContext.getResources()
							.getString(R.string.network_interrupt));
				} catch (JSONException e1) {
				}
				callBackHtml(fCallback, jsonObject_error.toString());
				return;
			}
			GaodeMapInstance.getInstance().getLocationInfo(mContext,
					new GaodeMapInstance.LocationCallBack() {
						@Override
						public void result(boolean isSuccess, BLocation location) {
							try {
								JSONObject jsonObject = new JSONObject();
								if (isSuccess) {
									// status is the string "true", not a boolean, so the page
									// should compare it as text.
									jsonObject.put("status", "true");
									jsonObject.put("latitude", location.lantitude);
									jsonObject.put("longitude", location.longitude);
									jsonObject.put("province", location.province);
									jsonObject.put("city", location.city); 									// 城市
									jsonObject.put("district", location.district);
									jsonObject.put("address", location.addStrAll); 								// 详细地址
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
	 * Cancels every transfer queued in IMFileManager, including those started by goDownload and
	 * browseImages.
	 */
	public void close() {
		IMFileManager.getInstance(mContext).cancelAll();
	}

	/**
	 * 打开在线或本地HTML页面
	 * <p>
	 * param：type(String):类型。local:本地，online：在线
	 * <p>
	 * param：url(String):页面路径(打开离线页面为相对路径，路径为:/xxx/xx.html)。
	 */
	@JavascriptInterface
	public void toUrl(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String type = jsonObject.optString("type");
			String url = jsonObject.optString("url");
			
			Intent intent = new Intent(mContext, WebViewActivity.class);
			if ("local".equalsIgnoreCase(type)) {
				url = "file://" + url;
			}
			intent.putExtra("htmlPath", url);
			// NEW_TASK lets the start succeed even when mContext is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}

	/**
	 * 打开网页
	 * <p>
	 * urlPort:页面路径。showBack为"1"时为完整地址，否则为离线包内的相对路径(/other/html/crm/secSerdDetail.html)
	 * <p>
	 * sCallback:回调方法名，param:回调参数，isTrue:是否以startActivityForResult打开
	 */
    @JavascriptInterface
    public void goView(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String function = jsonObject.optString("function", "home");
            String sCallback = jsonObject.optString("sCallback");
            String param1 = jsonObject.optString("param");
            boolean isTrue = jsonObject.optBoolean("isTrue", false);
            // optBoolean accepts true or the string "true"; anything else leaves the default
            // false.
            boolean isPayAbchina = jsonObject.optBoolean("isPayAbchina", false);

            Intent intent = new Intent(mContext, WebViewActivity.class);
            if(jsonObject.has("urlPort")){

            	if(jsonObject.has("showBack")&&jsonObject.optString("showBack", "").equals("1")){
            		
            		String url = jsonObject.optString("urlPort",
            				"");
            		if(isPayAbchina){
            			intent = new Intent(mContext, WebViewOtherActivity.class);
            		}
            		String showBackStr= jsonObject.optString("showBack", "");
            		Log.e("lx", showBackStr+"-----goView-----urlPort-----showBack---" +url);
            		intent.putExtra("htmlPath", url);
            		intent.putExtra("showBack", showBackStr);
            
            	}else{
            		String url = "file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/" + jsonObject.optString("urlPort");
            		
            		Log.e("lx", "-----goView-----urlPort--------" +url);
            		intent.putExtra("htmlPath", url);
            	}
            }
            // The callback passed on is a ready-made call expression: sCallback "f" with param
            // "1,2" becomes "f(1,2)".
            if (jsonObject.has("sCallback")) {
                if (sCallback != null) {
                    intent.putExtra("sCallback", sCallback + "(" + param1 + ")");
                } else {
                    intent.putExtra("sCallback", "setLoginInfos");
                }
            }

            // isTrue opens the page for a result under request code 1001, so the host gets the
            // result that goNative(json) sets.
            if (isTrue) {
                ((Activity) mContext).startActivityForResult(intent, 1001);
            } else {
                ((Activity) mContext).startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }
    /**
     * Opens a page from the unpacked package folder at url, joined with "/", after checking the
     * file exists; a missing file only shows a toast.
     */
    @JavascriptInterface
    public void goView_experience(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String url = jsonObject.optString("url");
            String sCallback = jsonObject.optString("sCallback");
            String param1 = jsonObject.optString("param");
            
            String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + url;
            if(!new File(path).exists()){
            	ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
				return;
			}            
            
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("htmlPath", "file://"+path);

            // Callback expression built as in goView, for example "f" and "x" give "f(x)".
            if (sCallback != null) {
                intent.putExtra("sCallback", sCallback + "(" + param1 + ")");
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
	 * 1.appname 2.version 3.url
	 * OTA下载APP
	 */
	@JavascriptInterface
	public void otaApp(String param) {

		try {
			JSONObject jsonObject = new JSONObject(param);
			String url = jsonObject.optString("url");
			String appname=jsonObject.optString("appname");
			String version=jsonObject.optString("version");
			String fileName=appname+"_"+version;
			OkHttpManager.download(mContext).setUrl(url).setNoticeTitle(fileName).setShowNotice(true).setInstall(true).execute(null);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	
	
	/**
	 * 显示提示框
	 * <p>
	 * param：title(String):
	 * <p>
	 * param：content(String):
	 * <p>
	 * param：cancelLab(String):
	 * <p>
	 * param：confirmLab(String):
	 * <p>
	 * param：confirm(String):
	 * <p>
	 * param：cancel(String):

	 */
	@JavascriptInterface
	public void showAlert(String param) {
		try {
			JSONObject jsonObject = new JSONObject(param);
			String title=jsonObject.optString("title");
			String content=jsonObject.optString("content");
			String cancelLab=jsonObject.optString("cancelLab");
			String confirmLab=jsonObject.optString("confirmLab");
			final String confirm=jsonObject.optString("confirm");
			final String cancel=jsonObject.optString("cancel");

			Util.showDialog(mContext, title, content, confirmLab,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty value makes callBackHtml emit confirm(), with no argument.
							callBackHtml(confirm,"");
							
						}
					}, cancelLab, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callBackHtml(cancel,"");
							
						}
					}, 0);
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}
	}
	//获取通讯录
	@JavascriptInterface
	public void getContacts(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			
			final String searchName;
			if(jsonObject.has("name")){
				// getString is used only after has(), so absent fields become "" and match every
				// contact.
				searchName = jsonObject.getString("name");
			}else{
				searchName = "";
			}
			
			final String searchPhone;
			if(jsonObject.has("phone")){
				searchPhone = jsonObject.getString("phone");
			}else{
				searchPhone = "";
			}
			
			final String sCallback;
			if(jsonObject.has("sCallback")){
				sCallback = jsonObject.getString("sCallback");
			}else{
				sCallback = "";
			}
			
			ContentResolver cr = mContext.getContentResolver();
			//查询的字段
			String[] projection = {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
			};

			//查询
			Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
					null, null, null);

			JSONArray jsonArray = new JSONArray();

			try {
			while (cursor.moveToNext()){
				//取得联系人姓名
				String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.
						CommonDataKinds.Phone.DISPLAY_NAME));
				// Spaces are removed before matching and in the output: "138 0000 1111" becomes
				// "13800001111" and matches a phone search of "0000".
				contactName = contactName == null ? "" : contactName.replace(" ", "");

				//取得电话
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.
						CommonDataKinds.Phone.NUMBER));
				number = number == null ? "" : number.replace(" ", "");

				// Both filters must match as substrings; an empty filter always matches because
				// contains("") is true.
				if(contactName.contains(searchName) && number.contains(searchPhone)) {
					JSONObject obj = new JSONObject();
					obj.put("name", contactName);
					obj.put("phone", number);
					jsonArray.put(obj);
				}
			}
			} finally {
				// The cursor is closed in finally so it is released even if building the JSON
				// fails midway.
				cursor.close();
			}

			final String callbackName = sCallback;

			mHandler.post(new Runnable() {
				@Override
				public void run() { 
					if (KndFunc.this.mWebView != null) {
		
						// The array is escaped with escapeJs so quotes or line breaks in names
						// cannot end the string literal.
						KndFunc.this.mWebView.loadUrl("javascript:" + callbackName + "('"+escapeJs(jsonArray.toString())+"');");
					}
				}
			});

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Adds a phone contact from the page data through AddContacts, then sends the localized
	 * success text to sCallback.
	 */
	@JavascriptInterface
	public void insertContact(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			
			
			
			final String searchId;
			if(jsonObject.has("id")){
				searchId = jsonObject.getString("id");
			}else{
				searchId = "";
			}
			
			final String searchName;
			if(jsonObject.has("name")){
				searchName = jsonObject.getString("name");
				
			}else{
				searchName = "";
			}
			
			final String searchMobile;
			if(jsonObject.has("mobile")){
				searchMobile = jsonObject.getString("mobile");
				
			}else{
				searchMobile = "";
				
			}
			final String searchPhone;
			if(jsonObject.has("phone")){
				searchPhone = jsonObject.getString("phone");
			}else{
				searchPhone = "";
				
			}
			
			final String searchDuty;
			if(jsonObject.has("duty")){
				searchDuty = jsonObject.getString("duty");
			}else{
				searchDuty = "";
			}
			final String searchCustomer;
			if(jsonObject.has("customer")){
				searchCustomer = jsonObject.getString("customer");
			}else{
				searchCustomer = "";
			}

			final String sCallback;
			if(jsonObject.has("sCallback")){
				sCallback = jsonObject.getString("sCallback");
			}else{
				sCallback = "";
			}

			// Runs synchronously on the calling thread; any exception from the provider skips the
			// success callback and is only logged.
			AddContacts(searchId, searchName, searchMobile, searchPhone, searchDuty, searchCustomer);

			final String callbackName = sCallback;

			mHandler.post(new Runnable() {
				@Override
				public void run() { 
					if (KndFunc.this.mWebView != null) {
		
						KndFunc.this.mWebView.loadUrl("javascript:" + callbackName + "('"+mContext.getResources().getString(R.string.contact_add_success)+"');");
					}
				}
			});

		}catch (Exception e){
			e.printStackTrace();
		}
	}
	//增加联系人
	public void AddContacts(String searchId , String searchName,String searchMobile,String searchPhone, String searchDuty, String searchCustomer) {

		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		//插入空的raw_contact，返回新插入联系人的id
		long contact_id = ContentUris.parseId(resolver.insert(uri, values));

		//联系人数据表的uri
		uri = Uri.parse("content://com.android.contacts/data");

		//上面获取的id
		values.put("raw_contact_id", contact_id);
		values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
		//此处放入的是联系人姓名
		values.put("data1", searchName);
		resolver.insert(uri, values);

		//清除
		values.clear();

		//插入电话
		values.put(ContactsContract.Data.RAW_CONTACT_ID, contact_id);
		values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
		//此处放入的是联系人电话
		if(!TextUtils.isEmpty(searchMobile)){
			values.put("data1", searchMobile);

		}else{
			values.put("data1", searchPhone);
		}
		resolver.insert(uri, values);
	}
	public void Update(String up_phone) throws Exception
	{
		String phone = up_phone;
		int id = 1;
		Uri uri = Uri.parse("content://com.android.contacts/data");
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("data1", phone);
		resolver.update(uri, values, "mimetype=? and raw_contact_id=?", new String[]{"vnd.android.cursor.item/phone_v2",""+id});
	}

	/**设置锚点*/
	@JavascriptInterface
	public void correctLocation(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			
			String long_string;
			if(jsonObject.has("longitude")){
				long_string = jsonObject.getString("longitude");
			}else{
				long_string = "";
			}
			
			String lat_string;
			if(jsonObject.has("latitude")){
				lat_string = jsonObject.getString("latitude");
			}else{
				lat_string = "";
			}
			
			String address;
			if(jsonObject.has("address")){
				address = jsonObject.getString("address");
			}else{
				address = "";
			}
			
			String title;
			if(jsonObject.has("title")){
				title = jsonObject.getString("title");
			}else{
				title = "";
			}

			Boolean showMap;
			if (jsonObject.has("showMap")) {
				// getBoolean takes true or the strings "true"/"false"; any other value throws and
				// the call ends in the logging catch.
				showMap = jsonObject.getBoolean("showMap");

			}else {
				// Without showMap the plain map screen is used.
				showMap = true;
			}

			String sCallback;
			if (jsonObject.has("sCallback")) {
				sCallback = jsonObject.getString("sCallback");

			}else {
				sCallback = "";
			}

			if (showMap) {

				Intent intent = new Intent();
				intent.putExtra("latitude", lat_string);
				intent.putExtra("longitude", long_string);
				intent.putExtra("showMap", showMap);
				intent.putExtra("address", address);
				intent.putExtra("title", title);
				intent.setClass(mContext, Open_Map_Activity.class);
				mContext.startActivity(intent);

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
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Opens the image viewer at curIndex once every image has a local path. URLs with "&sha=" are
	 * resolved from the download store or downloaded first; others are passed as given.
	 */
	@JavascriptInterface
	@SuppressLint("UseSparseArrays")
	public void browseImages(String param) {
		// Holds what is needed to download one sha image: its name, size and URL.
		class Image{
			String name;
			String size;
			String url;
			public Image(String name, String size, String url) {
				super();
				this.name = name;
				this.size = size;
				this.url = url;
			}
		}
	    final List<String> paths=new ArrayList<>();
	    // Keys are the image positions as strings, so each download can fill its own slot in
	    // paths.
	    final Map<String, Image> shaPaths=new HashMap<>();
	    try {
    		JSONObject jsonObject = new JSONObject(param);
    		final int curIndex=jsonObject.optInt("curIndex");
    		JSONArray imageArray = jsonObject.optJSONArray("imgs");
    		
    		if (imageArray != null) {
    			int len = imageArray.length();
    			for (int i = 0; i < len; i++) {
    				JSONObject object = imageArray.optJSONObject(i);
    				String name=object.optString("name");
    				String size=object.optString("size");
    				String url=object.optString("url");
    				// A "&sha=" URL gets an empty placeholder now; its slot is filled when the
    				// file is found or downloaded.
    				if(url!=null&&url.indexOf("&sha=")>0){
    					shaPaths.put(""+i, new Image(name, size, url));
    					paths.add("");
    				}else{
    					paths.add(url);
    				}
    			}
    		}
    		if(shaPaths.size()>0){
    			try {
    				// Iterates over a copy of the keys because entries are removed while looping.
    				for(String cur:new ArrayList<>(shaPaths.keySet())){
    					Image image = shaPaths.get(cur);
    					String url = image.url;
    					// The sha is everything after "&sha=": "...?id=7&sha=ab12" gives "ab12".
    					String sha = url.substring(url.indexOf("&sha=")+5, url.length());
    					String filePath = mIMFileDao.getDownloadInfo(sha);
    					if(!Util.isNull(filePath)&&new File(filePath).exists()){
    		        		paths.set(Integer.parseInt(cur), filePath);
    		        		shaPaths.remove(cur);
    		        		// The viewer opens only when the last pending image is resolved,
    		        		// whether that happens here from the store or later in a download
    		        		// callback.
    		        		if(shaPaths.size()==0){
    		        			AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
    		        		}
    		        	}else{
    		        		JSONObject file = new JSONObject();
    		        		// Describes the download item for IMFileManager with status "1", name,
    		        		// size and sha.
    		        		file.put("status", "1");
    		        		file.put("name", image.name);
    		        		file.put("size", image.size);
    		        		file.put("sha", sha);
    		        		int id = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getInstance().getDefaultFilePath());
    		        		IMFileManager.getInstance(mContext).download(id, url, new IMFileManager.FileTransCallback() {
    		        			
    		        			@Override
    		        			public void onSucess(String info) {
    		        				paths.set(Integer.parseInt(cur), info);
    		        				shaPaths.remove(cur);
    		        				if(shaPaths.size()==0){
		        						AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
		        					}
    		        			}
    		        			
    		        			@Override
    		        			public void onProgress(int pos) {
    		        				
    		        			}
    		        			
    		        			@Override
    		        			public void onFaild(String err) {
    		        				// A failed image keeps an empty path so indexes still line up
    		        				// with curIndex.
    		        				paths.set(Integer.parseInt(cur), "");
    		        				shaPaths.remove(cur);
    		        				if(shaPaths.size()==0){
    		        					AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
    		        				}
    		        			}
    		        		});
    		        	}
    				}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}else{
    			// No sha images: the viewer opens at once with the URLs as given.
    			AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
		}

	}
	
	/**
	 * Reads userId and shows that staff member through loadData; a missing userId is passed on as
	 * "".
	 */
	@JavascriptInterface
	public void checkBook(String jsonparm){
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject(jsonparm);
			final String crm_id=jsonObject.has("userId")?jsonObject.getString("userId"):"";
			loadData(crm_id);
			
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the staff record, copies its fields onto the cached User, saves it and opens
	 * EmpInfoActivity for that id. A response without "data" does nothing; errors show a toast.
	 */
	private void loadData(String crm_id) {
		String url = "https://www.app-server.example/xweb/v1/staffs/get-staff/"+crm_id;
		OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.get).setUrl(url).execute(new NetCallbckListenner() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				JSONObject emp = jsonObject.optJSONObject("data");
				if(emp!=null){
					String id = emp.optString("id");
					User mUser = UserManager.getInstance(mContext).getUserById(id);
					// Name is trimmed; the other fields are copied as optString gives them, ""
					// when missing.
					mUser.setName(emp.optString("userName", "").trim());
					mUser.mail=emp.optString("email");
					mUser.imgUrl=emp.optString("imageAddress");
					mUser.phone=emp.optString("phone");
					mUser.telPhone=emp.optString("telephone");
					mUser.title=emp.optString("title");
					mUser.superName=emp.optString("superName");
					mUser.orgName=emp.optString("orgName");
					UserManager.getInstance(mContext).saveUser(mUser);
					
					Intent intent = new Intent();
					intent.putExtra("id",id);
					intent.setClass(mContext, EmpInfoActivity.class);
					mContext.startActivity(intent);
				}
			}
			
			@Override
			public void onError(String errorMessage) {
				Log.e("ddd", errorMessage);
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Returns the page's account fields to the caller as the host Activity's result (code
	 * RESULT_CODE_SEARCH), then calls sCallback with no arguments.
	 */
	@JavascriptInterface
	public void setAccountData(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			String id_string;
			if(jsonObject.has("id")){
				id_string = jsonObject.getString("id");
			}else{
				id_string = "";
			}
			
			String name_string;
			if(jsonObject.has("name")){
				name_string = jsonObject.getString("name");
			}else{
				name_string = "";
			}
			
			String address_string;
			if(jsonObject.has("address")){
				address_string = jsonObject.getString("address");
			}else{
				address_string = "";
			}
			
			String long_string;
			if(jsonObject.has("longitude")){
				long_string = jsonObject.getString("longitude");
			}else{
				long_string = "";
			}
			String lat_string;
			if(jsonObject.has("latitude")){
				lat_string = jsonObject.getString("latitude");
			}else{
				lat_string = "";
			}
			String sCallback;
			if(jsonObject.has("sCallback")){
				sCallback = jsonObject.getString("sCallback");
			}else{
				sCallback = "";
			}
			
			String ownerStaffMobile;
			if(jsonObject.has("ownerStaffMobile")){
				ownerStaffMobile = jsonObject.getString("ownerStaffMobile");
			}else{
				ownerStaffMobile = "";
			}
			String ownerStaffName;
			if(jsonObject.has("ownerStaffName")){
				ownerStaffName = jsonObject.getString("ownerStaffName");
			}else{
				ownerStaffName = "";
			}
			String canView;
			if(jsonObject.has("canView")){
				canView = jsonObject.getString("canView");
			}else{
				canView = "";
			}
			
			 Intent intent = new Intent();
			 intent.putExtra("id",id_string);
			 intent.putExtra("name",name_string);
			 intent.putExtra("address",address_string);
			 intent.putExtra("longitude",long_string);
			 intent.putExtra("latitude",lat_string);
			intent.putExtra("ownerStaffMobile",ownerStaffMobile);
			intent.putExtra("ownerStaffName",ownerStaffName);
			intent.putExtra("canView",canView);
			 ((Activity)mContext).setResult(RESULT_CODE_SEARCH, intent);
			  
			 callBackHtml(sCallback, "");
			
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the page's keyboard callback name; the host reads it through getShowKeyboard_callback.
	 */
	@JavascriptInterface
	public void showKeyboard(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			String sCallback;
			if(jsonObject.has("sCallback")){
				sCallback = jsonObject.getString("sCallback");
			}else{
				sCallback = "";
			}

			 setShowKeyboard_callback(sCallback);
			 
			
		}catch (JSONException e){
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
	 * Schedules one reminder through RemindUtil when isAlert is "1"; other values return without
	 * scheduling anything.
	 */
	@JavascriptInterface
	public void remind(String jsonparm){

		try {
			JSONObject jsonObject = new JSONObject(jsonparm);
			
			String startTime;
			if(jsonObject.has("startTime")){
				startTime = jsonObject.getString("startTime");
			}else{
				startTime = "";
			}

			String subject;
			if(jsonObject.has("subject")){
				subject = jsonObject.getString("subject");
			}else{
				subject = "";
			}

			String isAlert;
			if(jsonObject.has("isAlert")){
				isAlert = jsonObject.getString("isAlert");
			}else{
				isAlert = "";
			}
			
			String alertMinutes;
			if(jsonObject.has("alertMinutes")){
				alertMinutes = jsonObject.getString("alertMinutes");
			}else{
				alertMinutes = "";
			}
			
			String isAllDay;
			if(jsonObject.has("isAllDay")){
				isAllDay = jsonObject.getString("isAllDay");
			}else{
				isAllDay = "";
			}
			
			String scheduleType;
			if(jsonObject.has("scheduleType")){
				scheduleType = jsonObject.getString("scheduleType");
			}else{
				scheduleType = "";
			}
			
			if(TextUtils.isEmpty(subject)){
				// An empty subject gets the default reminder title.
				subject = "日程提醒";
			}
			
			// startTime is expected as "yyyy-MM-dd HH:mm"; birthdays instead give a plain
			// "yyyy-MM-dd" date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat sdf_shengri = new SimpleDateFormat("yyyy-MM-dd");
			
			// A birthday adds a suffix to the subject and moves a date-only start to 08:00 that
			// day by adding 8 hours to midnight.
			if(scheduleType.equals("1")){
				subject+="生日";
				try {
					long alertMinutes_million = sdf_shengri.parse(startTime).getTime()+(long) 1000 * 60 * 60 *8;
					Date d = new Date(alertMinutes_million);
					startTime = sdf.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			if(isAlert.equals("1")){
				ArrayList<RemindEvent> events = new ArrayList<RemindEvent>();
				
				String time = "";
				try {
					long millionSeconds = sdf.parse(startTime).getTime();//毫秒
					// Alert time is start minus alertMinutes minutes: a start of 09:30 with
					// alertMinutes "15" gives 09:15.
					long alertMinutes_million = (long) (millionSeconds - Long.parseLong(alertMinutes) * (long) 1000 * 60);
					Date d = new Date(alertMinutes_million);
					time = sdf.format(d);
				} catch (ParseException | NumberFormatException e) {
					e.printStackTrace();
					// A bad time or a non-numeric alertMinutes ends the call with no reminder.
					return;
				}
				RemindEvent event=new RemindEvent();
				event.setAlarmTime(time);//设置提醒时间
				event.setDescription(subject);
				events.add(event);
				RemindUtil.addRemindEvents(mContext, events);
			}
			 
			
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	//显示设置界面
	@JavascriptInterface
	public void showSet() {
		try {
			Intent intent = new Intent(mContext,SettingActivity.class);
			((Activity)mContext).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 扫码接口
	 * @param json
	 * 1是连续扫码，实时返回
	 * 2是不连续扫码，只返回一次
	 */
	@JavascriptInterface
	public void barcodeScan(String json) {
		try {
		    JSONObject jsonObject = new JSONObject(json);
			final int type = jsonObject.optInt("type",1);//扫码类型
			final String result = jsonObject.optString("result");//扫码结果
			final String sCallback = jsonObject.optString("sCallback");//回调方法
			String fCallback = jsonObject.optString("fCallback");//回调方法
			// 1为连续扫码
			if (type == 1) {
				// The page's "result" value is passed to the continuous scanner as its starting
				// input.
				AccessInstance.getInstance(mContext).goScanContinue(new AccessInstance.AccessCallBack() {
					@Override
					public void success(String result) {
						Log.e("lx", "===连续===goScanContinue===" + result);
                        JSONObject jsonObject = new JSONObject();
						try {
                            jsonObject.put("result",result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject.toString());
						
						//发送广播实时返回
						Intent intent = new Intent(PubConstant.REFRESH_SCAN);
						intent.putExtra("value",result);
						mContext.sendBroadcast(intent);
					}

					@Override
					public void error(String msg) {

					}
				}, result,false);
			} else {// 2为不连续扫码
				AccessInstance.getInstance(mContext).goScan(new AccessInstance.AccessCallBack() {
					@Override
					public void success(String result) {
						Log.e("lx", "===不连续===goScan===" + result);
                        JSONObject jsonObject = new JSONObject();
						try {
                            jsonObject.put("result",result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callBackHtml(sCallback, jsonObject.toString());
					}

					@Override
					public void error(String msg) {
					}
				}, false);
			}
		} catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
	}


    /**
     * Routes a share by type: 0 goes to a chat friend, 1 (the default) to Moments; any other type
     * does nothing.
     */
    @JavascriptInterface
    public void weChatShare(String json) {
        try{
            Log.e("lx","========weChatShare====="+json);
            JSONObject jsonObject = new JSONObject(json);
            int type = jsonObject.optInt("type",1);
            if(type==0){
                share_WxFriend(json);
            }else if(type==1){
                share_CircleFriend(json);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 微信朋友圈分享
     * @param json
     * param：linkTitle(String):
     * <p>
     * param：linkDescription(String):
     * <p>
     * param：linkURL(String):
     * <p>
     * param：sCallback(String):
     */
    private void share_CircleFriend(String json) {
        try{
        	
        	Log.e("lx", "=========分享到朋友圈=========="+json);
        	
            JSONObject jsonObject = new JSONObject(json);
            final String sCallback=jsonObject.optString("sCallback");
            final String content=jsonObject.optString("linkDescription");
            String linkTitle =jsonObject.optString("linkTitle");
            String linkURL =jsonObject.optString("linkURL");

            Platform platform_circle = ShareSDK.getPlatform(mContext, WechatMoments.NAME);
            Platform.ShareParams sp = new WechatMoments.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(linkTitle);
            sp.setText(content);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The thumbnail is always the launcher icon; the page cannot supply its own image.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher, options);
            sp.setImageData(bitmap);
            sp.setUrl(linkURL);
            platform_circle.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onCancel(Platform arg0, int arg1) {
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.ssdk_oks_share_canceled),
                            Toast.LENGTH_LONG).show();
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "-2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                }

                @Override
                public void onComplete(Platform arg0, int arg1,
                                       HashMap<String, Object> arg2) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.ssdk_oks_share_completed),
                            Toast.LENGTH_LONG).show();
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                }

                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.ssdk_oks_share_failed),
                            Toast.LENGTH_LONG).show();
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                }
            });
            platform_circle.share(sp);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 微信好友分享
     * @param json
     * param：linkTitle(String):
     * <p>
     * param：linkDescription(String):
     * <p>
     * param：linkURL(String):
     * <p>
     * param：sCallback(String):
     */
    private void share_WxFriend(String json) {
        try{
            JSONObject jsonObject = new JSONObject(json);
            final String sCallback=jsonObject.optString("sCallback");
            String content =jsonObject.optString("linkDescription");
            String linkTitle =jsonObject.optString("linkTitle");
            String linkURL =jsonObject.optString("linkURL");

            final Platform platform_wxFriend = ShareSDK.getPlatform(mContext, Wechat.NAME);
             Platform.ShareParams sp = new Wechat.ShareParams();
            sp.setShareType(Platform.SHARE_WEBPAGE);
            sp.setTitle(linkTitle);
            sp.setText(content);
            sp.setUrl(linkURL);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher, options);
            sp.setImageData(bitmap);

            platform_wxFriend.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onCancel(Platform arg0, int arg1) {
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "-2");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.ssdk_oks_share_canceled),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete(Platform arg0, int arg1,
                                       HashMap<String, Object> arg2) {

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.ssdk_oks_share_completed),
                            Toast.LENGTH_LONG).show();
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                }

                @Override
                public void onError(Platform arg0, int arg1, Throwable arg2) {

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.ssdk_oks_share_failed),
                            Toast.LENGTH_LONG).show();
                    JSONObject jsonObject  = new  JSONObject();
                    try {
                        jsonObject.put("status", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, jsonObject.toString());
                }
            });

            platform_wxFriend.share(sp);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * 打开H5图片查看/下载页面
	 * 
	 * @param json
	 */
	@JavascriptInterface
	public void downloadImg(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String sCallback = jsonObject.optString("sCallback");
			String url = jsonObject.optString("imgPath");
			Intent intent = new Intent(mContext, ImageViewActivity.class);
			intent.putExtra("path", url);
			intent.putExtra("sCallback", sCallback);
			((Activity) mContext).startActivityForResult(intent, 7788);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  支付宝支付业务
	 */
	@JavascriptInterface
	public void aliPay(final String orderInfo) {
		try {
	        Runnable payRunnable = new Runnable() {

	            @Override
	            public void run() {
	            	
	            	// PayTask needs an Activity, another reason mContext must be one.
	            	PayTask alipay = new PayTask((Activity) mContext);

					Log.e("crm","=====支付宝支付业务==订单信息=="+orderInfo);
	            	
	                // payV2 blocks until the payment screen returns, which is why this runnable
	                // runs on its own thread below.
	                Map<String, String> result = alipay.payV2(orderInfo, true);

					Log.e("crm","=====支付宝支付业务==支付结果=="+result.toString());
					
	                PayResult payResult = new PayResult(result);
	                /** 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。*/
	                String resultInfo = payResult.getResult();// 同步返回需要验证的信息

	                String resultStatus = payResult.getResultStatus();
	                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					String memo = payResult.getMemo();

	                Log.e("crm","memo :" + memo +" resultStatus:" + resultStatus +"===========alipay PayResult===========" + resultInfo);
					JSONObject jsonObject=new JSONObject();
					try {
						// result is sent as a JSON object only when it is non-empty and not
						// "null"; otherwise "" is sent, and a non-JSON result makes the put fail
						// and leaves result out.
						if (resultInfo!=null&&!resultInfo.equals("")&&!resultInfo.equals("null")) {
							jsonObject.put("result", new JSONObject(resultInfo));
						}else {
							jsonObject.put("result", "");
						}

						jsonObject.put("resultStatus", resultStatus);

						if (memo!=null&&!memo.equals("")&&!memo.equals("null")) {
							jsonObject.put("memo", memo);
						}else {
							jsonObject.put("memo", "");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("crm","===========alipay PayResult=====222222======" + jsonObject.toString());
                    // callBackHtml hands the script to mHandler, so the WebView is not touched
                    // from the payment thread.
                    callBackHtml("aliPayFinish",jsonObject.toString());

	            }
	        };

	        Thread payThread = new Thread(payRunnable);
	        payThread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  微信支付业务
	 */
	@JavascriptInterface
	public void wxPay(String orderInfo) {
		try {
			Log.e("crm","=======wxPay====="+orderInfo);
			JSONObject json = new JSONObject(orderInfo);
			PayReq request = new PayReq();


			Log.e("crm","=======wxPay===22222=="+json.toString());

			// Without "appid" nothing is sent; with it, every other field is read by getString, so
			// a missing one throws and the request is dropped with only a log.
			if(null != json && json.has("appid")) {
				IWXAPI api = WXAPIFactory.createWXAPI(mContext, json.getString("appid"));
				request.appId = json.getString("appid");
				request.partnerId = json.getString("partnerid");
				request.prepayId = json.getString("prepayid");
				request.nonceStr = json.getString("noncestr");
				request.timeStamp = json.getString("timestamp");
				request.packageValue = json.getString("package");
				request.sign = json.getString("sign");
				request.extData  = "app data"; // optional
				boolean bool2 = api.sendReq(request);
				Log.e("crm","=======wxPay===5555=="+bool2);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 退出弹框
	 */
	@JavascriptInterface
	public void goQuitDialog() {
		if (mContext != null) {
			Util.showLogOutDialog(mContext);
		}
	}
	/**
	 * 退出
	 */
	@JavascriptInterface
	public void toExit() {
		try {
			if (mContext != null) {
				Util.showExitDialog(mContext,"会话失效，请重新登录！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 显示地图
	 */
	@JavascriptInterface
	public void showMap() {
		try {
			Intent intent = new Intent(mContext,GaodeMapActivity2.class);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Network listener that forwards a proxied request's outcome to the page: the whole response
	 * JSON to sCallback, or an error object to fCallback.
	 */
	private class ReqInterfaceProxy implements NetCallbckListenner{
		private String sCallback;		
		private String fCallback;		
		
		public ReqInterfaceProxy(String sCallback,String fCallback ) {
			this.sCallback = sCallback;
			this.fCallback = fCallback;
		}
		
		@Override
		public void onResponse(JSONObject jsonObject) {
			callBackHtml(sCallback, jsonObject.toString());
		}

		@Override
		public void onError(String error) {
			// Errors reach the page as {"status":"error","msg":error}, the same shape as the early
			// failures in reqInterfaceProxy.
			JSONObject jsonObject_error = new JSONObject();
			try {
				jsonObject_error.put("status", "error");
				jsonObject_error.put("msg", error);
				
				callBackHtml(fCallback, jsonObject_error.toString());
			} catch (JSONException e) {
				// If the error object cannot be built, the raw error text is sent instead so the
				// page still hears of the failure.
				callBackHtml(fCallback, error);
			}
		}
	}
	
	
}

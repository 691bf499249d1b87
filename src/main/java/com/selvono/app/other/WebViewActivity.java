/*
 * Hosts one WebView that loads the page URL passed in the launching intent and links it with
 * native code. onCreate sets up the views, the WebView settings, the JavaScript interface objects,
 * the two clients and a broadcast receiver. It then copies the OkHttpManager session into the
 * cookie store for that URL and loads the page 50 ms later. Native results such as payment
 * outcomes, activity results and voice recognition go back to the page by loading "javascript:"
 * URLs that call page functions. For a local page, GET requests with certain image Accept headers
 * are served from a disk cache recorded in WebCacheDao and filled by background threads tracked in
 * pool.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alipay.PayResult;
import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.access.js.AccessoryFunc;
import com.selvono.access.js.CalendarFunc;
import com.selvono.access.js.CaptureFunc;
import com.selvono.access.js.Cloundvolfunc;
import com.selvono.access.js.KndFunc;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.VideoFunc;
import com.selvono.data.DataCache;
import com.selvono.data.db.WebCacheDao;
import com.selvono.im.util.MD5Util;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.AppManager;
import com.selvono.utils.DateUtil;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.panda.safe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 动态页面js调用本地主控制器方法
 * 
 */
public class WebViewActivity extends Activity {

	private WebView mWebView;
	String htmlPath;
	private Context mContext;
	public static final String WebViewActivity_SHOW_UPDATA_SOFT = "WebViewActivity_SHOW_UPDATA_SOFT";
	/**
	 * Function name and argument from the intent, run once in the page after the first
	 * onPageFinished.
	 */
	private String sCallback, param;

	private RelativeLayout mRelativeLayout;
	private ImageView mProgressImage;
	private ImageView showBack;
	private Button mWifiBt;

	/**
	 * Kept as a field because onDestroy closes it and cloundVol reads the page callback name from
	 * it.
	 */
	private KndFunc mKndFunc;
	public WebCacheDao cacheDao;

	private int mOffsetY;
	private int mWebLastTouchY;
	private int mVisibleHeight;
	private int heightDifference;
	private RelativeLayout mMainLayout; // 主页面View  
	/**
	 * Clicking this view starts cloundVol voice recognition.
	 */
	private View mKeyboardtop_cloundvol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ImmersiveModeUtil.restorePreviousSystemUiVisibility(WebViewActivity.this);
		Log.e("TAG","onCreate-->"+System.currentTimeMillis());
		mContext = this;
		// Read before initView, which uses it to decide whether the back button is shown.
		showBackStr=getIntent().hasExtra("showBack")?getIntent().getStringExtra("showBack"):"";
		cacheDao = WebCacheDao.getBao();
		initView();
		initWebView();
		// Must run after initView, because the interface objects are built around mWebView.
		// mHandler is ready because it is a field initializer.
		initJSExeLocaMethod();
		initWebviewClient();
		initReceiver();
		htmlPath = getIntent().getStringExtra("htmlPath");
		sCallback = getIntent().getStringExtra("sCallback");
		param = getIntent().getStringExtra("param");
		// The session cookie is written before the delayed load below, so the first request for
		// the page already carries it.
		syncCookie(mContext, htmlPath);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(htmlPath);
				mWebView.requestFocus();
			}
		}, 50);
	}
	//设置状态栏透明
	public static void setTranslucentStatus(Activity activity) {
		// On Lollipop and later, the content is drawn behind a transparent status bar. On KitKat
		// only the translucent flag is set. On N and later, reflection also clears DecorView's
		// semi-transparent bar colour; any exception there is ignored, so a missing field leaves
		// the bar unchanged.
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
			View mChildView = mContentView.getChildAt(0);
			if (mChildView != null) {
				ViewCompat.setFitsSystemWindows(mChildView, false);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Class<?> decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
				Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
				field.setAccessible(true);
				field.setInt(window.getDecorView(), Color.TRANSPARENT);  //改为透明
			} catch (Exception e) {
			}
		}
	}

	// 清空旧的cookie后写入当前会话
	private void syncCookie(Context context, String htmlPath) {
		// createInstance must come before CookieSyncManager.getInstance below, which otherwise
		// throws. All existing cookies are removed, so only the session string set for htmlPath
		// remains.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();//删除sessioncookie
		cookieManager.removeAllCookie();
		cookieManager.setCookie(htmlPath, OkHttpManager.getSession());
		CookieSyncManager.getInstance().sync();
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PubConstant.ADD_PEOPLE_OK);
		filter.addAction(WebViewActivity_SHOW_UPDATA_SOFT);
		filter.addAction("COMMAND_PAY_BY_WX");
		registerReceiver(receiver, filter);
	}

	/**
	 * ADD_PEOPLE_OK is accepted but takes no action.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PubConstant.ADD_PEOPLE_OK.equals(action)) {
			} else if (WebViewActivity_SHOW_UPDATA_SOFT.equals(action)) {
				Log.e("TAG","onReceive-->"+System.currentTimeMillis());
				String title = getString(R.string.exit_prompt_title);
				String message = getString(R.string.soft_update_prompt);
				checkUpdate(title, message);
			}else if("COMMAND_PAY_BY_WX".equals(action)){
				try {
					// The default is -1 when the extra is absent. The code is sent as both fields,
					// e.g. 0 becomes wxPayFinish({"resultStatus":0,"status":0}).
					int errCode = intent.getIntExtra("Result_PAY_BY_WX", -1);
					Log.e("crm", "=========Result_PAY_BY_WX==========:"+ errCode);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("resultStatus", errCode);
					jsonObject.put("status", errCode);
					jsonObject.toString();
					mWebView.loadUrl("javascript:wxPayFinish(" + jsonObject.toString() + ");");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * 检查更新
	 */
	public void checkUpdate(String title, String message) {
		// Does nothing unless an update URL is cached. The broadcast is sent before Update_vf is
		// parsed, so a missing or non-numeric value still sends it but only skips the dialog,
		// because the exception is caught.
		String newUrl = (String) DataCache.getInstance().get("update_url");
		if (!Util.isNull(newUrl)) {
			mContext.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
			try {
				int type = Integer.parseInt((String) DataCache.getInstance().get("Update_vf"));
				Util.showUpdateDialog(mContext, newUrl, message, title, type, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private int lastOffset = -1;

	@SuppressLint("NewApi")
	private void initView() {
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		mWebView = (WebView) findViewById(R.id.webview);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.webview_load_view);
		mProgressImage = (ImageView) findViewById(R.id.loading_dialog_view);
		mKeyboardtop_cloundvol = findViewById(R.id.keyboardtop_cloundvol);
		mKeyboardtop_cloundvol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cloundVol();
			}
		});

		// Runs on every layout pass. The difference is the root view height minus the visible
		// frame height, e.g. 1920 - (1200 - 0) = 720. It is stored globally as the keyboard height
		// and also includes any part of the screen that the visible frame leaves out.
		mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(

		new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Rect r = new Rect();
				mMainLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = mMainLayout.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				Log.e("lx", "mMainLayout Size:  " + heightDifference);
				AppContext.getInstance();
				AppContext.jianpan_height = heightDifference;
			}

		});
		showBack=(ImageView)findViewById(R.id.showBack);
		// The back button is shown only when the showBack extra is exactly "1".
		if ("1".equals(showBackStr)){
			showBack.setVisibility(View.VISIBLE);
		}else {
			showBack.setVisibility(View.GONE);
		}
		showBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PubConstant.isShowAD){
					startMainActivity();
				}else {
					finish();
				}
			}
		});
	}

	/**
	 * 跳转到主页
	 */
	private void startMainActivity(){
		// On the UI thread, runOnUiThread runs the block at once, so the home page is launched
		// before the finish() below.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the flag makes later back-button clicks simply finish instead of
				// launching the home page again.
				PubConstant.isShowAD = false;
				Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
				String path = "file://" + FilePathUtils.getInstance().getDefaultUnzipFile()+"/package/home/index.html";
				intent.putExtra("htmlPath", path);
				AppManager.getAppManager().startActivity(WebViewActivity.this, intent);
			}
		});
		finish();
	}

	private void initWebviewClient() {

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				startAnimation();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				stopAnimation();
				// The type flag limits this to one call per activity. A callback ending in ")" is
				// run as written, e.g. "init()" becomes "init();". Otherwise param is appended,
				// e.g. "init" with "{a:1}" becomes "init({a:1});", and a null param becomes the
				// text null.
				if (sCallback != null && type) {
					mWebView.loadUrl("javascript:" + sCallback + (sCallback.endsWith(")") ? ";" : "(" + param + ");"));
					type = false;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading tel: links, and nothing here opens
				// them elsewhere.
				if (url.startsWith("tel:")) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			// Set by the request-based overload just before it calls the String overload. On API
			// levels below 21 only the String overload is called, the flag stays false, and every
			// request takes the default path.
			private boolean isInterceptRequest = false;

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
				WebResourceResponse webResourceResponse;
				if(!isInterceptRequest){
					webResourceResponse = super.shouldInterceptRequest(webView, url);
				}else if(!htmlPath.startsWith("file://")){//非本地资源不走本地缓存模式
					webResourceResponse = super.shouldInterceptRequest(webView, url);
				}else if(url.startsWith("file://") || url.startsWith("data:")){//本地资源不走本地缓存
					webResourceResponse = super.shouldInterceptRequest(webView, url);
				}else{
					try {
						// On the first request for a URL there is no row yet, so the response
						// declares application/octet-stream and UTF-8. The stored type and charset
						// apply from the next request.
						String encoding = "UTF-8";
						String mime = "application/octet-stream";
						final WebCacheDao.WebCacheItem item = cacheDao.get(url);
						if(item != null){
							mime = item.mime;
							encoding = item.charset;
						}
						// The response is returned at once with the read end of the pipe. The
						// WebView's reads block until the thread writes data or closes the write
						// end.
						final PipedOutputStream out = new PipedOutputStream();
						PipedInputStream inputStream = new PipedInputStream(out);
						final String finalS = url;
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String encoding2 = "UTF-8";
									String mime2 = "";
									// The cache file is named by the MD5 of the URL, so each URL
									// maps to one file in the web cache directory.
									String md5 = MD5Util.encode(finalS);//转为md5
									File f = new File(com.selvono.im.util.FilePathUtils.getIntance(mContext).getWebCacheFilePath() ,md5);
									// The URL is fetched when there is no row or the file is
									// missing. The row is stored before the response code is
									// checked, so a failed fetch leaves a row without a file, and
									// the next request fetches again.
									if(item == null || !f.exists()){
										URL u = new URL(finalS);
										HttpURLConnection conn = (HttpURLConnection) u.openConnection();
										conn.setReadTimeout(30000);
										conn.setConnectTimeout(30000);
										String contentType = conn.getContentType();
										if(contentType != null){
											mime2 = contentType;
											// E.g. "text/css; charset=utf-8" gives the MIME type
											// "text/css" and the encoding "utf-8". Everything
											// after "charset=" is taken as the encoding.
											int pos = contentType.indexOf(";");
											if(-1 != pos){
												mime2 = contentType.substring(0, pos);
											}
											encoding2 = "UTF-8";
											pos = contentType.indexOf("charset=");
											if(-1 != pos){
												encoding2 = contentType.substring(contentType.indexOf("charset=") + 8);
											}
										}
										String time = DateUtil.CurTime2Str();
										WebCacheDao.WebCacheItem item2 = new WebCacheDao.WebCacheItem(finalS, mime2, encoding2, time);
										cacheDao.put(item2);
										try {
											int res = conn.getResponseCode();
											if (res == HttpURLConnection.HTTP_OK) {
												// The download goes to a .tmp file and is renamed
												// afterwards, so a partial download never appears
												// under the cache name. If the rename fails, the
												// temp file is deleted and nothing is served.
												File tmp = new File(f.getPath() + ".tmp");
												InputStream is = conn.getInputStream();
												FileOutputStream os = null;
												try {
													os = new FileOutputStream(tmp, false);
													byte[] b = new byte[1024];
													int len = 0;
													while((len = is.read(b)) != -1) {
														os.write(b, 0, len);
													}
												} finally {
													try {
														is.close();
													} finally {
														if (os != null) os.close();
													}
												}
												if (!tmp.renameTo(f)) {
													tmp.delete();
												}
											}
										} finally {
											conn.disconnect();
										}
									}
									// If no file exists, nothing is written, and the closed pipe
									// gives the WebView an empty body.
									if(f.exists()){
										InputStream is = new FileInputStream(f);
										byte[] b = new byte[1024];
										int len = 0;
										while((len = is.read(b)) != -1){
											out.write(b, 0, len);
										}
										is.close();
									}
									out.close();
								} catch (Exception e) {
									LogUtil.exception(e);
								} finally {
									try {
										// Closing again in finally makes sure the reader sees
										// end-of-stream even when the fetch or copy threw, so the
										// WebView does not block forever.
										out.close();
									} catch (Exception e) {
										LogUtil.exception(e);
									}
									// Each thread removes itself from pool when it ends, whether
									// it succeeded or failed.
									synchronized (pool) {
										pool.remove(Thread.currentThread());
									}
								}
							}
						});
						// The thread is added before start so that its own removal cannot happen
						// before it is added.
						synchronized (pool) {
							pool.add(t);
						}
						t.start();
						webResourceResponse = new WebResourceResponse(mime, encoding, inputStream);
					} catch (Exception e) {
						LogUtil.exception(e);
						// Setup failures, such as creating the pipe, fall back to normal loading.
						webResourceResponse = super.shouldInterceptRequest(webView, url);
					}
				}
				return webResourceResponse;
			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public synchronized WebResourceResponse shouldInterceptRequest(WebView webView,
					WebResourceRequest request) {
				WebResourceResponse webResourceResponse = null;
				isInterceptRequest = false;
				if(!"GET".equals(request.getMethod())){
					webResourceResponse = super.shouldInterceptRequest(webView, request);
				}else{
					Map<String, String> map = request.getRequestHeaders();
					String accept = map.get("Accept");
					if("image/webp,*/*;q=0.8".equalsIgnoreCase(accept)){
						isInterceptRequest = true;
						webResourceResponse = shouldInterceptRequest(webView, request.getUrl().toString());
					}else if("image/webp,image/*,*/*;q=0.8".equals(accept)){
						isInterceptRequest = true;
						webResourceResponse = shouldInterceptRequest(webView, request.getUrl().toString());
					}else{
						webResourceResponse = super.shouldInterceptRequest(webView, request);
					}
				}
				return webResourceResponse;
			}
		});



		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the space requested, e.g. 5 MB needed gives a 10 MB quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// The answer is passed with retain set to false, so the page's origin is asked
				// again on later requests.
				new AlertDialog.Builder(WebViewActivity.this)
						.setMessage(getString(R.string.web_location_prompt, origin))
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated database size.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

		});
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {

		mWebView.getSettings().setLoadsImagesAutomatically(true);
		WebSettings settings = mWebView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setBlockNetworkImage(false);
		settings.setJavaScriptEnabled(true);
		// 允许通过file url加载的Javascript读取本地文件
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);// 启用DOM存储API
		settings.setDatabaseEnabled(true);// 启动数据库缓存

		// 数据库缓存路径
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		settings.setGeolocationDatabasePath(databasePath);// 开启HTML5地理定位缓存
		settings.setDefaultTextEncodingName("utf-8");// 编码set
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Blocks scripts in file: pages from reading content of any origin. This applies on
			// Jelly Bean and later, where the setting exists.
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		settings.setAppCacheEnabled(false);// 关闭APPCache
		String cacheDirPath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();// 缓存路径
		settings.setAppCachePath(cacheDirPath);
		// The HTTP cache is bypassed. Images repeat-loaded by a local page rely on the disk cache
		// in shouldInterceptRequest instead.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 缓存模式
		settings.setAppCacheMaxSize(0);// 最大缓存空间设置

		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();

		// 让 mWebView 的高度固定为 手机屏幕高度
		layoutParams.height = getResources().getDisplayMetrics().heightPixels;
		mWebView.setLayoutParams(layoutParams);
		
		// Returns false, so the WebView still handles every touch. Only the raw Y of the last
		// ACTION_UP is recorded.
		mWebView.setOnTouchListener(new View.OnTouchListener() { 
			@SuppressLint("ClickableViewAccessibility")
			@Override 
			public boolean onTouch(View v, MotionEvent event) { 
				switch(event.getAction()){ 
				case MotionEvent.ACTION_UP: 
					// 记录当前 mWebView 的触摸位置
					mWebLastTouchY = (int) event.getRawY();
					break; 
				} 
				return false;
				}
		}); 
	}

	/**
	 * js调用本地方法
	 */
	@SuppressLint("JavascriptInterface")
	private void initJSExeLocaMethod() {
		// Each object is exposed to page JavaScript under the name given below. Those objects
		// receive mHandler and mWebView, which they can use to call back into the page or this
		// activity. Only mKndFunc is kept after this method returns.
		CaptureFunc captureFunc = new CaptureFunc(mContext, mHandler, mWebView);
		CalendarFunc calendarFunc = new CalendarFunc(mContext, mWebView, mHandler);
		RecordingFunc recordingFunc = new RecordingFunc(mContext, mWebView, mHandler);
		VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
		mKndFunc = new KndFunc(mContext, mHandler, mWebView);
		QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
		Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
		SQLiteFunc sqLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
		AccessoryFunc accessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);

		mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
		mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
		mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
		mWebView.addJavascriptInterface(videoFunc, "videofunc");
		mWebView.addJavascriptInterface(captureFunc, "capturefunc");
		mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
		mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
		mWebView.addJavascriptInterface(sqLiteFunc, "sqLitefunc");
		mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");

	}

	/**
	 * Download threads that are still running. All access is synchronized on the list itself.
	 */
	private List<Thread> pool = new ArrayList<Thread>();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate by initReceiver.
		unregisterReceiver(receiver);

		mKndFunc.close();
	}

	private void startAnimation() {
		mRelativeLayout.setVisibility(View.VISIBLE);
		LinearInterpolator lin = new LinearInterpolator();
		// Rotates 10000 degrees about its centre over 20000 ms, i.e. 500 degrees per second at a
		// constant speed. A repeat count of -1 repeats it until stopAnimation clears it.
		Animation am = new RotateAnimation(0.0f, 10000.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		am.setDuration(20000);// 设置动画持续时间
		am.setRepeatCount(-1);// 设置重复次数
		am.setInterpolator(lin);
		mProgressImage.startAnimation(am);
	}

	private void stopAnimation() {
		mRelativeLayout.setVisibility(View.GONE);
		mProgressImage.clearAnimation();
	}

	/**
	 * 通知页面执行返回
	 */
	private void goBack() {
		mWebView.loadUrl("javascript:" + "KND.NativeCb.back();");
	}

	/**
	 * True until the intent's sCallback has been run once in onPageFinished.
	 */
	private boolean type = true;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				Log.e("crm", resultStatus + "===========alipay PayResult===========" + resultInfo);
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					mWebView.loadUrl("javascript:" + "aliPayFinish" + "(" + payResult.toString() + ");");
				} else {
					Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					mWebView.loadUrl("javascript:" + "aliPayFinish" + "(" + payResult.toString() + ");");

				}
				break;
			}
			default:
				break;
			}
		};
	};

	public static final int SDK_PAY_FLAG = 1;
	/**
	 * There is no case for this value, so such messages fall to default and are ignored.
	 */
	public static final int SDK_AUTH_FLAG = 2;
	private long lastBack;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls the function named in the result extras with the param extra as its argument, and
		// only when the result code is 200.
		if (requestCode == 1001) {
			if (resultCode == 200) {
				Bundle bundle = data.getExtras();
				String callFun = bundle.getString("callFun");
				String param = bundle.getString("param");
				mWebView.loadUrl("javascript:" + callFun + "(" + param + ");");
			}
		}else if(requestCode == 7788 && data != null){
			JSONObject jsonc = new JSONObject();
			try {
				jsonc.put("status", data.getStringExtra("status"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON is passed as a single-quoted string. JSONObject writes "/" as "\/", and
			// replaceAll turns it back, e.g. status "a/b" gives '{"status":"a/b"}'.
			mWebView.loadUrl("javascript:" + data.getStringExtra("sCallback") + "('"+jsonc.toString().replaceAll("\\\\/", "/")+"');");
		}

	}

	private String showBackStr="";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// The key is handled normally for register launches, pages with the back button, and
		// non-file pages. Otherwise back is consumed and sent to the page's dmsGoBack(), so the
		// activity does not close itself.
		if (getIntent().hasExtra("isRegister")||"1".equals(showBackStr)||!htmlPath.startsWith("file:")){
			isReturn = super.onKeyDown(keyCode, event);
		}else{
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mWebView.loadUrl("javascript:"+"dmsGoBack()");
				isReturn = true;
			}
			else {
				isReturn = super.onKeyDown(keyCode, event);
			}
		}

		return isReturn;
	}

	/**
	 * 判断是否设置了虚拟按键
	 * 
	 * @return
	 */
	private boolean judgeBar() {
		// Calls a static hasSmartBar method on Build through reflection. Any failure, such as the
		// method not existing, gives false.
		boolean isHasBar = false;
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.os.Build");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("hasSmartBar");
			isHasBar = ((Boolean) method.invoke(null)).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isHasBar;
	}

	@SuppressLint("NewApi")
	private void getFullScrean() {
		Window mWindow = getWindow();
		WindowManager.LayoutParams params = mWindow.getAttributes();
		// Replaces all system UI flags in the window attributes with only the hide-navigation
		// flag.
		params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		mWindow.setAttributes(params);
	}

	public void cloundVol() {

		AccessInstance.getInstance(mContext).goVoiceDiscern(new AccessInstance.AccessCallBack() {

			@Override
			public void success(String msg) {
				// On success, the page callback named by KndFunc receives {"result":msg}. On error
				// it receives a status of "error" with a localized message.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("result", msg);

				} catch (JSONException e) {
				}

				String callback = mKndFunc.getShowKeyboard_callback();
				mWebView.loadUrl("javascript:" + callback + "(" + jsonObject.toString() + ");");

			}

			@Override
			public void error(String msg) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("status", "error");
					jsonObject.put("msg", mContext.getResources().getString(R.string.discriminate_error));

				} catch (JSONException e) {
				}
				String callback = mKndFunc.getShowKeyboard_callback();
				mWebView.loadUrl("javascript:" + callback + "(" + jsonObject.toString() + ");");
			}
		}, 0);
	}

	// 显示输入框
	public void showInput(final EditText et) {
		// Shows the keyboard for et after 100 ms on the Timer's thread. The task cancels its own
		// timer, so the timer thread ends after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, -1);
			}
		}, 100);
	}

	// 隐藏输入框
	public void hindInput() {
		try {
			// After 100 ms, hides the keyboard for whatever view has focus. It does nothing when
			// there is no focus, no InputMethodManager, an inactive one, or no window token.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					View v = getCurrentFocus();
					if (v != null) {
						if (imm != null && imm.isActive()) {
							if (v.getWindowToken() != null)
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				}
			}, 100);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

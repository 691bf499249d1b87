/*
 * Holds the single OkHttpClient shared by all requests and creates request, upload and download
 * builders that use it. Its cookie jar keeps cookies per host in memory and, when a response comes
 * from one of two login paths, stores that response's cookies as a header-style session string for
 * other components. runOnMain lets builders start on the main thread from any thread, and
 * cancelTask finds calls by the URL each request uses as its tag.
 */
package com.selvono.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvono.AppContext;
import com.selvono.im.network.utils.NetException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * 网络访问入口：共用一个 OkHttpClient，保存登录会话的 Cookie；请求、上传、下载均由此创建，
 * 回调在主线程执行。
 */
public class OkHttpManager {

	/** 请求方式 */
	public enum REQUEST_TYPE {
		get, post, postString, put, delete
	}

	/** 上传方式 */
	public enum UPLOAD_TYPE {
		form
	}

	private static final String MXM_LOGIN_PATH = "/api/login";
	private static final String XWEB_LOGIN_PATH = "/api/v1/dms/login/userLogin";

	private static OkHttpClient mClient;
	private static Context mAppContext;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 按主机保存的 Cookie */
	private static final Map<String, List<Cookie>> mCookies = new ConcurrentHashMap<String, List<Cookie>>();
	/**
	 * Empty until a response from the matching login path sets cookies.
	 */
	private static String mSession = "";
	private static String mXWebSession = "";

	public static void init(Context app) {
		// Keeps the application context rather than the one passed, and builds the client early.
		mAppContext = app.getApplicationContext();
		getClient();
	}

	/**
	 * Synchronized so concurrent first calls build just one client.
	 */
	static synchronized OkHttpClient getClient() {
		if (mClient == null) {
			mClient = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.cookieJar(new SessionCookieJar())
					.build();
		}
		return mClient;
	}

	static Context getAppContext() {
		// Works before init by falling back to the global application instance.
		return mAppContext != null ? mAppContext : AppContext.getInstance();
	}

	public static OkRequest request(Context ctx, REQUEST_TYPE type) {
		return new OkRequest(ctx, type);
	}

	public static OkUploadRequest upload(Context ctx, UPLOAD_TYPE type) {
		return new OkUploadRequest(ctx, type);
	}

	public static OkDownloadRequest download(Context ctx) {
		return new OkDownloadRequest(ctx);
	}

	/** 取消 url 相同的请求（请求以 url 作为 tag） */
	public static void cancelTask(String url) {
		// Without a client nothing can be running yet.
		if (url == null || mClient == null) {
			return;
		}
		// Copies running and queued calls into one list; requests are tagged with their URL, so
		// every call to exactly that URL is cancelled.
		List<Call> calls = new ArrayList<Call>(mClient.dispatcher().runningCalls());
		calls.addAll(mClient.dispatcher().queuedCalls());
		for (Call call : calls) {
			if (url.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}

	/** xweb 登录会话，供 "Cookie" 请求头使用 */
	public static String getXWebLonginSession() {
		return mXWebSession;
	}

	/** mxm 登录会话，供 WebView 的 CookieManager 使用 */
	public static String getSession() {
		return mSession;
	}

	static void runOnMain(Runnable r) {
		// On the main thread the runnable runs at once; otherwise it is queued on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/** 网络异常的提示文字 */
	static String errorText(Exception e) {
		return new NetException(getAppContext(), e, e.getMessage()).getMessage();
	}

	private static String toHeader(List<Cookie> cookies) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : cookies) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// Cookies a=1 and b=2 give a=1; b=2.
			sb.append(c.name()).append('=').append(c.value());
		}
		return sb.toString();
	}

	/** 保存服务器下发的 Cookie，并记下两个登录接口的会话 */
	private static class SessionCookieJar implements CookieJar {
		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			if (cookies.isEmpty()) {
				return;
			}
			// Merges by name: stored cookies not named in the response are kept and the new ones
			// appended, e.g. stored a, b plus received b, c gives a, new b, c. A fresh list is put
			// in the map each time, so a list being read by loadForRequest is never changed.
			List<Cookie> list = mCookies.get(url.host());
			List<Cookie> merged = new ArrayList<Cookie>();
			if (list != null) {
				for (Cookie old : list) {
					boolean replaced = false;
					for (Cookie c : cookies) {
						if (c.name().equals(old.name())) {
							replaced = true;
						}
					}
					if (!replaced) {
						merged.add(old);
					}
				}
			}
			merged.addAll(cookies);
			mCookies.put(url.host(), merged);
			String path = url.encodedPath();
			// Each session string holds only this response's cookies; the xweb path is checked
			// first.
			if (path.endsWith(XWEB_LOGIN_PATH)) {
				mXWebSession = toHeader(cookies);
			} else if (path.endsWith(MXM_LOGIN_PATH)) {
				mSession = toHeader(cookies);
			}
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			List<Cookie> list = mCookies.get(url.host());
			List<Cookie> result = new ArrayList<Cookie>();
			if (list != null) {
				long now = System.currentTimeMillis();
				for (Cookie c : list) {
					// Expired cookies and those whose domain, path or secure flag do not fit the
					// URL are left out of the result but stay in the map.
					if (c.expiresAt() > now && c.matches(url)) {
						result.add(c);
					}
				}
			}
			return result;
		}
	}
}

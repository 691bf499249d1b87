/*
 * A static HTTP helper that sends GET, POST, PUT and DELETE requests through one shared, lazily
 * built pooled client and returns every outcome as a JSONObject. request checks the URL, builds
 * the request from headers and either a body or form parameters, and parses a 200 reply as JSON.
 * Any other status or failure becomes a JSON object with errorCode and msg from buildFailJson.
 * Only thrown exceptions are retried, with a growing pause between attempts. An HttpContext set
 * with setHttpContext is used by all later requests.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http  {
	/**
	 * Connect timeout is 5 s and socket read timeout is 30 s. Pool limits are 300 connections per
	 * host and 600 in total.
	 */
	private static int CONNECTION_TIME_OUT = 5000;
	private static int SO_TIME_OUT = 10000*3;
	private static int DEFAULT_HOST_CONNECTIONS = 300;
	private static int DEFAULT_MAX_CONNECTIONS = 600;
	private static HttpClient mHttpClient;
	private static HttpContext mHttpContext;

	/**
	 * Synchronized so that concurrent first callers build only one client. Later calls return the
	 * same instance, whose thread-safe connection manager lets many threads share it.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			final HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 1000);// 从池中获取连接的超时时间
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);
			ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));// 默认每个主机创建的最大连接数
			ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);// 连接池最大并发连接数
			HttpProtocolParams.setUseExpectContinue(httpParams, true);// 使用这些信息来有效地处理HTTP/1.1兼容的过程操作预期响应，除非禁用了过程宏。
			// With checking off, a pooled connection is reused without a probe, so a dropped
			// connection shows up as an exception, which request's retry loop catches.
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);// 重用连接前检查连接是否已经失效
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			
			// Redirects are not followed, so a 3xx reply reaches request as a non-200 status and
			// is returned as a failure, e.g. errorCode -302.
			HttpClientParams.setRedirecting(httpParams, false);
			// userAgent and BUFFER_SIZE are static fields declared further down. They are set
			// during class initialization, before this method can run.
			HttpProtocolParams.setUserAgent(httpParams, userAgent);
			//禁用 Nagle 算法，减少小数据包的发送延迟
			HttpConnectionParams.setTcpNoDelay(httpParams, true);
			HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);

			// 支持 http https 两种模式
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			mHttpClient = new DefaultHttpClient(manager, httpParams);
		}
		return mHttpClient;
	}

	public static void setHttpContext(HttpContext c) {
		mHttpContext = c;
	}

	public static HttpContext getHttpContext() {
		return mHttpContext;
	}

	/**
	 * Code 1001 marks local failures: a bad URL, exhausted retries, or a 200 body that is not
	 * JSON, whose raw text then becomes msg.
	 */
	public static JSONObject buildFailJson(String msg) {
		return buildFailJson(1001, msg);
	}
	
	public static JSONObject buildFailJson(int code, String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("errorCode", code);
			json.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 发送http请求，默认重试3次
	 * @param url
	 *            可以传参数
	 * @param type
	 *            http type:get,post,put,delete
	 * @param header
	 *            添加http头部参数
	 * @param body
	 *            放入http body
	 * @param param
	 *            body为空时作为表单参数提交
	 * @return
	 */
	@SuppressLint("NewApi")
	public static JSONObject request(String url, HTTP_TYPE type, Map<String, String> header, String body,Map<String, String> param) {
		// Three attempts: the first after 10 ms, then after 110 ms and 210 ms if each earlier try
		// threw.
		return request(url, type, header, body,param,3);
	}

	/**
	 * 
	 * @param url
	 * @param type
	 * @param header
	 * @param body
	 * @param param : body为空时作为表单参数提交
	 * @param tryTimes 尝试次数，-1表示不限
	 * @return
	 */
	public static JSONObject request(String url, HTTP_TYPE type, Map<String, String> header, String body,Map<String, String> param,int tryTimes) {
		if (url == null || "".equals(url))
			return buildFailJson("null host");

		// -1 becomes effectively unlimited. A value of 0 or another negative value skips the loop
		// and returns the exception failure at once.
		if (tryTimes == -1)
			tryTimes = Integer.MAX_VALUE;
		
		// Pause before each attempt, the first included. Each caught exception adds 100 ms, capped
		// at 3000 ms, so from the 31st attempt on the pause is 3 s. An interrupt during the sleep
		// counts as a failed attempt.
		int interval = 10;
		
		for (int i = 0; i < tryTimes; i++) {	
			try {
				Thread.sleep(interval);
				if(!url.startsWith("http://")&&!url.startsWith("https://")){
					return buildFailJson("err host");
				}
				// Assigned to the parameter, so later attempts reuse the same empty map.
				if (header == null)
					header = new HashMap<String, String>();
				// The body is passed through EncryptCenter's decryptXsimple with the url before
				// logging, and this runs on every attempt.
				Log.d(TAG, type + ">>>url:" + url + ",header:" + header + ",body:"+EncryptCenter.getInstance().decryptXsimple(url, body)+",param:"+param);
				HttpResponse response;

				// A GET sends only the headers. body and param are ignored, so any query values
				// must already be in the url.
				if (type == HTTP_TYPE.get) {
					HttpGet get = new HttpGet(url);
					Set<Entry<String, String>> headSet = header.entrySet();
					for (Iterator<Entry<String, String>> iter = headSet.iterator(); iter.hasNext();) {
						Entry<String, String> item = iter.next();
						get.addHeader(item.getKey(), item.getValue());
					}
					response = getHttpClient().execute(get, getHttpContext());
				} else {
					// POST is the default, and PUT and DELETE replace it. DELETE uses
					// MyHttpDelete, typed as an entity-enclosing request, so it can also carry a
					// body.
					HttpEntityEnclosingRequestBase request = new HttpPost(url);
					if (type == HTTP_TYPE.put) {
						request = new HttpPut(url);
					} else if (type == HTTP_TYPE.delete) {
						request = new MyHttpDelete(url);
					}
					Set<Entry<String, String>> headSet = header.entrySet();
					for (Iterator<Entry<String, String>> iter = headSet.iterator(); iter.hasNext();) {
						Entry<String, String> item = iter.next();
						request.addHeader(item.getKey(), item.getValue());
					}
					// A non-empty body wins and param is ignored. param is sent as a UTF-8
					// URL-encoded form only when body is null or empty, and with neither, no
					// entity is sent.
					if (body != null && !"".equals(body)) {
						StringEntity entity = new StringEntity(body, "UTF-8");
						request.setEntity(entity); // 加入body体
					}
					else if(param!=null)
					{
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						Set<Entry<String, String>> paramSet = param.entrySet();
						for (Iterator<Entry<String, String>> iter = paramSet.iterator(); iter.hasNext();) {
							Entry<String, String> entry = iter.next();
							params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						}
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
						request.setEntity(entity);
					}
					response = getHttpClient().execute((HttpUriRequest) request, getHttpContext());
				}

				int sCode = response.getStatusLine().getStatusCode();
				Log.d(TAG, "<<<" + sCode);

				// Only 200 counts as success, so a 201 or 204 reply is reported as a failure with
				// errorCode -201 or -204.
				if (sCode == 200) {
					String result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Only POST replies pass through decryptXsimple before parsing; GET, PUT and
					// DELETE replies are parsed as received.
					if(type==HTTP_TYPE.post){
						result = EncryptCenter.getInstance().decryptXsimple(url, result);
					}
					Log.d(TAG, "<<<url:" + url + ",result:" + result);
					try {
						JSONObject json = new JSONObject(result);
						return json;
					} catch (Exception e) {
						e.printStackTrace();
						return buildFailJson(result);
					}
				} else {
					// Consuming the entity lets the connection go back to the pool. A non-200
					// status returns without retrying.
					if (response.getEntity() != null) {
						try {
							response.getEntity().consumeContent();
						} catch (Exception ce) {
							ce.printStackTrace();
						}
					}
					// The status is negated, e.g. 404 gives errorCode -404, which keeps it apart
					// from the positive 1001 local failures.
					return buildFailJson(-sCode,"network exception");
				}
			} catch (Exception e) {
				e.printStackTrace();
				interval += 100;
				if(interval>3000){
					interval = 3000;
				}
			}
		}
		// Reached only when every attempt threw; the result is errorCode 1001 with msg exception.
		Log.e(TAG, "err");
		return buildFailJson("exception");
	}

	public enum HTTP_TYPE {
		get, post, put, delete
	};

	private static final int BUFFER_SIZE = 1024 * 10;
	private static final String TAG = "HttpMsg";

	/**
	 * Puts the device's Android release and model into a mobile-browser-style string, which the
	 * client params send on every request.
	 */
	private static String userAgent = "Mozilla/5.0 (Linux; U; Android " + android.os.Build.VERSION.RELEASE + ";" + " zh-cn; " + android.os.Build.MODEL + ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

}

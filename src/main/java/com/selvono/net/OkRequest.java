/*
 * Describes one REST call and runs it: setters fill URL, method, params, headers and body text,
 * execute moves to the main thread, and start shows an optional loading dialog before sending on a
 * worker thread. buildRequest turns the fields into an OkHttp request, the response text is
 * decrypted unless turned off, and the worker returns a pair of status code and body, or -1 and
 * the exception. onPostExecute maps that pair to onError or to a JSONObject for onResponse;
 * subclasses reuse the flow by overriding buildRequest.
 */
package com.selvono.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvono.msgsync.EncryptCenter;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.widget.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一次 REST 请求：链式设置地址、参数、请求头和内容，execute 后在后台发送，结果在主线程回调。
 */
public class OkRequest {
	private static final String TAG = "OkRequest";

	protected Context mContext;
	private OkHttpManager.REQUEST_TYPE mType;
	protected String mUrl;
	private Map<String, String> mParams;
	protected Map<String, String> mHeaders;
	private String mContent;
	protected boolean mShowLoading = false;
	private boolean mNoDecrypt = false;

	OkRequest(Context ctx, OkHttpManager.REQUEST_TYPE type) {
		mContext = ctx;
		mType = type;
	}

	public OkRequest setUrl(String url) {
		mUrl = url;
		return this;
	}

	public OkRequest setParams(Map<String, String> params) {
		mParams = params;
		return this;
	}

	public OkRequest setHeaders(Map<String, String> headers) {
		mHeaders = headers;
		return this;
	}

	public OkRequest setContent(String content) {
		mContent = content;
		return this;
	}

	public OkRequest setShowLoading(boolean show) {
		mShowLoading = show;
		return this;
	}

	/** true：返回内容不解密 */
	public OkRequest setNoDecrypt(boolean noDecrypt) {
		mNoDecrypt = noDecrypt;
		return this;
	}

	/** 发送请求；可在任何线程调用 */
	public void execute(final NetCallbckListenner listener) {
		OkHttpManager.runOnMain(new Runnable() {
			@Override
			public void run() {
				start(listener);
			}
		});
	}

	/** 生成请求体（子类上传时覆盖） */
	protected Request buildRequest() throws IOException {
		// Tagged with the URL so OkHttpManager.cancelTask can find the call.
		Request.Builder b = new Request.Builder().tag(mUrl);
		String contentType = null;
		if (mHeaders != null) {
			for (Map.Entry<String, String> e : mHeaders.entrySet()) {
				// Entries with a null key or value are skipped; a Content-Type header, matched
				// without case, also sets the body media type.
				if (e.getKey() == null || e.getValue() == null) {
					continue;
				}
				b.header(e.getKey(), e.getValue());
				if ("content-type".equalsIgnoreCase(e.getKey())) {
					contentType = e.getValue();
				}
			}
		}
		switch (mType) {
		case get: {
			// GET params become query parameters; an invalid URL throws here, inside
			// doInBackground, and ends as an error.
			HttpUrl.Builder ub = HttpUrl.get(mUrl).newBuilder();
			if (mParams != null) {
				for (Map.Entry<String, String> e : mParams.entrySet()) {
					ub.addQueryParameter(e.getKey(), e.getValue());
				}
			}
			b.url(ub.build()).get();
			break;
		}
		case post:
			b.url(mUrl).post(formBody());
			break;
		case postString:
			b.url(mUrl).post(contentBody(contentType != null ? contentType : "application/json; charset=utf-8"));
			break;
		case put:
			// PUT sends the text body when there is one, else the params as a form.
			b.url(mUrl).put(mContent != null && mContent.length() > 0 ? contentBody(contentType) : formBody());
			break;
		case delete:
			// DELETE picks the text body first, then form params, then no body.
			if (mContent != null && mContent.length() > 0) {
				b.url(mUrl).delete(contentBody(contentType));
			} else if (mParams != null && !mParams.isEmpty()) {
				b.url(mUrl).delete(formBody());
			} else {
				b.url(mUrl).delete();
			}
			break;
		}
		return b.build();
	}

	private RequestBody formBody() {
		FormBody.Builder fb = new FormBody.Builder();
		if (mParams != null) {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					fb.add(e.getKey(), e.getValue());
				}
			}
		}
		return fb.build();
	}

	private RequestBody contentBody(String contentType) {
		// A null type falls back to JSON UTF-8; null content sends an empty body.
		MediaType mt = MediaType.parse(contentType != null ? contentType : "application/json; charset=utf-8");
		return RequestBody.create(mt, mContent == null ? "" : mContent);
	}

	private void start(final NetCallbckListenner listener) {
		// One-element arrays let the anonymous task read a dialog and call that are set after its
		// creation or on another thread.
		final ProgressDialog[] dialog = new ProgressDialog[1];
		final Call[] call = new Call[1];
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					Request req = buildRequest();
					if (PubConstant.NET_LOG) {
						LogUtil.d(TAG, req.method() + " " + req.url() + " params:" + mParams + " content:" + mContent);
					}
					call[0] = OkHttpManager.getClient().newCall(req);
					Response resp = call[0].execute();
					// The body text is read before close; URL-keyed decryption runs on error
					// statuses too.
					String body = resp.body() != null ? resp.body().string() : "";
					resp.close();
					if (!mNoDecrypt) {
						body = EncryptCenter.getInstance().decryptXsimple(mUrl, body);
					}
					if (PubConstant.NET_LOG) {
						LogUtil.d(TAG, resp.code() + " " + mUrl + " >>> " + body);
					}
					return new Object[] { resp.code(), body };
				} catch (Exception e) {
					LogUtil.w(TAG, "request failed: " + mUrl, e);
					// -1 marks a failure without a usable response; the exception sits in the
					// second slot.
					return new Object[] { -1, e };
				}
			}

			@Override
			protected void onCancelled() {
				dismiss(dialog[0]);
				if (call[0] != null) {
					call[0].cancel();
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				dismiss(dialog[0]);
				if (listener == null) {
					return;
				}
				int code = (Integer) result[0];
				// Failures without a response report the text from errorText.
				if (code == -1) {
					listener.onError(OkHttpManager.errorText((Exception) result[1]));
					return;
				}
				String body = result[1] == null ? "" : result[1].toString();
				// A non-2xx status reports the body, or e.g. HTTP 404 when the body is empty.
				if (code < 200 || code >= 300) {
					listener.onError(body.length() > 0 ? body : "HTTP " + code);
					return;
				}
				JSONObject jo;
				try {
					String t = body.trim();
					// An empty body gives an empty object and a top-level array is wrapped under
					// PubConstant.JSONARRAY, so onResponse always receives an object.
					if (t.length() == 0) {
						jo = new JSONObject();
					} else if (t.startsWith("[")) {
						jo = new JSONObject();
						jo.put(PubConstant.JSONARRAY, new JSONArray(t));
					} else {
						jo = new JSONObject(t);
					}
				} catch (Exception e) {
					Log.w(TAG, "not json: " + body);
					listener.onError(body);
					return;
				}
				listener.onResponse(jo);
			}
		};
		// The dialog is made before the task runs so the cancel and finish paths can dismiss it.
		dialog[0] = showLoading(task);
		task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** 需要时显示加载框，按返回键取消任务 */
	protected ProgressDialog showLoading(AsyncTask task) {
		// Only an Activity that is not finishing can host the dialog; otherwise, or when showing
		// fails, the request runs without one.
		if (!mShowLoading || !(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			return null;
		}
		try {
			ProgressDialog d = ProgressDialog.createDialog(mContext, task, false);
			d.show();
			return d;
		} catch (Exception e) {
			LogUtil.exception(e);
			return null;
		}
	}

	protected static void dismiss(ProgressDialog d) {
		// A dialog that is not showing is left alone, and errors from dismiss are only logged.
		if (d != null && d.isShowing()) {
			try {
				d.dismiss();
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
	}
}

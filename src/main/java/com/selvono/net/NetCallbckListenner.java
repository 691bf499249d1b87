/*
 * Main-thread request outcome: parsed JSON, or server text or error message.
 */
package com.selvono.net;

import org.json.JSONObject;

/**
 * 网络请求回调（在主线程调用）：成功时给出解析后的 JSON，失败时给出服务器返回的原文或错误提示。
 */
public interface NetCallbckListenner {
	void onResponse(JSONObject jsonObject);

	void onError(String errorMessage);
}

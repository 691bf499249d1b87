/*
 * Turns a payment result map into three strings, and back into JSON text that a page callback can
 * read.
 */
package com.alipay;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝支付结果：从 PayTask.payV2 返回的结果表中取出 resultStatus、result、memo。
 */
public class PayResult {

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		// Only the resultStatus, result and memo keys are copied. Any other key is ignored, and a
		// missing key or a null map leaves its field null.
		for (String key : rawResult.keySet()) {
			if (TextUtils.equals(key, "resultStatus")) {
				resultStatus = rawResult.get(key);
			} else if (TextUtils.equals(key, "result")) {
				result = rawResult.get(key);
			} else if (TextUtils.equals(key, "memo")) {
				memo = rawResult.get(key);
			}
		}
	}

	/** 结果的 JSON 文本，供页面的 aliPayFinish 回调使用 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			// Null fields are written as "" so the JSON always has all three keys. For example, a
			// map holding only resultStatus "9000" yields result and memo as empty strings.
			jo.put("resultStatus", resultStatus == null ? "" : resultStatus);
			jo.put("result", result == null ? "" : result);
			jo.put("memo", memo == null ? "" : memo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/** 支付状态，"9000" 为支付成功 */
	public String getResultStatus() {
		return resultStatus;
	}

	/** 支付宝同步返回的结果 */
	public String getResult() {
		return result;
	}

	/** 说明 */
	public String getMemo() {
		return memo;
	}
}

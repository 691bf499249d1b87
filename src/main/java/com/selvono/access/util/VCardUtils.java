/*
 * Sends a business-card image to a recognition service and passes the service's JSON reply, as
 * text, to the caller's callback. A single shared instance is created on first use. The short
 * overload builds the default address from the app host plus DEFAULT_PATH, and the long overload
 * uploads to the address it is given. The image is sent as the form field "file", a loading
 * indicator is shown, and any failure message goes to callBack.error.
 */
package com.selvono.access.util;

import android.content.Context;

import com.selvono.AppContext;
import com.selvono.access.AccessInstance;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;

import org.json.JSONObject;

import java.io.File;

/**
 * 名片识别：把名片图片上传到识别服务，识别结果（JSON 文本）交给回调。
 */
public class VCardUtils {
	/** 默认识别服务（应用服务器上） */
	private static final String DEFAULT_PATH = "/api/v1/vcard/recognize";
	private static VCardUtils instance;

	public static synchronized VCardUtils getInstance() {
		if (instance == null) {
			instance = new VCardUtils();
		}
		return instance;
	}

	public void upVCard(Context context, String imagePath, AccessInstance.AccessCallBack callBack) {
		upVCard(AppContext.getInstance().getAppHost() + DEFAULT_PATH, context, imagePath, callBack);
	}

	public void upVCard(String uploadUrl, Context context, String imagePath,
			final AccessInstance.AccessCallBack callBack) {
		// An empty or missing address falls back to the short overload, which uses the default
		// service on the app host.
		if (Util.isNull(uploadUrl)) {
			upVCard(context, imagePath, callBack);
			return;
		}
		OkHttpManager.upload(context, OkHttpManager.UPLOAD_TYPE.form).setUrl(uploadUrl).setShowLoading(true)
				.addFormFile("file", new File(imagePath)).execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						callBack.success(jsonObject.toString());
					}

					@Override
					public void onError(String errorMessage) {
						callBack.error(errorMessage);
					}
				});
	}
}

/*
 * Sends a blocking single-file multipart POST with its own OkHttp client. It uses a 15 s connect
 * timeout and a 60 s read timeout, puts the file in the field named file, and guesses the MIME
 * type from the file name.
 */
package com.selvono.utils;

import java.io.File;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 同步上传一个文件（multipart 表单项 file），在后台线程调用。
 */
public class Upload {

	/** 成功时返回服务器应答文本，失败返回 null */
	public static String uploadFile(String filePath, String requestUrl) {
		File file = new File(filePath);
		// A missing path, or one that is not a regular file, returns null without sending a
		// request.
		if (!file.isFile()) {
			return null;
		}
		try {
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("file", file.getName(), RequestBody.create(
							MediaType.parse(mime != null ? mime : "application/octet-stream"), file))
					.build();
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS).build();
			Response resp = client.newCall(new Request.Builder().url(requestUrl).post(body).build()).execute();
			try {
				// A non-2xx status returns null, the same as an exception, so callers cannot tell
				// the two apart.
				if (!resp.isSuccessful()) {
					return null;
				}
				// A success with no body gives an empty string, which is distinct from the null
				// returned on failure.
				return resp.body() != null ? resp.body().string() : "";
			} finally {
				resp.close();
			}
		} catch (Exception e) {
			LogUtil.exception(e);
			return null;
		}
	}
}

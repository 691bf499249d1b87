/*
 * Builds a multipart/form-data POST for the OkRequest pipeline. Files collected by addFormFile
 * become form parts only when buildRequest runs, and the overridden setters return this type so
 * chained calls can still reach addFormFile.
 */
package com.selvono.net;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 文件上传请求：multipart/form-data 方式 POST，回调与 OkRequest 相同。
 */
public class OkUploadRequest extends OkRequest {
	private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

	OkUploadRequest(Context ctx, OkHttpManager.UPLOAD_TYPE type) {
		super(ctx, OkHttpManager.REQUEST_TYPE.post);
	}

	@Override
	public OkUploadRequest setUrl(String url) {
		super.setUrl(url);
		return this;
	}

	@Override
	public OkUploadRequest setShowLoading(boolean show) {
		super.setShowLoading(show);
		return this;
	}

	/** 添加一个文件表单项 */
	public OkUploadRequest addFormFile(String field, File file) {
		// Keyed by form field name, so a second file under the same field replaces the first;
		// insertion order is the order of the parts.
		mFiles.put(field, file);
		return this;
	}

	@Override
	protected Request buildRequest() throws IOException {
		MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Map.Entry<String, File> e : mFiles.entrySet()) {
			File f = e.getValue();
			// The check happens at build time, so a file that was removed after addFormFile fails
			// the whole request with IOException.
			if (!f.isFile()) {
				throw new IOException("file not found: " + f);
			}
			// For example, photo.jpg gives image/jpeg, while a name with no known extension gives
			// null and falls back to application/octet-stream.
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			mb.addFormDataPart(e.getKey(), f.getName(),
					RequestBody.create(MediaType.parse(mime != null ? mime : "application/octet-stream"), f));
		}
		Request.Builder b = new Request.Builder().tag(mUrl).url(mUrl).post(mb.build());
		if (mHeaders != null) {
			for (Map.Entry<String, String> e : mHeaders.entrySet()) {
				b.header(e.getKey(), e.getValue());
			}
		}
		return b.build();
	}
}

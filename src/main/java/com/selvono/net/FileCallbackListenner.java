/*
 * Main-thread download callbacks: start, percent progress, the saved file, or the failure.
 */
package com.selvono.net;

import java.io.File;

/**
 * 文件下载回调（在主线程调用）；inProgress 的进度为百分比 0..100。
 */
public interface FileCallbackListenner {
	void onBefore();

	void inProgress(long progress, long total);

	void onResponse(File saveFile);

	void onError(Exception e);
}

package com.selvono.app.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.panda.safe.R;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 查看一张图片（extra "path"：网址或本地路径），可保存到本机图片目录。
 * 关闭时总是返回 "status"（"0" 已保存，"1" 保存失败，"-2" 未保存）和原 "sCallback"。
 */
public class ImageViewActivity extends Activity implements View.OnClickListener {

	private String mPath;
	/**
	 * Stays "-2" until a save is attempted; saved() then sets "0" or "1", and a later attempt
	 * overwrites it.
	 */
	private String mStatus = "-2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		mPath = getIntent().getStringExtra("path");
		ImageView imageView = (ImageView) findViewById(R.id.image_view_iv);
		findViewById(R.id.image_view_save).setOnClickListener(this);
		findViewById(R.id.image_view_back).setOnClickListener(this);
		// The "http" prefix also matches "https"; a null path leaves the image view empty.
		if (mPath != null && mPath.startsWith("http")) {
			Glide.with(this).load(mPath).into(imageView);
		} else if (mPath != null) {
			Glide.with(this).load(new File(mPath.replace("file://", ""))).into(imageView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_view_back) {
			finish();
		} else if (v.getId() == R.id.image_view_save) {
			save();
		}
	}

	private void save() {
		// With no path there is nothing to save, so it is reported as a failure ("1").
		if (mPath == null) {
			saved(false);
		} else if (mPath.startsWith("http")) {
			OkHttpManager.download(this).setUrl(mPath).execute(new FileCallbackListenner() {
				@Override
				public void onBefore() {
				}

				@Override
				public void inProgress(long progress, long total) {
				}

				@Override
				public void onResponse(File saveFile) {
					// The downloaded file is copied like a local one, so a remote save succeeds
					// only if both the download and the copy succeed.
					saved(copyToImageDir(saveFile));
				}

				@Override
				public void onError(Exception e) {
					saved(false);
				}
			});
		} else {
			saved(copyToImageDir(new File(mPath.replace("file://", ""))));
		}
	}

	private boolean copyToImageDir(File source) {
		File dir = new File(FilePathUtils.getInstance().getDefaultImagePath());
		dir.mkdirs();
		File target = new File(dir, source.getName());
		// A source already in the image folder is not copied, because opening a FileOutputStream
		// on it would truncate the file before it is read; success then just means the file
		// exists.
		if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
			return target.exists();
		}
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = null;
			// If the target cannot be opened, the input stream is closed here before the exception
			// reaches the outer catch.
			try {
				out = new FileOutputStream(target);
			} finally {
				if (out == null) {
					in.close();
				}
			}
			try {
				byte[] buffer = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read() returns -1 at end of file.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void saved(boolean ok) {
		mStatus = ok ? "0" : "1";
		ToastUtil.showToast(this, ok ? R.string.image_save_success : R.string.image_save_failed);
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("status", mStatus);
		data.putExtra("sCallback", getIntent().getStringExtra("sCallback"));
		setResult(RESULT_OK, data);
		super.finish();
	}
}

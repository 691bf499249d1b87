/*
 * Entry activity that, on every resume, downloads and unpacks function packages flagged for update
 * or whose index.html is missing. download tracks in-flight URLs, counts pending downloads and
 * shows one shared progress dialog. Each completion or error decrements the count, and
 * checkDownloadState closes the dialog once it reaches zero. The back key is intercepted to show a
 * logout dialog instead of closing.
 */
package com.selvono.app.main.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.selvono.AppContext;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class MainActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	/**
	 * Downloads started and not yet finished; the dialog is dismissed when this drops to 0.
	 */
	private int mDownloadCount;
	private ProgressDialog mProgressDialog;
	/**
	 * URLs downloading or already unpacked during this activity's life; an entry is removed on
	 * failure so the next onResume retries it.
	 */
	private Map<String, String> mDownloadTags;
	/**
	 * Maps the zip file name, the last URL segment, to the function's fid, so its isUpdate flag
	 * can be cleared after unpacking.
	 */
	private Map<String, String> mKeys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDownloadTags = new HashMap<String, String>();
		mKeys = new HashMap<String, String>();

		setContentView(R.layout.activity_main_fragment);
		mContext = this;

	}

	@Override
	protected void onResume() {
		super.onResume();

		downloadZip(mContext);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.showLogOutDialog(mContext);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/*
	 * 下载需要更新或尚未解压的功能包
	 */
	public void downloadZip(Context context) {
		List<ModuleFunc> funcs = DataSupport.where("status != ?",
				"PUBLICPACKAGE").find(ModuleFunc.class);
		if (funcs != null) {
			for (ModuleFunc func : funcs) {
				if ("true".equals(func.getIsUpdate())) {
					download(context, func);
				} else {
					String zip = func.getZip();

					try {
						// The folder name is the text between the last "_" and the last "." of the
						// zip path, e.g. "pkg/a_crm.zip" gives "crm". A zip with no "." throws
						// here and the catch skips it.
						String fileName = zip.substring(zip.lastIndexOf("_") + 1,
								zip.lastIndexOf("."));
						String path = FilePathUtils.getInstance()
								.getDefaultUnzipFile() + "/" + fileName + "/index.html";
						File unZipFile = new File(path);
						if (!unZipFile.exists()) {
							download(context, func);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void download(Context context, ModuleFunc func) {

		if (!TextUtils.isEmpty(func.getZip())) {
			final String url = AppContext.getInstance().getAppHost() + func.getZip();
			// Skips URLs already in flight or unpacked, so repeated onResume calls don't start
			// duplicate downloads.
			if (TextUtils.isEmpty(mDownloadTags.get(url))) {

				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.createDialog(context,
							null, false);
				}

				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}

				mDownloadCount++;
				mDownloadTags.put(url, "1");
				String fileName = url.substring(url.lastIndexOf("/") + 1,
						url.length());

				mKeys.put(fileName, func.getFid());
				OkHttpManager.download(null).setUrl(url)
						.execute(new FileCallbackListenner() {

							@Override
							public void onBefore() {
							}

							@Override
							public void onResponse(File saveFile) {
								try {
									if (Util.unZipResourcePackage(
											saveFile,
											FilePathUtils.getInstance()
													.getDefaultUnzipFile()
													+ "/")) {
										if (saveFile.exists()) {
											saveFile.delete();
										}

										ContentValues values = new ContentValues();
										// With isUpdate cleared, a later scan downloads this
										// function again only if its index.html goes missing.
										values.put("isUpdate", "");
										DataSupport.updateAll(ModuleFunc.class,
												values, "fid = ?",
												mKeys.get(saveFile.getName()));
									} else {
										// Unpacking failed: the tag is dropped so a later scan
										// tries again, and the zip file is left in place.
										mDownloadTags.remove(url);
									}
								} catch (Exception e) {
									e.printStackTrace();
									mDownloadTags.remove(url);
								}

								// Runs after success or failure alike, so each started download
								// decrements the counter once.
								mDownloadCount--;
								checkDownloadState();
							}

							@Override
							public void inProgress(long progress, long total) {
							}

							@Override
							public void onError(Exception e) {
								mDownloadTags.remove(url);
								mDownloadCount--;
								checkDownloadState();
							}
						});
			}
		}
	}

	private void checkDownloadState() {
		if (mDownloadCount == 0 && mProgressDialog != null
				&& mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}
}

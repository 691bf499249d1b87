/*
 * Launches the app's file viewers, capture and scan screens, speech and card recognition, and
 * pickers through Intents and dialogs, and keeps the callback each launch should report to.
 * Callers get the one shared instance from getInstance, which also replaces the stored Context on
 * every call. They then call a go/open/start method, which stores its callback in a field and
 * starts an activity or shows a dialog. The getters return whatever the latest launch stored, so a
 * newer launch overwrites an older callback before it reports. File opening picks a viewer by
 * extension or by a FILE_TYPE name, after an existence check that shows a toast on failure.
 */
package com.selvono.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selvono.access.activity.AccessCloundVolActivity;
import com.selvono.access.activity.AccessLookTXTActivity;
import com.selvono.access.activity.AccessLookZipActivity;
import com.selvono.access.activity.AccessPictureActivity;
import com.selvono.access.activity.AccessRecordDialog;
import com.selvono.access.util.Util;
import com.selvono.access.util.VCardUtils;
import com.selvono.app.other.WebViewActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ImageChooserActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class AccessInstance {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AccessInstance instance = null;
	/**
	 * Static, so every launch uses whichever Context was last passed to getInstance; goSelUsers
	 * also requires it to be an Activity.
	 */
	private static Context mContext;
	/**
	 * When true, goScanContinue broadcasts the new value with REFRESH_SCAN instead of starting
	 * another scan activity.
	 */
	public static boolean isShowScan = false;

	/**
	 * openFileByType compares the filetype string against these names ignoring case, so "zip" or
	 * "Image" match; OFFICE and VEDIO have no branch of their own and fall through to
	 * Util.openFile.
	 */
	public enum FILE_TYPE {
		IMAGE, AUDIO, VEDIO, TEXT, OFFICE, WEBSITE, INSTALL, ZIP
	};

	private AccessCallBack mAccessCallBack = null;
	private NativeImgCallBack mImgCallBack = null;
	private SeleUsersCallBack mSeleUsersCallBack = null;

	private AccessInstance(Context context) {
		mContext = context;
	}

	/**
	 * An existing instance is returned with the caller's Context swapped in, so later launches
	 * start from that Context.
	 */
	public static AccessInstance getInstance(Context context) {
		if (instance == null) {
			instance = new AccessInstance(context);
		} else {
			mContext = context;
		}
		return instance;
	}

	/**
	 * 本地选择相册方法
	 * 
	 * @param isSingle
	 *            是否单选
	 * @param imgCallBack
	 */
	public void startChooseImage(boolean isSingle,
			NativeImgCallBack imgCallBack) {
		// Kept for getImgCallBack; the chooser is told to allow 1 image in single mode, otherwise
		// 5.
		mImgCallBack = imgCallBack;
		Intent Imageintent = new Intent(mContext, ImageChooserActivity.class);
		Imageintent.putExtra("maxCount", isSingle ? 1 : 5);
		mContext.startActivity(Imageintent);
	}

	/**
	 * 打开指定路径文件
	 * 
	 * @param path
	 *            文件路径
	 * @param type
	 *            传入jpg时按图片打开
	 */
	public void openFile(String path, String type) {
		openFile(new File(path), type);
	}

	/**
	 * 打开指定路径文件
	 * 
	 * @param path
	 *            打开指定路径文件
	 */
	public void openFile(String path) {
		openFile(new File(path));
	}

	/**
	 * 根据文件路径打开文件
	 * 
	 * @param file
	 * @param imageType
	 *            如果为头像传jpg
	 */
	public void openFile(final File file, final String imageType) {
		// The extension is taken from the last dot in the absolute path, dot included, e.g.
		// "/sdcard/a.JPG" gives ".JPG", which matches ".jpg" ignoring case. For "/sd.card/file" it
		// gives ".card/file", which matches nothing and goes to Util.openFile. An imageType of
		// exactly "jpg" (case-sensitive) opens the image viewer whatever the extension.
		if (isExists(file)) {
			int k = 0;
			String path = file.getAbsolutePath();
			k = path.lastIndexOf(".");
			// 没有扩展名时按其他文件处理
			String str = k >= 0 ? path.substring(k, path.length()) : "";
			if (".gif".equalsIgnoreCase(str) || ".png".equalsIgnoreCase(str)
					|| ".jpg".equalsIgnoreCase(str)
					|| ".jpeg".equalsIgnoreCase(str) || "jpg".equals(imageType)) {
				openImage(path);
			} else if (".txt".equalsIgnoreCase(str)) {
				openTxt(path);
			} else if (".apk".equalsIgnoreCase(str)) {
				installApk(new File(path));
			} else if (".zip".equalsIgnoreCase(str)
					|| ".jar".equalsIgnoreCase(str) || ".rar".equalsIgnoreCase(str)) {
				openZip(file);
			} else if (".amr".equalsIgnoreCase(str) || ".wav".equalsIgnoreCase(str)
					|| ".mp3".equalsIgnoreCase(str)) {
				openRecord(mContext, path);
			} else if(".pdf".equalsIgnoreCase(str)){
				openPdfFile(path);
			}else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * 根据文件路径打开文件
	 * 
	 * @param file
	 */
	public void openFile(final File file) {
		// Same extension dispatch as the overload above, without the imageType override.
		if (isExists(file)) {
			int k = 0;
			String path = file.getAbsolutePath();
			k = path.lastIndexOf(".");
			// 没有扩展名时按其他文件处理
			String str = k >= 0 ? path.substring(k, path.length()) : "";
			if (".gif".equalsIgnoreCase(str) || ".png".equalsIgnoreCase(str)
					|| ".jpg".equalsIgnoreCase(str)
					|| ".jpeg".equalsIgnoreCase(str)) {
				openImage(path);
			} else if (".txt".equalsIgnoreCase(str)) {
				openTxt(path);
			} else if (".apk".equalsIgnoreCase(str)) {
				installApk(new File(path));
			} else if (".zip".equalsIgnoreCase(str)
					|| ".jar".equalsIgnoreCase(str) || ".rar".equalsIgnoreCase(str)) {
				openZip(file);
			} else if (".amr".equalsIgnoreCase(str) || ".wav".equalsIgnoreCase(str)
					|| ".mp3".equalsIgnoreCase(str)) {
				openRecord(mContext, path);
			} else if(".pdf".equalsIgnoreCase(str)){
				openPdfFile(path);
			}else {
				Util.openFile(mContext, new File(path));
			}
		}
	}
	
	
	/**
	 * 打开pdf文件
	 * @param filePath
	 */
	public void openPdfFile(String filePath){
		
		/* 打开PDF文件*/
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK lets startActivity work when mContext is not an Activity; the catch turns a
		// missing PDF viewer into a toast instead of a crash.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri,"application/pdf");
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showToast(mContext, "没有应用可以打开该文件");
		}
	}

	/**
	 * 根据文件路径和文件夹类型打开文件
	 * 
	 * @param filetype
	 *            文件类型 Audio Text Image Vedio Office Website Install ZIP 分别代表音频、文本、图片、
	 *            视频、Office、网址、安装、压缩包
	 * @param path
	 *            文件路径
	 */
	public void openFileByType(String filetype, String path) {
		openFileByType(filetype, new File(path));
	}

	/**
	 * 根据文件路径和文件夹类型打开文件
	 * 
	 * @param filetype
	 *            文件类型 Audio Text Image Vedio Office Website Install ZIP 分别代表音频、文本、图片、
	 *            视频、Office、网址、安装、压缩包
	 * @param file
	 *            文件
	 */
	public void openFileByType(String filetype, File file) {
		// A null or unrecognised filetype matches no constant and falls to Util.openFile.
		if (isExists(file)) {
			String path = file.getAbsolutePath();
			if (FILE_TYPE.IMAGE.toString().equalsIgnoreCase(filetype)) {// 图片
				openImage(path);
			} else if (FILE_TYPE.TEXT.toString().equalsIgnoreCase(filetype)) {// 文本
				openTxt(path);
			} else if (FILE_TYPE.INSTALL.toString().equalsIgnoreCase(filetype)) {
				installApk(new File(path));
			} else if (FILE_TYPE.ZIP.toString().equalsIgnoreCase(filetype)) {
				openZip(file);
			} else if (FILE_TYPE.AUDIO.toString().equalsIgnoreCase(filetype)) {
				openRecord(mContext, path);
			} else if (FILE_TYPE.WEBSITE.toString().equalsIgnoreCase(filetype)) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("htmlPath", "file://" + path);
				mContext.startActivity(intent);
			} else {
				Util.openFile(mContext, new File(path));
			}
		}
	}

	/**
	 * 图片查看
	 * 
	 * @param path
	 *            图片路径
	 */
	public void openImage(String path) {
		// Wraps the single path in an ArrayList, which the list overloads need for the cast below.
		if (isExists(new File(path))) {
			List<String> paths = new ArrayList<String>();
			paths.add(path);
			openImage(paths);
		}
	}

	/**
	 * 图片查看
	 * 
	 * @param paths
	 *            图片路径集合
	 */
	public void openImage(List<String> paths) {
		openImageByCurIndex(paths, 0);
	}

	/**
	 * 图片查看
	 * 
	 * @param paths
	 *            图片路径集合
	 * @param curIndex
	 *            第几张图片
	 */
	public void openImageByCurIndex(List<String> paths, int curIndex) {
		int len = paths.size();
		// curIndex is capped at the list size, e.g. 3 paths with curIndex 7 gives 3; negative
		// values pass through unchanged.
		int i = curIndex > len ? len : curIndex;
		Log.e("Tag+++", "打开");
		Intent intent = new Intent(mContext, ImageViewPagerActivity.class);
		// The list is cast to ArrayList for the extra, so callers must pass an ArrayList or a
		// ClassCastException is thrown.
		intent.putStringArrayListExtra("path", (ArrayList<String>) paths);
		intent.putExtra("cur", i);
		mContext.startActivity(intent);
	}

	/**
	 * 录音
	 * 
	 * @param context
	 * @param callBack
	 * 
	 */
	public void goRecord(Context context, AccessCallBack callBack) {
		// Without mounted external storage a toast is shown and the callback is not stored, so the
		// previous one stays in place.
		if (!isSD()) {
			return;
		}
		mAccessCallBack = callBack;
		// The two-argument dialog constructor is used here for recording; openRecord uses the one
		// that also takes a path.
		AccessRecordDialog recordDialog = new AccessRecordDialog(context,
				R.style.signin_dialog_style);
		recordDialog.show();
	}

	/**
	 * 播放录音
	 * 
	 * @param context
	 * @param audioPath
	 *            录音路径
	 */
	private void openRecord(final Context context, final String audioPath) {
		// Shows the dialog on mContext; the context parameter is not used.
		if (isExists(new File(audioPath))) {
			AccessRecordDialog recordDialog = new AccessRecordDialog(mContext,
					R.style.signin_dialog_style, audioPath);
			recordDialog.show();
		}
	}

	/**
	 * 拍照或从本地获取图片
	 * 
	 * @param callBack
	 *            AccessCallBack 回调成功返回图片本地路径, 失败返回错误信息
	 */
	@SuppressLint("SimpleDateFormat")
	public void goPicture(AccessCallBack callBack) {
		if (!isSD()) {
			return;
		}
		mAccessCallBack = callBack;
		// The name comes from the current time to the second, such as "yyyyMMdd_HHmmss.png" filled
		// in, so two calls in the same second produce the same file path.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = format.format(new Date()) + ".png";
		File imageFile = new File(FilePathUtils.getInstance()
				.getDefaultImagePath(), fileName);
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("path", imageFile.getAbsolutePath());
		// The "type" extra tells AccessPictureActivity which launch this is: "1" here, "2" in
		// goVideo, "3" in goScan, "4" in goScanContinue.
		intent.putExtra("type", "1");
		mContext.startActivity(intent);
	}

	@SuppressLint("SimpleDateFormat")
	public void goVideo(long size, AccessCallBack callBack) {
		if (!isSD()) {
			return;
		}
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		// The size limit is passed through unchanged; no storage path is given for video.
		intent.putExtra("size", size);
		intent.putExtra("type", "2");
		mContext.startActivity(intent);
	}

	/**
	 * 扫描第一次
	 * 
	 * @param callBack
	 */
	public void goScan(AccessCallBack callBack) {
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("type", "3");
		mContext.startActivity(intent);
	}

	/**
	 * Same as goScan, plus an isShowRight flag for the scan screen.
	 */
	public void goScan(AccessCallBack callBack, boolean isShowRight) {
		mAccessCallBack = callBack;
		Intent intent = new Intent(mContext, AccessPictureActivity.class);
		intent.putExtra("type", "3");
		intent.putExtra("isShowRight", isShowRight);
		mContext.startActivity(intent);
	}

	/**
	 * 扫描
	 * 
	 * @param callBack
	 */
	public void goScanContinue(AccessCallBack callBack, String value) {
		mAccessCallBack = callBack;

		// Starts a new scan activity only when isShowScan is false; otherwise the value reaches
		// the open scanner through a broadcast.
		if (!isShowScan) {
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("value", value);
			mContext.startActivity(intent);
		} else {
			Intent i = new Intent(PubConstant.REFRESH_SCAN);
			i.putExtra("value", value);
			mContext.sendBroadcast(i);
		}

	}

	public void goScanContinue(AccessCallBack callBack, String value,
			boolean isShowRight) {
		mAccessCallBack = callBack;

		if (!isShowScan) {
			Intent intent = new Intent(mContext, AccessPictureActivity.class);
			intent.putExtra("type", "4");
			intent.putExtra("value", value);
			intent.putExtra("isShowRight", isShowRight);
			mContext.startActivity(intent);
		} else {
			Intent i = new Intent(PubConstant.REFRESH_SCAN);
			i.putExtra("value", value);
			mContext.sendBroadcast(i);
		}

	}

	/**
	 * 语音转文字
	 */
	public void goVoiceDiscern(AccessCallBack callBack, int type) {
		// With no network a toast is shown and the callback is neither stored nor called.
		if (!Util.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.voice_network_fail,
					Toast.LENGTH_SHORT).show();
		} else {
			mAccessCallBack = callBack;
			Intent intent = new Intent(mContext, AccessCloundVolActivity.class);
			intent.putExtra("type", type);
			mContext.startActivity(intent);
		}
	}

	/**
	 * vCard名片识别
	 * 
	 * @param uploadUrl
	 *            后台识别接口地址
	 * @param ct
	 *            上下文对象
	 * @param type
	 *            图片来源
	 * @param callBack
	 *            回调类
	 */
	public void goVCardDiscern(final String uploadUrl, final Context ct,
							   int type, final AccessCallBack callBack) {
		// Type 1 takes a new photo through goPicture; any other value picks one image from the
		// gallery. An empty uploadUrl selects the upVCard overload without a URL, and uploadUrl
		// must not be null since equals is called on it. Errors from either source go straight to
		// callBack.
		if (type == 1) {
			goPicture(new AccessCallBack() {

				@Override
				public void success(String results) {
					if (uploadUrl.equals("")) {
						VCardUtils.getInstance().upVCard(ct, results, callBack);
					} else {
						VCardUtils.getInstance().upVCard(uploadUrl, ct,
								results, callBack);
					}
				}

				@Override
				public void error(String content) {

					callBack.error(content);
				}
			});
		} else {
			startChooseImage(true, new NativeImgCallBack() {

				@Override
				public void resultImgCall(List<String> paths, boolean isOriginal) {
					if (uploadUrl.equals("")) {
						// Reads only the first path, so the chooser must deliver at least one.
						VCardUtils.getInstance().upVCard(ct, paths.get(0),
								callBack);
					} else {
						VCardUtils.getInstance().upVCard(uploadUrl, ct,
								paths.get(0), callBack);
					}
				}

				@Override
				public void error(String msg) {
					callBack.error(msg);
				}
			});
		}
	}

	/**
	 * Set through startChooseImage and read back with getImgCallBack; isOriginal accompanies the
	 * selected paths.
	 */
	public interface NativeImgCallBack {
		void resultImgCall(List<String> path, boolean isOriginal);

		void error(String msg);
	}

	/**
	 * Shared by recording, capture, scan, speech and vCard launches, each of which replaces the
	 * stored instance.
	 */
	public interface AccessCallBack {
		void success(String results);

		void error(String content);
	}

	/**
	 * 打开TXT
	 * 
	 * @param path
	 *            文件路径
	 */
	private void openTxt(String path) {
		if (isExists(new File(path))) {
			String title = "txt";
			try {
				// The title is the part between the last slash and the last dot, e.g.
				// "/sdcard/notes/a.txt" gives "a"; when the last dot comes before the last slash
				// the substring throws and the title stays "txt".
				title = path.substring(path.lastIndexOf("/") + 1,
						path.lastIndexOf("."));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(mContext, AccessLookTXTActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("path", path);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 安装应用
	 * 
	 * @param file
	 */
	private void installApk(File file) {
		if (isExists(file)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 查看ZIP
	 * 
	 * @param file
	 */
	private void openZip(File file) {
		if (isExists(file)) {
			Intent intent = new Intent(mContext, AccessLookZipActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			mContext.startActivity(intent);
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param file
	 * @return
	 */
	private boolean isExists(File file) {
		boolean isExist = false;
		// Every open path goes through this check; a null or missing file shows the
		// txt_file_not_exit string as a toast and returns false.
		if (file != null && file.exists()) {
			isExist = true;
		} else {
			String msg = mContext.getResources().getString(
					R.string.txt_file_not_exit);
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			isExist = false;
		}
		return isExist;
	}

	/**
	 * 判断是否有SD卡
	 * 
	 * @return
	 */
	private boolean isSD() {
		boolean isSD = false;
		// Only MEDIA_MOUNTED counts as available; any other state, including read-only, shows the
		// not_SDCard toast.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String msg = mContext.getResources().getString(
					R.string.not_SDCard);
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			isSD = false;
		} else {
			isSD = true;
		}
		return isSD;
	}

	/**
	 * Null until a launch stores a callback; afterwards, the callback from the most recent launch
	 * that stored one.
	 */
	public AccessCallBack getAccessCallBack() {
		return mAccessCallBack;
	}

	public NativeImgCallBack getImgCallBack() {
		return mImgCallBack;
	}

	/**
	 * 选择用户
	 */
	public void goSelUsers(ArrayList<String> users, boolean isSingle,
						   SeleUsersCallBack callBack) {
		// mContext is cast to Activity, so the last getInstance call must have passed an Activity;
		// the result returns to that Activity's onActivityResult with request code 0.
		mSeleUsersCallBack = callBack;
		Intent it = new Intent(mContext, AddressBookActivity.class);
		it.putExtra("access", true);
		/** 单选 */
		if (isSingle) {
			// maxValue is only sent for single selection; otherwise the address book uses its own
			// limit.
			it.putExtra("maxValue", 1);
		}
		/** 选人 */
		it.putExtra("selectModel", true);
		/** 排除人员 */
		it.putStringArrayListExtra("excludeList", users);
		((Activity) mContext).startActivityForResult(it, 0);
	}

	public SeleUsersCallBack getSeleUsersCallBack() {
		return mSeleUsersCallBack;
	}

	/**
	 * Stored by goSelUsers and read back through getSeleUsersCallBack.
	 */
	public interface SeleUsersCallBack {
		void success(ArrayList<String> users);

		void error(String msg);
	}
}

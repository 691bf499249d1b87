/*
 * Takes a photo or video through the system camera apps, or decodes a barcode from a photo, and
 * reports to the shared AccessInstance callback. The type extra selects the mode. onCreate opens
 * the camera only on a fresh start; after a restart it restores the output file saved in
 * onSaveInstanceState. onActivityResult requires a non-empty output file, then returns its path or
 * decodes it with ZXing. Continuous scan mode stays open, showing each code and REFRESH_SCAN
 * broadcast values.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.panda.safe.R;
import com.selvono.access.AccessInstance;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * 拍照、录像和扫码（type "1" 拍照到 path，"2" 录像，"3" 扫一次，"4" 连续扫描）。
 * 相机通过系统的拍照/录像界面取得；条码用 ZXing 从照片中识别。结果交给 AccessInstance 的回调。
 */
public class AccessPictureActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_CAMERA = 1;

	private String mType;
	/**
	 * Where the camera app is told to write. It is saved in the instance state so it survives
	 * recreation.
	 */
	private File mOutFile;
	private AccessInstance.AccessCallBack mCallBack;
	private TextView mValueTxt;
	private BroadcastReceiver mScanReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_picture);
		mCallBack = AccessInstance.getInstance(this).getAccessCallBack();
		mType = getIntent().getStringExtra("type");
		mValueTxt = (TextView) findViewById(R.id.access_scan_value);
		Button againBt = (Button) findViewById(R.id.access_scan_again);
		Button doneBt = (Button) findViewById(R.id.access_scan_done);
		againBt.setOnClickListener(this);
		doneBt.setOnClickListener(this);
		// The done button shows when the caller asks for it, or in continuous scan mode, which
		// otherwise stays open after each scan.
		doneBt.setVisibility(getIntent().getBooleanExtra("isShowRight", false) || "4".equals(mType) ? View.VISIBLE : View.GONE);
		if ("4".equals(mType)) {
			// Static flag that stays true while the continuous scanner is open. It is reset in
			// onDestroy.
			AccessInstance.isShowScan = true;
			mValueTxt.setText(getIntent().getStringExtra("value"));
			mScanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					mValueTxt.setText(intent.getStringExtra("value"));
				}
			};
			registerReceiver(mScanReceiver, new IntentFilter(PubConstant.REFRESH_SCAN));
		}
		// When the activity is recreated, the pending camera result still arrives in
		// onActivityResult and needs the saved file path.
		if (savedInstanceState == null) {
			openCamera();
		} else if (savedInstanceState.getString("outFile") != null) {
			mOutFile = new File(savedInstanceState.getString("outFile"));
		}
	}

	/**
	 * 打开系统相机：拍照或录像写入本地文件
	 */
	private void openCamera() {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		Intent intent;
		if ("1".equals(mType)) {
			mOutFile = new File(getIntent().getStringExtra("path"));
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else if ("2".equals(mType)) {
			mOutFile = new File(FilePathUtils.getInstance().getDefaultFilePath(), stamp + ".mp4");
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, getIntent().getLongExtra("size", 0));
		} else {
			// Types "3", "4" and any other value take a photo into the cache directory for
			// decoding.
			mOutFile = new File(getCacheDir(), "scan_" + stamp + ".jpg");
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		try {
			if (mOutFile.getParentFile() != null) {
				mOutFile.getParentFile().mkdirs();
			}
			// The file is shared as a content URI, with authority equal to the package name plus
			// ".fileprovider" and with read and write grants, so the camera app can write it.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mOutFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			// If no provider path fits or no camera app handles the intent, the callback gets an
			// error and the screen closes.
			e.printStackTrace();
			if (mCallBack != null) {
				mCallBack.error(getString(R.string.access_camera_unavailable));
			}
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA) {
			return;
		}
		// A missing or empty output file is treated like a cancel, even with RESULT_OK.
		boolean taken = resultCode == RESULT_OK && mOutFile.exists() && mOutFile.length() > 0;
		if ("1".equals(mType) || "2".equals(mType)) {
			if (mCallBack != null) {
				// Photo and video modes always finish and report success, with an empty string
				// when nothing was taken.
				mCallBack.success(taken ? mOutFile.getAbsolutePath() : "");
			}
			finish();
			return;
		}
		// In mode "3" a cancel reports "cancel" and closes. Continuous mode stays open for another
		// try.
		if (!taken) {
			if ("3".equals(mType) && mCallBack != null) {
				mCallBack.error("cancel");
			}
			if ("3".equals(mType)) {
				finish();
			}
			return;
		}
		String code = decode(mOutFile);
		mOutFile.delete();
		if (code == null) {
			// When no code is found, the screen stays open with a message and the callback is not
			// called.
			mValueTxt.setText(R.string.access_scan_not_found);
			return;
		}
		if (mCallBack != null) {
			mCallBack.success(code);
		}
		// Mode "3" closes after one success. Continuous mode shows the code and waits for the next
		// scan.
		if ("3".equals(mType)) {
			finish();
		} else {
			mValueTxt.setText(code);
		}
	}

	/**
	 * 从照片中识别条码/二维码，识别不到时为 null
	 */
	static String decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sample = 1;
		// Doubles the sample until both sides are at most 1600 pixels. For example, 4000x3000
		// gives a sample of 4, decoding to about 1000x750.
		while (options.outWidth / sample > 1600 || options.outHeight / sample > 1600) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Pixels are copied out before recycle because the luminance source reads from this array.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.access_scan_again) {
			openCamera();
		} else if (v.getId() == R.id.access_scan_done) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mOutFile != null) {
			outState.putString("outFile", mOutFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		if (mScanReceiver != null) {
			// Only continuous mode registers the receiver, so only that mode unregisters it and
			// clears the shared flag.
			unregisterReceiver(mScanReceiver);
			AccessInstance.isShowScan = false;
		}
		super.onDestroy();
	}
}

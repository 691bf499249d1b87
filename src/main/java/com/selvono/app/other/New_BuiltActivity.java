/*
 * Fills a grid with stored function records and opens each one as a web page, an unpacked local
 * bundle or a native screen. onCreate starts the button's rotation, reads the records through
 * LitePal, and hands the same list to ModuleFuncAdapter and ItemListener. ItemListener picks a
 * target for the tapped item. applyBlur, blur and getOtherHeight together turn a capture of the
 * window into a blurred background for new_bulit_all.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.selvono.adapter.ModuleFuncAdapter;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.view.FastBlur;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Shows up to the first nine stored functions as a grid under a rotating button. Tapping the button plays
 * the reverse rotation and closes the screen.
 */
public class New_BuiltActivity extends Activity {

	private Button mNew_built_button;
	private GridView mTabGridView;
	private List<ModuleFunc> mTabs;
	private LinearLayout new_bulit_all;
	private ModuleFuncAdapter mTabAdapter;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_built);
		mContext = this;
		mTabGridView = (GridView) findViewById(R.id.add_gridview_new_built);
		mNew_built_button = (Button)findViewById(R.id.new_built_button);
		rotle();
		mNew_built_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotle_daozhuan();
				finish();
			}
		});

		// The grid shows up to the first nine records LitePal returns, in that order, without the
		// home package (PUBLICPACKAGE).
		List<ModuleFunc> all_funcs = DataSupport.where("status != ?", "PUBLICPACKAGE").find(ModuleFunc.class);
		mTabs = new ArrayList<>();
		// subList covers indices 0 up to min(9, size), e.g. 12 records give 9 tiles and 4 give 4;
		// mTabs is a new list holding those records.
		if(all_funcs!= null){
			mTabs.addAll(all_funcs.subList(0, Math.min(9, all_funcs.size())));
		}
		mTabAdapter = new ModuleFuncAdapter(mTabs,mContext, null, false);
		mTabGridView.setAdapter(mTabAdapter);
		mTabGridView.setOnItemClickListener(new ItemListener(mTabs));

	}

	/**
	 * Captures the window from the decor view's drawing cache, cuts off the top strip measured by
	 * getOtherHeight, and blurs the rest into new_bulit_all's background.
	 */
	private void applyBlur() {
		View view = this.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		Bitmap bmp1 = view.getDrawingCache();
		//全屏图片截取状态栏部分

		int height = getOtherHeight();
		// The crop keeps full width and starts at y = height, e.g. a 1920-pixel capture with 75
		// pixels above the content keeps 1845 rows.
		Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, height, bmp1.getWidth(), bmp1.getHeight() - height);
		blur(bmp2, new_bulit_all);
	}

	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, View view) {
		long startMs = System.currentTimeMillis();

		// Drawing at 1/8 scale before blurring shrinks the work: a 1080 by 1920 view gives a 135
		// by 240 overlay, and the radius of 20 applies to that small bitmap.
		float scaleFactor = 8;
		float radius = 20;

		Bitmap overlay = Bitmap
				.createBitmap((int) (view.getMeasuredWidth() / scaleFactor),
						(int) (view.getMeasuredHeight() / scaleFactor),
						Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(overlay);
		// Shifts by the view's own offset divided by the scale, so the part of the capture under
		// the view lands at the overlay's origin.
		canvas.translate(-view.getLeft() / scaleFactor, -view.getTop()
				/ scaleFactor);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);

		Paint paint = new Paint();
		// Bitmap filtering smooths the downscaled image before the blur.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bkg, 0, 0, paint);

		overlay = FastBlur.doBlur(overlay, (int) radius, true);
		// The small blurred bitmap is stretched back over the view as its background.
		view.setBackground(new BitmapDrawable(getResources(), overlay));

		Log.i("blur", "blur time:" + (System.currentTimeMillis() - startMs));
	}

	private int getOtherHeight() {
		Rect frame = new Rect();
		this.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The top edge of the visible frame is taken as the status bar height.
		final int statusBarHeight = frame.top;// 状态栏的高度
		int contentViewTop = this.getWindow()
				.findViewById(android.R.id.content).getTop();

		// statusBarHeight是上面所求的状态栏的高度
		int titleBarHeight = contentViewTop - statusBarHeight;//标题栏的高度
		int mOtherimgHeight = statusBarHeight + titleBarHeight;
		return mOtherimgHeight;
	}

	/**
	 * Resolves a tapped function to a target in order: web url first, then unpacked zip bundle,
	 * then a native screen by key.
	 */
	private class ItemListener implements AdapterView.OnItemClickListener {

		private List<ModuleFunc> moduleFuncs;

		public ItemListener(List<ModuleFunc> moduleFuncs) {
			this.moduleFuncs = moduleFuncs;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps that come too soon after the previous one, as judged by isFastDoubleClick, are
			// ignored.
			if (!CommonUtils.isFastDoubleClick()) {
				ModuleFunc moduleFunc = moduleFuncs.get(position);
				String interfaceUrl = moduleFunc.getUrl();
				if (!Util.isNull(interfaceUrl)) {
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("htmlPath", interfaceUrl);
					startActivity(intent);
				} else {
					String zipUrl = moduleFunc.getZip();
					if (Util.isNull(zipUrl)) {
						String key = moduleFunc.getKey();
						if (!Util.isNull(key)) {
							// Only customerMap and sign_in open native screens; any other
							// non-empty key does nothing.
							if (key.equals("customerMap")) {
								mContext.startActivity(new Intent(mContext, GaodeMapActivity.class));
							} else if (key.equals("sign_in")) {
								mContext.startActivity(new Intent(mContext, LocationActivity.class));
							}
						} else {
							ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
						}
					} else {
						try {
							// The folder name is the zip url between the last underscore and the
							// last dot, e.g. a url ending in _crm.zip gives crm; a url without a
							// dot throws, and the catch only prints the exception.
							String zipFileName = zipUrl.substring(zipUrl.lastIndexOf("_") + 1, zipUrl.lastIndexOf("."));
							String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html";
							File zipHtml = new File(path);
							if (!zipHtml.exists()) {
								ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.html_address_is_null2));
							} else {
								Intent intent = new Intent(mContext, WebViewActivity.class);
								intent.putExtra("htmlPath", "file://"+path);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}

	private void rotle(){
		// Loads the tip rotation, sets a linear interpolator for constant speed, and asks that the
		// end state be kept when it finishes.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		mNew_built_button.startAnimation(operatingAnim);
		operatingAnim.setFillAfter(true);
	}

	private void rotle_daozhuan(){
		// Same setup with the reverse animation, played when the button closes the screen.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip_daozhun);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		mNew_built_button.startAnimation(operatingAnim);
		operatingAnim.setFillAfter(true);
	}
}

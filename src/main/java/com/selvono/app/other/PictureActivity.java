/*
 * Displays one picture full screen from a path passed in the intent, in one of two modes chosen by
 * the isture extra. In the camera mode the file is decoded locally into a reduced bitmap, and a
 * header button lets the user reject it, which is reported back through setResult. In the album
 * mode the image is loaded through ImageLoader after its cache entries are dropped. A null path
 * leaves the view empty in both modes.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.selvono.AppContext;
import com.selvono.access.util.BitmapUtil;
import com.selvono.widget.HeaderView;
import com.selvono.widget.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panda.safe.R;

public class PictureActivity extends BaseActivity {

	/**
	 * The result code sent back, together with the back=delete extra, when the user asks to drop
	 * the photo.
	 */
	public static final int RESULT_CODE = 1 ;
	private PhotoView mImageview ;//图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.activity_picture) ;
		mImageview = (PhotoView)findViewById(R.id.imageView) ;

		initTopBarLeftAndTitle(R.id.picture_actionbar, getResources().getString(R.string.picture)) ;

		//获取图片信息
		Intent intent = getIntent() ;
		String filepath = intent.getStringExtra("filepath") ;
		// A missing extra counts as true, so a caller that passes only filepath gets the camera
		// mode.
		Boolean isture = intent.getBooleanExtra("isture",true);

		//判断拍照上传还是从相册上传
		if(isture)//拍照上传
		{
			if(filepath != null)
			{
				// The right button drops the photo: LocationActivity deletes it on this answer.
				initTopBarAll(R.id.picture_actionbar, getResources().getString(R.string.picture), getString(R.string.delete_message), new HeaderView.OnRightClickListenner() {
					@Override
					public void onClick() {
						setResult(RESULT_CODE, new Intent().putExtra("back", "delete"));
						finish();
					}
				});
				// BitmapUtil decodes a reduced bitmap, with 480 and 600 as its size arguments,
				// rather than the full-size file.
				Bitmap bitmap = BitmapUtil.decodeThumbBitmapForFile(filepath, 480, 600);
				mImageview.setImageBitmap(bitmap);
			}
		}else//从相册
		{
			if(filepath != null)
			{
				// In this mode the title set above is cleared.
				refreshTitle("");
				// Both caches are cleared for this key first, so a file that changed at the same
				// path is reloaded rather than shown from an old cached copy.
				MemoryCacheUtils.removeFromCache(filepath, ImageLoader.getInstance().getMemoryCache());//清除内存缓存
				DiskCacheUtils.removeFromCache(filepath, ImageLoader.getInstance().getDiskCache());//清除文件缓存
				ImageLoader.getInstance().displayImage(filepath,mImageview, AppContext.getInstance().getOptions(R.drawable.ic_list_man));
			}
		}
	}
}

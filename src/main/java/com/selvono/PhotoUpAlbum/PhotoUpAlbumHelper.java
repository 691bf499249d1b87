/*
 * Loads every image from external MediaStore and groups the images by bucket for an album picker.
 * A caller takes a fresh task from getHelper, calls init with a Context before execute so the
 * resolver exists, and may set a GetAlbumList listener. doInBackground queries and groups on a
 * worker thread, and onPostExecute hands the list to the listener on the main thread. A new
 * instance is needed for each run because an AsyncTask executes only once.
 */
package com.selvono.PhotoUpAlbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取手机图片并按相册（bucket）分组。execute 在后台查询 MediaStore，
 * 结果在主线程交给 GetAlbumList；每次 getHelper() 得到新的任务对象。
 */
public class PhotoUpAlbumHelper extends AsyncTask<Object, Object, List<PhotoUpImageBucket>> {

	/**
	 * Set by init. doInBackground dereferences it, so init must run before execute.
	 */
	private ContentResolver mResolver;
	private GetAlbumList mGetAlbumList;

	private PhotoUpAlbumHelper() {
	}

	public static PhotoUpAlbumHelper getHelper() {
		return new PhotoUpAlbumHelper();
	}

	public void init(Context context) {
		mResolver = context.getContentResolver();
	}

	public void setGetAlbumList(GetAlbumList getAlbumList) {
		this.mGetAlbumList = getAlbumList;
	}

	/**
	 * 按拍摄时间从新到旧读出全部图片，按所在相册分组；相册按其最新图片的先后排列
	 */
	@Override
	protected List<PhotoUpImageBucket> doInBackground(Object... params) {
		// Insertion order is kept, so buckets come out in the order their first row was seen.
		Map<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		// Rows are sorted newest modified first. Each bucket's first item is therefore its most
		// recent image, and that image serves as the cover.
		Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int bucketIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataCol);
					// Rows without a file path are skipped and never create a bucket.
					if (path == null) {
						continue;
					}
					String bucketId = cursor.getString(bucketIdCol);
					PhotoUpImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new PhotoUpImageBucket();
						bucket.setBucketName(cursor.getString(bucketNameCol));
						buckets.put(bucketId, bucket);
					}
					PhotoUpImageItem item = new PhotoUpImageItem();
					item.setImageId(cursor.getString(idCol));
					item.setImagePath(path);
					bucket.getImageList().add(item);
					// The count is refreshed after every add, so here it always equals the list
					// size.
					bucket.setCount(bucket.getImageList().size());
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<PhotoUpImageBucket>(buckets.values());
	}

	@Override
	protected void onPostExecute(List<PhotoUpImageBucket> list) {
		if (mGetAlbumList != null) {
			mGetAlbumList.getAlbumList(list);
		}
	}

	public interface GetAlbumList {
		void getAlbumList(List<PhotoUpImageBucket> list);
	}
}

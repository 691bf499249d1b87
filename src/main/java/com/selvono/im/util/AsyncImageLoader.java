/*
 * Loads an avatar bitmap for a user id off the UI thread and hands it to a callback.
 * doInBackground tries the in-memory ListImageCache first, then a uid.jpg file in the default file
 * directory scaled to 80 by 80, then a download through Universal Image Loader. Any non-null
 * result is cached under the uid. onPostExecute runs on the UI thread and passes the uid and the
 * bitmap, which may be null, to ImageLoaderCallback.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvono.AppContext;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
    public static int OTHER_HEAD_SIZE = 80;

    public static int HEAD_CORNER_PIX = 8;
    private String mUrl, mUid;
    private Context mContext;
    private int mDefaultBmp;
    private ImageLoaderCallback mImageLoaderCallback;

    public AsyncImageLoader(Context context,String uid,String url,int deId,ImageLoaderCallback imageLoaderCallback) {
        super();
        mImageLoaderCallback=imageLoaderCallback;
        mUid = uid;
        mUrl =url;
        mContext=context;
        mDefaultBmp=deId;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap bt = null;
        // An empty uid skips every source and returns null.
        if (!TextUtils.isEmpty(mUid)) {
            // 从缓存中读取头像图片
            bt = ListImageCache.getCache()
                    .get(mUid);
            // On a cache miss a default bitmap is decoded. It only becomes the starting result of
            // getFromService; the file branch does not fall back to it.
            if (bt == null) {
                //采用默认头像
                Bitmap deBmp = BitmapFactory.decodeResource(
                        mContext.getResources(),
                        mDefaultBmp);

                //尝试从文件中加载缩略头像
                File file = new File(
                        com.selvono.im.other.FilePathUtils
                                .getDefaultFilePath(mContext),
                        mUid
                                + ".jpg");
                // If the file exists it is decoded at 80 by 80 and no download is tried. Otherwise
                // a download runs only when mUrl is non-empty, from IMMsgCenter.empImgAddrPath
                // followed by mUrl.
                if (file.isFile() && file.exists()) {
                    bt = ImageUtil.getImage(
                            file.getAbsolutePath(),
                            80.0F,
                            80.0F);
                } else if (!TextUtils.isEmpty(mUrl)
                        ) {
                    // 尝试从后台下载新头像
                    bt = getFromService(
                            mContext,
                            IMMsgCenter.empImgAddrPath
                                    + mUrl,
                            mUid + ".jpg",
                            deBmp);

                }

                // Null results are not cached, so the next load for this uid tries the file and
                // the network again.
                if (bt != null) {
                    ListImageCache.getCache().put(
                            mUid, bt);
                }

            }
        }

        return bt;
    }

    @Override
    protected void onPostExecute(Bitmap bt) {
        super.onPostExecute(bt);
        mImageLoaderCallback.callback(mUid, bt);
    }

    public interface ImageLoaderCallback {
        public void callback(String empID, Bitmap bm);
    }

    /**
     * Returns defaultBmp unchanged when fileName is empty or an exception is thrown. Otherwise it
     * returns the local file if present, else the result of loadImageSync, which may be null.
     */
    private Bitmap getFromService(Context context, String mDownPath,
                                  String fileName, Bitmap defaultBmp) {
        Bitmap bt = defaultBmp;
        FileOutputStream out = null;
        boolean isOpen = false;
        try {
            if (TextUtils.isEmpty(fileName)) {
            } else {
                /**加载网络头像使用universal imageloader**/
                File file = new File(
                        com.selvono.im.other.FilePathUtils
                                .getDefaultFilePath(mContext),
                        fileName);
                if (file.isFile() && file.exists()) {
                    bt = ImageUtil.getImage(
                            file.getAbsolutePath(),
                            80.0F,
                            80.0F);
                } else {
                    // loadImageSync blocks this background thread until the image is fetched or
                    // fails. Its options come from AppContext.getOptions with
                    // ic_home_left_user_default.
                    bt = ImageLoader.getInstance().loadImageSync(mDownPath, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
                }

            }

        } catch (Exception e) {
            LogUtil.exception(e);
        } finally {
            if (isOpen) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.exception(e);
                }
            }
        }

        return bt;

    }
}

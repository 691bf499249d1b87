/*
 * Loads local pictures downscaled to a size bound, writes bitmaps to files as PNG or JPEG, and
 * hands display and cache eviction of local paths and URLs to Universal Image Loader. init fills
 * the static context and the MAX_WIDTH/MAX_HEIGHT bound used for outgoing chat pictures; until it
 * runs the bound stays 720 x 1280. setImage and remove both turn their argument into a loader URI
 * through toUri, so their cache keys are the same. Decoding and saving work on plain file paths,
 * while display and eviction go through the loader's global instance.
 */
package com.selvono.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selvono.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 聊天图片与头像：缩放读取、保存、显示（Universal Image Loader）和清除缓存
 */
public class ImageUtil {

    /** 图片用途：头像或聊天图片 */
    public enum IMAGE_TYPE {
        /**
         * Only ME_HEAD changes behaviour here: setImage caches it on disk even when it is a local
         * path.
         */
        ME_HEAD, CHAT_IMG
    }

    /** 发送的聊天图片最大宽高（像素），init 时按屏幕尺寸设置 */
    public static float MAX_WIDTH = 720f;
    public static float MAX_HEIGHT = 1280f;

    private static Context sContext;

    /**
     * 在 Application 中调用：记住应用上下文，按屏幕定下聊天图片的最大尺寸
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
        // Zero metrics leave the defaults in place. The short side becomes the width and the long
        // side the height, so a screen reported in landscape as 2340 x 1080 still gives 1080 x
        // 2340.
        if (dm.widthPixels > 0 && dm.heightPixels > 0) {
            MAX_WIDTH = Math.min(dm.widthPixels, dm.heightPixels);
            MAX_HEIGHT = Math.max(dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * 读取本地图片，按比例缩小到不超过 maxW x maxH（不放大）；失败返回 null
     */
    public static Bitmap getImage(String path, float maxW, float maxH) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels; a file that cannot
        // be decoded leaves them at zero or below and yields null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size only while both halved sides stay at or above the bound, so the
        // decoded image is never too small on both sides. A 4000 x 3000 file with bound 720 x 1280
        // gives sample 2 (2000 x 1500); sample 4 would drop the height to 750.
        while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null) {
            return null;
        }
        // Exact fit for the rest: 2000 x 1500 against 720 x 1280 gives min(0.36, 0.85) = 0.36, so
        // 720 x 540. A scale of 1 or more leaves the bitmap as decoded, so nothing is enlarged.
        float scale = Math.min(maxW / bmp.getWidth(), maxH / bmp.getHeight());
        if (scale < 1f) {
            int w = Math.max(1, Math.round(bmp.getWidth() * scale));
            int h = Math.max(1, Math.round(bmp.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
            // createScaledBitmap can return the source itself when the size is unchanged;
            // recycling it then would hand back a dead bitmap.
            if (scaled != bmp) {
                bmp.recycle();
            }
            bmp = scaled;
        }
        return bmp;
    }

    /**
     * 无损保存：.png 存 PNG，其余存质量 100 的 JPEG
     */
    public static void saveImage(Context context, String path, Bitmap bitmap) {
        // The extension check ignores case, so photo.PNG is saved as PNG; a null path falls to
        // JPEG and write then returns without writing.
        boolean png = path != null && path.toLowerCase().endsWith(".png");
        write(path, bitmap, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * 压缩保存（JPEG，质量 70），用于发送的图片
     */
    public static void saveImageCompress(Context context, String path, Bitmap bitmap) {
        write(path, bitmap, Bitmap.CompressFormat.JPEG, 70);
    }

    /**
     * Shared by both save methods: does nothing on a null path or bitmap, creates missing parent
     * directories and overwrites any existing file. An IOException, including a file that cannot
     * be opened, is only logged, so callers get no failure signal.
     */
    private static void write(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (path == null || bitmap == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            LogUtil.exception(e);
        } finally {
            // Closes the stream even after a failed write; errors from close are dropped.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 删除临时文件（如未拍照时预建的照片文件）
     */
    public static void deleteTempFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // Only regular files are deleted; a missing path or a directory is left as it is.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * 聊天中拍照保存的公共相册目录，不存在时创建
     */
    public static File getAlbumDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMCamera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 显示本地路径或网址的图片；defaultResId 可为 null（无占位图）
     */
    public static void setImage(ImageView view, String pathOrUrl, Integer defaultResId, IMAGE_TYPE type) {
        // Every image is kept in memory; disk caching applies to head images and to anything with
        // a scheme, so local chat pictures are read again from their own file. EXIF orientation is
        // honoured, and RGB_565 uses two bytes per pixel instead of four, with no alpha.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(type == IMAGE_TYPE.ME_HEAD || isUrl(pathOrUrl))
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        if (defaultResId != null) {
            builder.showImageOnLoading(defaultResId).showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId);
        }
        ImageLoader.getInstance().displayImage(toUri(pathOrUrl), view, builder.build());
    }

    /**
     * 从图片加载器的内存和磁盘缓存中移除该图片，下次显示时重新加载
     */
    public static void remove(Context context, String urlOrPath, IMAGE_TYPE type) {
        // The loader's cache getters need an initialised loader, so without one, or with a null
        // argument, this is a no-op.
        if (urlOrPath == null || !ImageLoader.getInstance().isInited()) {
            return;
        }
        // Same conversion as setImage, so the key matches the one the image was cached under; the
        // memory cache removal covers every size variant stored for that URI.
        String uri = toUri(urlOrPath);
        MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
    }

    private static boolean isUrl(String s) {
        return s != null && s.contains("://");
    }

    /** 本地路径加 file:// 前缀，网址原样 */
    private static String toUri(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.length() == 0 || isUrl(pathOrUrl)) {
            return pathOrUrl;
        }
        return "file://" + pathOrUrl;
    }
}

/*
 * Static image helpers: decode files at a reduced sample size, rotate by EXIF orientation, write
 * bitmaps or Base64 data to files, and encode bitmaps as Base64 JPEG. decodeThumbBitmapForFile is
 * the shared decoder behind compressBySize and the path form of bitmapToString.
 * addBitmapToSDCardCache is the shared writer behind saveFileImg and saveMobileMatrixImage.
 */
package com.selvono.access.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import com.selvono.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：按尺寸采样解码、压缩、保存、Base64 编码。
 */
public class BitmapUtil {

	/** 采样解码，使图片不小于 reqWidth x reqHeight 的最小采样；失败返回 null */
	public static Bitmap decodeThumbBitmapForFile(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions without allocating pixels. The second pass
			// decodes with the chosen sample.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = sampleSize(opts, reqWidth, reqHeight);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			LogUtil.exception(e);
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		int size = 1;
		// Non-positive targets mean no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return size;
		}
		// Doubles while the next halving still covers both requested sides. For example, 4000x3000
		// with 800x600 gives 4 (1000x750), because 8 would give 500x375.
		while (opts.outWidth / (size * 2) >= reqWidth && opts.outHeight / (size * 2) >= reqHeight) {
			size *= 2;
		}
		return size;
	}

	/** 按尺寸压缩读入 */
	public static Bitmap compressBySize(String path, int width, int height) {
		return decodeThumbBitmapForFile(path, width, height);
	}

	/** 把图片写入文件（按扩展名选 PNG 或 JPEG） */
	public static void addBitmapToSDCardCache(Bitmap bitmap, File file) throws IOException {
		if (bitmap == null) {
			throw new IOException("no bitmap");
		}
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream os = new FileOutputStream(file);
		try {
			boolean png = file.getName().toLowerCase().endsWith(".png");
			// Quality 90 applies to JPEG. PNG is lossless and ignores it.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
		} finally {
			os.close();
		}
	}

	/** 把 Base64 内容写入文件 */
	public static void addRecodeToSDCardCache(String base64, File file) throws IOException {
		// Malformed Base64 throws IllegalArgumentException before any directory or file is
		// created.
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	/** 保存图片到 path */
	public static void saveFileImg(Bitmap bitmap, String path) {
		try {
			addBitmapToSDCardCache(bitmap, new File(path));
		} catch (IOException e) {
			LogUtil.exception(e);
		}
	}

	/** 按照片的 EXIF 方向摆正后保存回原文件 */
	public static void saveMobileMatrixImage(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			// A normal orientation, a missing tag, or a flip or transpose value leaves the file
			// untouched.
			if (degree == 0) {
				return;
			}
			Bitmap src = BitmapFactory.decodeFile(path);
			if (src == null) {
				return;
			}
			Matrix m = new Matrix();
			m.postRotate(degree);
			// The rotated copy overwrites the source path. JPEG is used unless the name ends in
			// .png.
			Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
			addBitmapToSDCardCache(rotated, new File(path));
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/** 压缩后的 JPEG 的 Base64 文本；失败返回 "" */
	public static String bitmapToString(String path, int width, int height, int quality) {
		return bitmapToString(decodeThumbBitmapForFile(path, width, height), quality);
	}

	public static String bitmapToString(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// NO_WRAP keeps the encoded JPEG on one line without newline characters.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}
}

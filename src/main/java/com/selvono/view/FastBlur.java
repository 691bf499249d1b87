/*
 * Blurs a bitmap, either in place or on a mutable copy, by running a sliding-window mean along
 * every row and then every column, twice over, which weights neighbours in a triangle. doBlur
 * reads all pixels into one int array, boxLine averages one row or column of it at a time through
 * a shared scratch buffer, and the result goes back to the bitmap in one call.
 */
package com.selvono.view;

import android.graphics.Bitmap;

/**
 * 快速模糊：水平和竖直方向各做两遍滑动窗口均值（合成三角权重，效果近似 stack blur）。
 */
public class FastBlur {

	/**
	 * @param src 原图
	 * @param radius 半径（像素），小于 1 时原样返回
	 * @param canReuseInBitmap true 时直接写回原图（须可变），否则写到副本
	 * @return 模糊后的图
	 */
	public static Bitmap doBlur(Bitmap src, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap && src.isMutable()) {
			bitmap = src;
		} else {
			// A null config falls back to ARGB_8888, and the copy is requested mutable so
			// setPixels can write to it.
			bitmap = src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// Sized for the longer side so one buffer serves both rows and columns.
		int[] tmp = new int[Math.max(w, h)];
		// Each pass uses half the radius: radius 5 gives r 2 and a window of 5 pixels, and radius
		// 1 still gives r 1.
		int r = Math.max(1, radius / 2);
		for (int pass = 0; pass < 2; pass++) {
			for (int y = 0; y < h; y++) {
				boxLine(pix, y * w, 1, w, r, tmp);
			}
			for (int x = 0; x < w; x++) {
				boxLine(pix, x, w, h, r, tmp);
			}
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 对一行（或一列）做半径 r 的均值，边缘外按边缘像素延伸
	 */
	private static void boxLine(int[] pix, int start, int step, int len, int r, int[] out) {
		int div = 2 * r + 1;
		int sa = 0, sr = 0, sg = 0, sb = 0;
		// Seeds the window sum for pixel 0 over indices -r..r, clamped so positions before the
		// start repeat the first pixel.
		for (int i = -r; i <= r; i++) {
			int p = pix[start + clamp(i, len) * step];
			// Alpha uses an unsigned shift because a set top byte makes the int negative.
			sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
		}
		for (int i = 0; i < len; i++) {
			// Results go to out, not back into pix, because later slides still need the unblurred
			// pixels entering and leaving the window; the division truncates.
			out[i] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
			// Slides the window one step by adding the pixel at i+r+1 and dropping the one at i-r,
			// each clamped to the ends.
			int pIn = pix[start + clamp(i + r + 1, len) * step];
			int pOut = pix[start + clamp(i - r, len) * step];
			sa += (pIn >>> 24) - (pOut >>> 24);
			sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
			sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
			sb += (pIn & 0xff) - (pOut & 0xff);
		}
		for (int i = 0; i < len; i++) {
			pix[start + i * step] = out[i];
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}

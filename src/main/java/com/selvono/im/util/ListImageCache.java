/*
 * Process-wide LRU of bitmaps keyed by user id and sized in kilobytes; getCache lazily builds the
 * single instance, and get, put and remove ignore null keys or bitmaps instead of passing them to
 * LruCache.
 */
package com.selvono.im.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 按用户 id 缓存头像的内存缓存（LRU，上限为可用内存的 1/16）
 */
public class ListImageCache {

    private static ListImageCache sCache;
    private final LruCache<String, Bitmap> mCache;

    private ListImageCache() {
        // With a 256 MB heap the limit is 262144 / 16 = 16384 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sized in KB to match the limit; at least 1 so even tiny bitmaps count toward
                // eviction.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ListImageCache getCache() {
        if (sCache == null) {
            sCache = new ListImageCache();
        }
        return sCache;
    }

    public Bitmap get(String uid) {
        return uid == null ? null : mCache.get(uid);
    }

    public void put(String uid, Bitmap bitmap) {
        if (uid != null && bitmap != null) {
            mCache.put(uid, bitmap);
        }
    }

    public void remove(String uid) {
        if (uid != null) {
            mCache.remove(uid);
        }
    }
}

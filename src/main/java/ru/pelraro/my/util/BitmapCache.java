package ru.pelraro.my.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of bitmaps by key, limited to an eighth of the heap.
 */
public final class BitmapCache {

    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private BitmapCache() {
    }

    public static Bitmap getBitmap(String key) {
        return key == null ? null : sCache.get(key);
    }

    /**
     * A null key or bitmap is not cached.
     */
    public static void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            sCache.put(key, bitmap);
        }
    }
}

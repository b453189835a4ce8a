/*
 * Builds started Volley request queues that cache responses on disk under the app's cache
 * directory and fetch over HurlStack. Also hands out one lazily created in-memory bitmap cache
 * shared by every ImageLoader.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Volley request queues backed by a disk cache in the app's cache directory, and one in-memory
 * image cache shared by every ImageLoader.
 */
public class QuavaRenVolley {
    private static final String CACHE_DIR = "volley";
    /**
     * Limit of the bitmap cache in bytes (4 MiB), since sizeOf weighs each entry by its byte
     * count.
     */
    private static final int IMAGE_CACHE_BYTES = 4 * 1024 * 1024;

    private static ImageLoader.ImageCache __sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    /**
     * Synchronized so two threads calling it for the first time at once still get the same cache.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__sharedImageCache == null) {
            __sharedImageCache = new BitmapCache();
        }
        return __sharedImageCache;
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache() {
            super(IMAGE_CACHE_BYTES);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Weighs entries by pixel bytes: a 200×200 ARGB_8888 bitmap counts 160,000 toward the
            // limit.
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}

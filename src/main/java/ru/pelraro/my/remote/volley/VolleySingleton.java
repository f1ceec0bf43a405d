/*
 * Creates one network stack, one request queue and one image loader for the whole process, each on
 * first use and behind double-checked locking on the class, with volatile fields. The queue is
 * built on the network and a disk cache, and the image loader on the queue. Asking for the loader
 * first therefore creates all three in that order.
 */
package ru.pelraro.my.remote.volley;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.graphics.Bitmap;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.util.BitmapCache;

public final class VolleySingleton {
	private static final String DEFAULT_CACHE_DIR = "volley";
	
	private VolleySingleton() {
	}

	private static volatile Network sNetwork;
	private static volatile RequestQueue sRequestQueue;
	private static volatile ImageLoader sImageLoader;

	public static Network getNetwork() {
		if (sNetwork == null) {
			synchronized (VolleySingleton.class) {
				if (sNetwork == null) {
					// HurlStack passes every request URL through ServerRedirect::rewrite before it
					// opens the connection.
					sNetwork = new BasicNetwork(new HurlStack(ServerRedirect::rewrite));
				}
			}
		}

		return sNetwork;
	}

	public static RequestQueue getRequestQueue() {
		if (sRequestQueue == null) {
            synchronized (VolleySingleton.class) {
                if (sRequestQueue == null) {
                    File cacheDir = new File(MyWorldApp.getInstance().getCacheDir(), DEFAULT_CACHE_DIR);
                    // 50 × 1024 × 1024 = 52,428,800 bytes is the size limit for cached responses
                    // under the app cache's "volley" directory.
                    final int diskCacheSize = 50*1024*1024;
					final DiskBasedCache diskCache = new DiskBasedCache(cacheDir, diskCacheSize);
                    sRequestQueue = new RequestQueue(diskCache, getNetwork());
                    // The queue is started here once, so callers can add requests right away
                    // without starting it themselves.
                    sRequestQueue.start();
                }
            }
        }
		
		return sRequestQueue;
	}

	public static ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			synchronized (VolleySingleton.class) {
				if (sImageLoader == null) {
					// In-memory image lookups and stores go to the static BitmapCache, keyed by
					// URL.
					sImageLoader = new MyImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
							BitmapCache.putBitmap(url, bitmap);
						}

						@Override
						public Bitmap getBitmap(String url) {
							return BitmapCache.getBitmap(url);
						}
					});
				}
			}
		}

		return sImageLoader;
	}
}

/*
 * Loads images into ImageViews off the UI thread. DisplayImage first checks a memory cache shared
 * by all loaders. On a miss it clears the view and queues getBitmap on a shared thread pool, which
 * reads the image from the FileCache or downloads it there first. The decoded bitmap is cached and
 * posted to the main thread, and it is set only if the view's latest requested URL is still this
 * one.
 */
package sk.lordaro.zero.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews in the background: from memory, else from the FileCache, else
 * downloaded into it. A recycled view shows only the image it last asked for.
 */
public class ImageLoader {

	private final FileCache fileCache;
	/**
	 * Static, so all loaders share it. Without a sizeOf override, LruCache counts entries, so it
	 * holds up to 40 bitmaps by URL.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(40);
	/**
	 * At most three downloads or decodes run at once across every loader.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Records the last URL each view asked for. Weak keys let views that are no longer used be
	 * collected.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before anything else, so a pending load for this view can tell that it has been
		// superseded.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the view so that a recycled row does not show its previous image while this one
		// loads.
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A view that asked for another URL in the meantime keeps that newer
						// request; this stale result is only cached.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		try {
			// Downloads only when no cached file exists for this URL's hash, so each image is
			// fetched once until the cache is cleared.
			if (!f.exists()) {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			// Any exception deletes the file, so a half-written download is fetched again next
			// time instead of being decoded.
			f.delete();
			return null;
		}
	}
}

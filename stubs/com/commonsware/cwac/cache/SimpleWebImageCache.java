package com.commonsware.cwac.cache;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small working replacement for the CWAC cache library's SimpleWebImageCache (not served by Maven
 * Central): a memory cache of at most maxSize images keyed by their URL, loaded on a worker thread
 * and put into the waiting image view through the bus. The type parameters stand for the library's
 * bus and message types; they are left unbounded, as the list screens name them freely. The disk
 * cache (cacheRoot, policy) is not kept: every caller passes null for both.
 */
public class SimpleWebImageCache<B, M> {
	private final ThumbnailBus bus;
	private final Map<String, Drawable> images;

	public SimpleWebImageCache(File cacheRoot, Object policy, final int maxSize, ThumbnailBus bus) {
		this.bus = bus;
		this.images = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * Shows the image at url in the view: at once when cached, otherwise once loaded, and only if
	 * the view still asks for that url (its tag) by then.
	 */
	public void handleImageView(final ImageView image, final String url) {
		Drawable cached;
		synchronized (images) {
			cached = images.get(url);
		}
		if (cached != null) {
			image.setImageDrawable(cached);
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable loaded = new BitmapDrawable(image.getResources(), in);
					in.close();
					synchronized (images) {
						images.put(url, loaded);
					}
					bus.send(new Runnable() {
						public void run() {
							if (url.equals(image.getTag())) image.setImageDrawable(loaded);
						}
					});
				} catch (Exception e) {
					// the view keeps the image it has
				}
			}
		}.start();
	}
}

package com.commonsware.cwac.thumbnail;

import android.os.Handler;
import android.os.Looper;

/**
 * Small working replacement for the CWAC thumbnail library's ThumbnailBus (not served by Maven
 * Central): carries "image loaded" work from the cache's loader threads to the main thread, where
 * image views may be touched.
 */
public class ThumbnailBus {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ThumbnailBus() {
	}

	/** Runs the work on the main thread. */
	public void send(Runnable work) {
		mainHandler.post(work);
	}
}

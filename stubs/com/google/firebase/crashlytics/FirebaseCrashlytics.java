package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which no Maven Central package serves: the one call the app
 * makes, turning crash report collection on or off. Nothing is collected or sent; the setting is
 * only kept.
 */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
	private boolean collectionEnabled = true;

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}

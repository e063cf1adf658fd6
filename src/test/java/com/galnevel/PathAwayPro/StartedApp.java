package com.galnevel.PathAwayPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts the main activity as the host does (AppStart) for the tests of the main screen's jobs. */
class StartedApp {
	private static ShadowActivity.PermissionsRequest answered;
	private static final List<ActivityController<PathAwayPro>> started = new ArrayList<>();

	static ActivityController<PathAwayPro> start(Intent intent) {
		// a new process: the app's statics as a fresh start has them
		Globals.setAppLoading(2);
		PathAwayPro.mainActivity = null;
		// Android hands the app its own bound service's binder when the GPS is turned on
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), binder);
		ActivityController<PathAwayPro> controller = started(Robolectric.buildActivity(PathAwayPro.class, intent).setup());
		run(controller.get(), 20);
		return controller;
	}

	/** Notes an activity a test started, for end(). */
	static ActivityController<PathAwayPro> started(ActivityController<PathAwayPro> controller) {
		started.add(controller);
		return controller;
	}

	/**
	 * Destroys the activities the test started, so that nothing of theirs (account checks,
	 * location broadcasts) reaches a later test. Each test's @After calls it.
	 */
	static void end() {
		for (ActivityController<PathAwayPro> controller : started)
			controller.close();
		started.clear();
		PathAwayPro.mainActivity = null;
	}

	static PathAwayPro start() {
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** Runs the main looper for steps half-seconds, allowing each permission request on the way. */
	static void run(PathAwayPro activity, int steps) {
		for (int i = 0; i < steps; i++) {
			grantRequestedPermissions(activity);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			awaitBackgroundWork();
		}
	}

	/** Lets the engine's background job (data load, import) end and hand back to the main thread. */
	private static void awaitBackgroundWork() {
		for (int i = 0; i < 250 && Globals.gInJNIBackgroundThread; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Answers a permission request as Android does when the user allows it. */
	static void grantRequestedPermissions(PathAwayPro activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered) return;
		answer(activity, PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Answers the last permission request with result for each permission, through the activity's
	 * result dispatch as Android does (which also ends the request, so the next one is asked).
	 */
	static void answer(PathAwayPro activity, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		answered = request;
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
	}

	/** Accepts the pages shown at first start (privacy, upgrade notice, news) as the user does. */
	static void acceptStartPages(PathAwayPro activity) {
		Intent page;
		while ((page = shadowOf(activity).getNextStartedActivity()) != null) {
			if (page.getComponent() != null && page.getComponent().getClassName().endsWith("ViewHtmlAd"))
				shadowOf(activity).receiveResult(page, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "ACCEPT"));
			run(activity, 2);
		}
	}
}

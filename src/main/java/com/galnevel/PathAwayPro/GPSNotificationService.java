package com.galnevel.PathAwayPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app running while the GPS is on. The FOREGROUND action runs it as a foreground
 * service with an ongoing notification (tracking goes on with the screen off); the BACKGROUND
 * action runs it without one. The activity stops it when the GPS is turned off.
 */
public class GPSNotificationService extends Service {
	static final String ACTION_FOREGROUND = "com.galnevel.PathAway.FOREGROUND";
	private static final String CHANNEL_ID = "gps";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_FOREGROUND.equals(intent.getAction()))
			startForeground(NOTIFICATION_ID, buildNotification());
		else
			stopForeground(true);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	// Tapping the notification brings the app back.
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.gpsnotificationchannelstring),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcherfree)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.gpsnotificationstring))
				.setOngoing(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}
}

package com.galnevel.PathAwayPro;

/**
 * Table record types shared by the icon and activity tables (Icons).
 */
public class Util {

	public static class IconTableType {
		public int nameResID;
		public String iconStr;
		public String group;
		public int drawableResID;

		public IconTableType(int nameResID, String iconStr, String group, int drawableResID) {
			this.nameResID = nameResID;
			this.iconStr = iconStr;
			this.group = group;
			this.drawableResID = drawableResID;
		}
	}

	public static class ActivityTableType {
		public int nameResID;
		public String activityStr;
		public String group;
		public int speed;
		public int drawableResID;

		public ActivityTableType(int nameResID, String activityStr, String group, int speed, int drawableResID) {
			this.nameResID = nameResID;
			this.activityStr = activityStr;
			this.group = group;
			this.speed = speed;
			this.drawableResID = drawableResID;
		}
	}

	// ---- other screens

	private static IconTableType findPOI(String iconStr) {
		for (IconTableType t : Icons.gPWPointIconTable)
			if (t.iconStr.equals(iconStr)) return t;
		return null;
	}

	private static ActivityTableType findActivity(String activityStr) {
		for (ActivityTableType t : Icons.gPWActivityIcons)
			if (t.activityStr.equals(activityStr)) return t;
		return null;
	}

	/** The drawable of a point icon, or 0 when the icon is not in the table. */
	public static int getPOIResID(String iconStr) {
		IconTableType t = findPOI(iconStr);
		return t == null ? 0 : t.drawableResID;
	}

	/** The title string of a point icon, or -1 when the icon is not in the table. */
	public static int getPOITitle(String iconStr) {
		IconTableType t = findPOI(iconStr);
		return t == null ? -1 : t.nameResID;
	}

	/** The drawable of an activity, or 0 when the activity is not in the table. */
	public static int getActivityIconResID(String activityStr) {
		ActivityTableType t = findActivity(activityStr);
		return t == null ? 0 : t.drawableResID;
	}

	/** The title string of an activity, or -1 when the activity is not in the table. */
	public static int getActivityIconTitle(String activityStr) {
		ActivityTableType t = findActivity(activityStr);
		return t == null ? -1 : t.nameResID;
	}
	// ---- main activity

	/** The device's id for this app (Settings.Secure.ANDROID_ID). */
	public static String getUID(android.content.Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	public static void closeKeyboard(android.app.Activity activity) {
		android.view.View view = activity.getCurrentFocus();
		if (view != null)
			((android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** The position of an activity in the activity table; 0, the "not available" entry, when it is not there. */
	public static int getActivityIndex(String activityStr) {
		for (int i = 0; i < Icons.gPWActivityIcons.length; i++)
			if (Icons.gPWActivityIcons[i].activityStr.equals(activityStr))
				return i;
		return 0;
	}

	/** The usual speed of an activity, from the activity table. */
	public static int getActivityAverageSpeed(String activityStr) {
		return Icons.gPWActivityIcons[getActivityIndex(activityStr)].speed;
	}

	/** Moves each colour channel the given fraction of the way to white (a negative fraction: to black), keeping alpha. */
	public static int adjustColorBrightness(int color, float fraction) {
		int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
		if (fraction >= 0) {
			r += (int) ((255 - r) * fraction);
			g += (int) ((255 - g) * fraction);
			b += (int) ((255 - b) * fraction);
		} else {
			r += (int) (r * fraction);
			g += (int) (g * fraction);
			b += (int) (b * fraction);
		}
		return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/** Plays one of the app's sounds (res/raw) by name, e.g. "beephigh1" or "beephigh1.wav". */
	public static void playSoundResource(android.content.Context context, String soundName) {
		if (context == null || soundName == null)
			return;
		String name = soundName.toLowerCase(java.util.Locale.US);
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		int resID = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (resID == 0) {
			Globals.LogD(Config.TAG, "playSoundResource: no sound " + soundName);
			return;
		}
		android.media.MediaPlayer player = android.media.MediaPlayer.create(context, resID);
		if (player != null)
			play(player);
	}

	/** Plays a sound file. */
	public static void playSoundFile(String fileName) {
		android.media.MediaPlayer player = new android.media.MediaPlayer();
		try {
			player.setDataSource(fileName);
			player.prepare();
			play(player);
		} catch (Exception e) {
			player.release();
			Globals.LogException(Config.TAG, "playSoundFile " + fileName + ": ", e);
		}
	}

	private static void play(android.media.MediaPlayer player) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}


}

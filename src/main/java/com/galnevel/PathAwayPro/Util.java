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

	// ---- other screens (issue 8)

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
}

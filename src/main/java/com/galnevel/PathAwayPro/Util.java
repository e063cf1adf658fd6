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

	/** The drawable of an activity name ("Hike"), 0 when there is none. */
	public static int getActivityIconResID(String activityStr) {
		if (activityStr == null || activityStr.length() == 0)
			return 0;
		for (ActivityTableType activity : Icons.gPWActivityIcons) {
			if (activity.activityStr.equalsIgnoreCase(activityStr))
				return activity.drawableResID;
		}
		return 0;
	}

	/** The drawable of a point icon name ("GRM:18"), 0 when there is none. */
	public static int getPOIResID(String iconStr) {
		if (iconStr == null)
			return 0;
		for (IconTableType icon : Icons.gPWPointIconTable) {
			if (icon.iconStr.equals(iconStr))
				return icon.drawableResID;
		}
		return 0;
	}

	/** Hides the soft keyboard of the activity's focused view. */
	public static void closeKeyboard(android.app.Activity activity) {
		android.view.View focus = activity.getCurrentFocus();
		if (focus != null) {
			android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}

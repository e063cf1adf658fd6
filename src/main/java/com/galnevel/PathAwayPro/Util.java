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
}

package com.galnevel.PathAwayPro;

/**
 * The engine's bitmap IDs from 2000 up to 14999 mapped to the app's drawables, indexed by the ID
 * less 2000 (the IDs below and above go to the main activity's own lists, see translateBitmapID).
 */
public class BitmapResTable2000 {
	// The sources do not record which engine ID names which drawable, so no ID has an entry yet
	// and every lookup answers 0 (no resource). Entries go here in engine ID order.
	private static final int[] bitmapResIDList = {
	};

	/** The app's drawable for an engine bitmap ID less 2000, or 0 when there is none. */
	public static int lookupStringResID(int index) {
		if (index < 0 || index >= bitmapResIDList.length)
			return 0;
		return bitmapResIDList[index];
	}
}

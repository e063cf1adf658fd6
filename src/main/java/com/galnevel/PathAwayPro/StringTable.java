package com.galnevel.PathAwayPro;

/**
 * The engine's string IDs (PWSLInfo.stringID, reminder texts) mapped to the app's string
 * resources, indexed by the engine's ID.
 */
public class StringTable {
	// The sources do not record which engine ID names which string, so no ID has an entry yet and
	// every lookup answers 0 (no app string). Entries go here in engine ID order.
	private static final int[] stringResIDList = {
	};

	/** The app's string resource for an engine string ID, or 0 when there is none. */
	public static int lookupStringResID(int stringID) {
		if (stringID < 0 || stringID >= stringResIDList.length)
			return 0;
		return stringResIDList[stringID];
	}
}

/*
 * Robolectric shadow of NativeLib that keeps an in-memory folder list and logs each changing
 * request as a short string in requests. Tests fill the folder lists directly or through
 * addFolder, then read requests in order. Setting answer to a nonzero value makes deletes and
 * exports report that code. Deletes also remove the record from the app's database, and exports
 * write a real file whose path getLastExportDestName returns.
 */
package com.galnevel.PathAwayPro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of the list screens in their tests (the engine is not built here): the data
 * folders it keeps, and the requests it gets, answered with answer (0 = done).
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowListEngine {
	/**
	 * folders and folderStates are parallel: index i of each describes the same folder, so every
	 * add or remove changes both.
	 */
	static ArrayList<String> folders = new ArrayList<String>();
	static ArrayList<Integer> folderStates = new ArrayList<Integer>();
	static ArrayList<String> requests = new ArrayList<String>();
	static int answer = 0;
	static String lastExport = "";

	/**
	 * lastExport is not cleared here, so getLastExportDestName keeps an earlier test's path until
	 * the next export.
	 */
	static void reset() {
		folders.clear();
		folderStates.clear();
		requests.clear();
		answer = 0;
	}

	@Implementation
	protected int getFolderCount() {
		return folders.size();
	}

	@Implementation
	protected String getFolderInfoString(int index, String what) {
		// Any key other than "name" or "state" gives an empty string; e.g. with state 0 at index
		// 1, getFolderInfoString(1, "state") returns "0".
		return what.equals("name") ? folders.get(index) : what.equals("state") ? folderStates.get(index).toString() : "";
	}

	@Implementation
	protected int addFolder(String folder) {
		requests.add("add " + folder);
		folders.add(folder);
		// A newly added folder starts in state 1.
		folderStates.add(1);
		return 0;
	}

	@Implementation
	protected int removeFolderByIndex(int index) {
		requests.add("remove " + index);
		// Because index is a primitive int, remove(int) removes by position, not by value; both
		// lists shift down together.
		folders.remove(index);
		folderStates.remove(index);
		return 0;
	}

	@Implementation
	protected int setFolderStateByIndex(int index, int state) {
		requests.add("state " + index + " " + state);
		folderStates.set(index, state);
		return 0;
	}

	@Implementation
	protected int deleteDatabaseByDBID(String dbType, long dbID, boolean deletePoints, boolean deleteTracks, boolean plannedMap) {
		requests.add("delete " + dbType + " " + dbID);
		if (answer == 0)	// the engine deletes it from the app's database
			((PathAwayApp) RuntimeEnvironment.getApplication()).getPathAwayDB().deleteDatabase(RuntimeEnvironment.getApplication(), 0, 0, dbID, 1, true);
		// A nonzero answer skips the database delete and is passed back as the result code.
		return answer;
	}

	@Implementation
	protected int exportToDataFile(String dbType, long dbID, String name, String path, String format, boolean zip,
			int[] recordIDs, int count, boolean useRecords, boolean withArea) {
		requests.add("export " + dbType + " " + dbID + " " + name + " " + path + " " + format + " " + count);
		// e.g. path "/x/trip" and format "gpx" give "/x/trip.gpx"; the file's content is just the
		// name's bytes.
		lastExport = path + "." + format;
		try (FileOutputStream out = new FileOutputStream(lastExport)) {	// the engine writes the file
			out.write(name.getBytes());
		} catch (IOException e) {
			// A write failure returns -1 whatever answer is, and lastExport has already been set.
			return -1;
		}
		return answer;
	}

	@Implementation
	protected String getLastExportDestName() {
		return lastExport;
	}
}

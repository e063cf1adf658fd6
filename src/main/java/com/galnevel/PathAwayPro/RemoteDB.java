/*
 * Keeps remote tracking users and location services in a separate SQLite file, which
 * SQLiteOpenHelper creates on first open, adding both tables and one service row. Indexed reads go
 * through one shared selection cursor, while single-record lookups use short-lived cursors; both
 * turn rows into RemoteDBInfoType through parseRemote. Writes update the record with the same
 * account type, service, location name and account name, or insert a new one. The selection keeps
 * state between calls: remotesOpen, or a lazy open, must come before indexed reads, and
 * selectRemotesClose releases it. Most failures are logged and returned as -1 or null instead of
 * thrown.
 */
package com.galnevel.PathAwayPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The remote tracking users (people whose positions are followed or shared with) and the remote
 * tracking services, kept in their own SQLite file. The engine walks a selection of remotes
 * (remotesOpen, selectRemotesGetCount, selectRemotesGetDBInfo, selectRemotesClose) and writes,
 * finds and deletes single records.
 */
public class RemoteDB extends SQLiteOpenHelper {
	private static final String TAG = "RemoteDB";
	private static final String DATABASE_NAME = "PathAwayRemotes.db";
	/**
	 * Passed to the helper; raising it makes the helper call onUpgrade the next time an existing
	 * file is opened.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * parseRemote reads each of these columns by name, and remoteWriteRecord writes all of them
	 * except id, with recordUUID only on insert, so a new column needs both methods updated.
	 */
	private static final String CREATE_TABLE_REMOTES = "create table if not exists remotes ("
	+ "id integer primary key autoincrement, "
	+ "accountType integer, "
	+ "service text, "
	+ "locationname text, "
	+ "accountName text, "
	+ "accountPassword text, "
	+ "recordUUID text, "
	+ "missionLat1 double, "
	+ "missionLon1 double, "
	+ "missionLat2 double, "
	+ "missionLon2 double, "
	+ "currentLat double, "
	+ "currentLon double, "
	+ "travelSpeed integer, "
	+ "direction integer, "
	+ "bearingLine integer, "
	+ "distance double, "
	+ "originalGroupVersion integer, "
	+ "shareAccountID integer, "
	+ "groupID integer, "
	+ "uploadState integer, "
	+ "lastKnownState integer, "
	+ "inviteState integer, "
	+ "missionX1 double, "
	+ "missionY1 double, "
	+ "missionZ1 double, "
	+ "bitmap text, "
	+ "timeStamp bigint"
	+ ");";

	/**
	 * The unique constraint allows at most one row per service name.
	 */
	private static final String CREATE_TABLE_SERVICES = "create table if not exists remoteservices ("
	+ "id integer primary key autoincrement, "
	+ "service text unique, "
	+ "name text, "
	+ "sendaddress text, "
	+ "retrieveaddress text"
	+ ");";

	// The location sharing service the app itself runs; the other services come from the engine's settings
	private static final String TRACKER_SERVICE = "PWGPSTracker";
	private static final String TRACKER_ADDRESS = "https://files.example/gpstracker/tracker.php";

	/**
	 * The selection remotesOpen made; selectRemotesGetCount opens every record when none is open.
	 */
	private Cursor selectCursor = null;

	public RemoteDB(Context conn)
	{
		super(conn, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Both statements use if not exists, so running onCreate again on an existing file leaves
		// the tables and their rows as they are.
		db.execSQL(CREATE_TABLE_REMOTES);
		db.execSQL(CREATE_TABLE_SERVICES);
		ContentValues values = new ContentValues();
		values.put("service", TRACKER_SERVICE);
		values.put("name", TRACKER_SERVICE);
		values.put("sendaddress", TRACKER_ADDRESS);
		values.put("retrieveaddress", TRACKER_ADDRESS);
		// SQLiteDatabase.insert returns -1 instead of throwing when the unique service already
		// exists, so a repeat run adds no second row and does not fail.
		db.insert("remoteservices", null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Reruns creation, which only adds tables that are missing; tables that already exist keep
		// their columns.
		onCreate(db);
	}

	/**
	 * Opens the selection the engine walks by index: type 0 takes every remote, any other type
	 * only those of the given account type. Returns the number of remotes selected, -1 on error.
	 */
	public int remotesOpen(Context conn, int type, int accountType)
	{
		// Only one selection is kept, so the previous cursor is closed before a new one replaces
		// it.
		selectRemotesClose(conn);
		try
		{
			// Ordered by id, so an index always means the same record on this cursor. For example,
			// ids 4, 7 and 9 make index 1 the record with id 7.
			if (type == 0)
				selectCursor = getWritableDatabase().query("remotes", null, null, null, null, null, "id");
			else
				selectCursor = getWritableDatabase().query("remotes", null, "accountType=?", new String[] { Integer.toString(accountType) }, null, null, "id");
			return selectCursor.getCount();
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "remotesOpen failed ", e);
			// Cleared so the next count or index read opens a fresh selection of all remotes
			// instead of reusing the failed one.
			selectCursor = null;
			return -1;
		}
	}

	public int selectRemotesGetCount(Context conn)
	{
		// Lazily selects every remote (type 0), so the count can also be -1 when that open fails.
		if (selectCursor == null)
			return remotesOpen(conn, 0, 0);
		return selectCursor.getCount();
	}

	/**
	 * The remote at index in the open selection, or null when the index is outside it.
	 */
	public RemoteDBInfoType selectRemotesGetDBInfo(Context conn, int index)
	{
		// When the lazy open fails, remotesOpen leaves selectCursor null, so this returns before
		// the cursor is used.
		if (selectCursor == null && remotesOpen(conn, 0, 0) < 0)
			return null;
		// moveToPosition is false for a negative index or one at or past the count, such as index
		// 3 of three remotes.
		if (!selectCursor.moveToPosition(index))
			return null;
		return parseRemote(selectCursor);
	}

	public int selectRemotesClose(Context conn)
	{
		if (selectCursor != null)
		{
			selectCursor.close();
			selectCursor = null;
		}
		// Always 0, whether or not a selection was open.
		return 0;
	}

	/**
	 * The remote with that record id, or null when there is none.
	 */
	public RemoteDBInfoType selectRemotesGetDBInfoByRecordID(Context conn, int recordID)
	{
		// Uses its own cursor, so it neither needs the open selection nor moves it.
		return findRemote("id=?", new String[] { Integer.toString(recordID) });
	}

	/**
	 * The first remote of the given type that matches every other argument that is not null
	 * (a null argument matches any value), or null when none does.
	 */
	public RemoteDBInfoType getRemoteDBInfo(Context conn, int type, String service, String locationname, String accountName, String recordUUID)
	{
		ArrayList<String> args = new ArrayList<String>();
		// The account type is always part of the match, unlike remotesOpen, where type 0 takes
		// every type.
		String where = "accountType=?";
		args.add(Integer.toString(type));
		// Each non-null argument adds one clause and one bound value in the same order. For
		// example, type 2 with only service set gives accountType=? AND service=?, bound to 2 and
		// that service.
		if (service != null) { where += " AND service=?"; args.add(service); }
		if (locationname != null) { where += " AND locationname=?"; args.add(locationname); }
		if (accountName != null) { where += " AND accountName=?"; args.add(accountName); }
		if (recordUUID != null) { where += " AND recordUUID=?"; args.add(recordUUID); }
		return findRemote(where, args.toArray(new String[0]));
	}

	private RemoteDBInfoType findRemote(String where, String[] args)
	{
		Cursor c = null;
		try
		{
			// Ordered by id and limited to one row, so when several records match, the one with
			// the lowest id is returned.
			c = getWritableDatabase().query("remotes", null, where, args, null, null, "id", "1");
			if (!c.moveToFirst())
				return null;
			return parseRemote(c);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "findRemote failed ", e);
			return null;
		}
		finally
		{
			// Runs after the returns above as well, so the cursor is closed on every path.
			if (c != null) c.close();
		}
	}

	private RemoteDBInfoType parseRemote(Cursor c)
	{
		RemoteDBInfoType remote = new RemoteDBInfoType();
		// getColumnIndexOrThrow throws for a column the cursor lacks; findRemote catches that and
		// returns null.
		remote.id = c.getLong(c.getColumnIndexOrThrow("id"));
		remote.accountType = c.getInt(c.getColumnIndexOrThrow("accountType"));
		remote.service = c.getString(c.getColumnIndexOrThrow("service"));
		remote.locationname = c.getString(c.getColumnIndexOrThrow("locationname"));
		remote.accountName = c.getString(c.getColumnIndexOrThrow("accountName"));
		remote.accountPassword = c.getString(c.getColumnIndexOrThrow("accountPassword"));
		remote.recordUUID = c.getString(c.getColumnIndexOrThrow("recordUUID"));
		remote.missionLat1 = c.getDouble(c.getColumnIndexOrThrow("missionLat1"));
		remote.missionLon1 = c.getDouble(c.getColumnIndexOrThrow("missionLon1"));
		remote.missionLat2 = c.getDouble(c.getColumnIndexOrThrow("missionLat2"));
		remote.missionLon2 = c.getDouble(c.getColumnIndexOrThrow("missionLon2"));
		remote.currentLat = c.getDouble(c.getColumnIndexOrThrow("currentLat"));
		remote.currentLon = c.getDouble(c.getColumnIndexOrThrow("currentLon"));
		remote.travelSpeed = c.getInt(c.getColumnIndexOrThrow("travelSpeed"));
		remote.direction = c.getInt(c.getColumnIndexOrThrow("direction"));
		remote.bearingLine = c.getInt(c.getColumnIndexOrThrow("bearingLine"));
		remote.distance = c.getDouble(c.getColumnIndexOrThrow("distance"));
		remote.originalGroupVersion = c.getInt(c.getColumnIndexOrThrow("originalGroupVersion"));
		remote.shareAccountID = c.getInt(c.getColumnIndexOrThrow("shareAccountID"));
		remote.groupID = c.getInt(c.getColumnIndexOrThrow("groupID"));
		remote.uploadState = c.getInt(c.getColumnIndexOrThrow("uploadState"));
		remote.lastKnownState = c.getInt(c.getColumnIndexOrThrow("lastKnownState"));
		remote.inviteState = c.getInt(c.getColumnIndexOrThrow("inviteState"));
		remote.missionX1 = c.getDouble(c.getColumnIndexOrThrow("missionX1"));
		remote.missionY1 = c.getDouble(c.getColumnIndexOrThrow("missionY1"));
		remote.missionZ1 = c.getDouble(c.getColumnIndexOrThrow("missionZ1"));
		remote.bitmap = c.getString(c.getColumnIndexOrThrow("bitmap"));
		remote.timeStamp = c.getLong(c.getColumnIndexOrThrow("timeStamp"));
		// The same record as the engine reads a received position
		remote.name = remote.locationname;
		// These copies are made only when reading; remoteWriteRecord stores only the column
		// fields.
		remote.latitude = remote.currentLat;
		remote.longitude = remote.currentLon;
		remote.iCourse = remote.direction;
		remote.speed = remote.travelSpeed;
		remote.locationTime = remote.timeStamp;
		return remote;
	}

	/**
	 * Writes a remote: the record with the same account type, service, location name and account
	 * name is updated, otherwise a new one is added. Returns the record id, -1 on error.
	 */
	public int remoteWriteRecord(Context conn, int accountType, String service, String locationname, String accountName, String accountPassword,
			double missionLat1, double missionLon1, double missionLat2, double missionLon2, double currentLat, double currentLon,
			int travelSpeed, int direction, int bearingLine, double distance, int originalGroupVersion, int shareAccountID, int groupID,
			int uploadState, int lastKnownState, int inviteState, double missionX1, double missionY1, double missionZ1, String bitmap)
	{
		ContentValues values = new ContentValues();
		values.put("accountType", accountType);
		values.put("service", service);
		values.put("locationname", locationname);
		values.put("accountName", accountName);
		values.put("accountPassword", accountPassword);
		values.put("missionLat1", missionLat1);
		values.put("missionLon1", missionLon1);
		values.put("missionLat2", missionLat2);
		values.put("missionLon2", missionLon2);
		values.put("currentLat", currentLat);
		values.put("currentLon", currentLon);
		values.put("travelSpeed", travelSpeed);
		values.put("direction", direction);
		values.put("bearingLine", bearingLine);
		values.put("distance", distance);
		values.put("originalGroupVersion", originalGroupVersion);
		values.put("shareAccountID", shareAccountID);
		values.put("groupID", groupID);
		values.put("uploadState", uploadState);
		values.put("lastKnownState", lastKnownState);
		values.put("inviteState", inviteState);
		values.put("missionX1", missionX1);
		values.put("missionY1", missionY1);
		values.put("missionZ1", missionZ1);
		values.put("bitmap", bitmap);
		// Stamped in whole seconds since the epoch on every write, whether the record is updated
		// or inserted.
		values.put("timeStamp", System.currentTimeMillis() / 1000L);

		ArrayList<String> args = new ArrayList<String>();
		// A null key must be matched with IS NULL, because column=NULL never matches in SQL.
		// Unlike getRemoteDBInfo, a null here means an empty column, not any value.
		String where = "accountType=?";
		args.add(Integer.toString(accountType));
		where += service == null ? " AND service IS NULL" : " AND service=?";
		// Bound values are added only for non-null keys, which keeps args aligned with the
		// placeholders.
		if (service != null) args.add(service);
		where += locationname == null ? " AND locationname IS NULL" : " AND locationname=?";
		if (locationname != null) args.add(locationname);
		where += accountName == null ? " AND accountName IS NULL" : " AND accountName=?";
		if (accountName != null) args.add(accountName);
		try
		{
			// findRemote returns the match with the lowest id, so only that record is updated when
			// several share the key.
			RemoteDBInfoType existing = findRemote(where, args.toArray(new String[0]));
			SQLiteDatabase db = getWritableDatabase();
			if (existing != null)
			{
				db.update("remotes", values, "id=?", new String[] { Long.toString(existing.id) });
				// The existing record keeps its recordUUID, since values carries none on update.
				return (int)existing.id;
			}
			values.put("recordUUID", UUID.randomUUID().toString());
			// insertOrThrow turns a failed insert into an exception, which is caught below and
			// returned as -1; the new row id is narrowed to int.
			return (int)db.insertOrThrow("remotes", null, values);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "remoteWriteRecord failed ", e);
			return -1;
		}
	}

	/** Returns the number of records changed, -1 on error. */
	public int updateRemoteState(Context conn, long id, int state)
	{
		// update returns 0 when no record has that id, so 0 means nothing changed rather than an
		// error.
		return updateField("lastKnownState", id, state);
	}

	public int updateRemoteInviteState(Context conn, int recordID, int state)
	{
		return updateField("inviteState", recordID, state);
	}

	/**
	 * Shared by both state setters: it writes one integer column of the record with that id and
	 * leaves timeStamp and every other column unchanged.
	 */
	private int updateField(String field, long id, int value)
	{
		ContentValues values = new ContentValues();
		values.put(field, value);
		try
		{
			return getWritableDatabase().update("remotes", values, "id=?", new String[] { Long.toString(id) });
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "update " + field + " failed ", e);
			return -1;
		}
	}

	/** The invite state of the record, -1 when there is no such record. */
	public int getRemoteInviteState(Context conn, int recordID)
	{
		RemoteDBInfoType remote = selectRemotesGetDBInfoByRecordID(conn, recordID);
		// Reads the whole record to return one column, so a failed lookup also gives -1.
		return remote == null ? -1 : remote.inviteState;
	}

	/** Returns the number of records deleted, -1 on error. */
	public int deleteRemote(Context conn, int recordID)
	{
		try
		{
			return getWritableDatabase().delete("remotes", "id=?", new String[] { Integer.toString(recordID) });
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "deleteRemote failed ", e);
			return -1;
		}
	}

	/**
	 * The service of that name, or null when there is none.
	 */
	public RemoteServiceDBInfoType getRemoteServiceDBInfo(Context conn, String service)
	{
		Cursor c = null;
		try
		{
			// Because the service name is unique, at most one row can match.
			c = getWritableDatabase().query("remoteservices", null, "service=?", new String[] { service }, null, null, null);
			if (!c.moveToFirst())
				return null;
			RemoteServiceDBInfoType info = new RemoteServiceDBInfoType();
			info.id = c.getLong(c.getColumnIndexOrThrow("id"));
			info.service = c.getString(c.getColumnIndexOrThrow("service"));
			info.name = c.getString(c.getColumnIndexOrThrow("name"));
			info.sendaddress = c.getString(c.getColumnIndexOrThrow("sendaddress"));
			info.retrieveaddress = c.getString(c.getColumnIndexOrThrow("retrieveaddress"));
			return info;
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "getRemoteServiceDBInfo failed ", e);
			return null;
		}
		finally
		{
			// Closed on every path, including the early null return.
			if (c != null) c.close();
		}
	}
}

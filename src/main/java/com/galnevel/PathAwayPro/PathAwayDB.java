/*
 * Manages one SQLite file of point collections: a databases table of headers (name, type, bounds,
 * totals) and a points table whose rows belong to a header through dbID. Most operations take a
 * reference on the shared connection with getSQLDatabase and drop it with closeSQLDatabase, which
 * commits any open transaction and closes the file when the count reaches zero. While dbLocked is
 * set by a background backup or restore, opens are refused. Deletions mostly set deleted, status
 * and modifiedDate, and the purge methods later remove those rows. A status of 1 marks changed
 * rows for backupOnlyChanges and merges, and calcDBStats rebuilds header bounds and track totals
 * from the points when a header needs it.
 */
package com.galnevel.PathAwayPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * One instance holds the connection handle, its reference count and the transaction depth, and
 * these fields are shared by every method. Backup and restore change dbLocked from worker threads
 * while other calls read it.
 */
public class PathAwayDB {
	/**
	 * Bit flags for the iSortOrder argument of getDatabasesDBInfo. There DB_SHOWFORACTIVITYONLY
	 * wins over DB_SHOWFORSELECTED, which wins over DB_ONLYNOTHIDDEN. When none of the three is
	 * present, DB_SHOWALL must be set or the call returns null.
	 */
	public final static int DB_SHOWALL=1;
	public final static int DB_SHOWFORSELECTED=2;
	public final static int DB_SHOWFORACTIVITYONLY=4;
	public final static int DB_SHOWDISABLED=8;
	public final static int DB_ONLYNOTHIDDEN=16;

    /**
     * Set by the corruption handler after the damaged file has been copied aside. While it stays
     * true, getSQLDatabase refuses every open, so all operations that need the connection fail.
     */
    public boolean dbCorrupted=false;
    /**
     * 0 lets getSQLDatabase open the file. 1 is set for a backup copy and 2 for a restore, where
     * setDBLockedState also drops every reference. beginTransaction waits up to DB_LOCKED_TIMEOUT
     * for it to return to 0 and then forces it to 0.
     */
    public int dbLocked=0;

	/**
	 * Added to latitude and longitude when points are written in edition 17, and subtracted when
	 * parsePointInfoType and calcDBStats read them back. Stored coordinates of that edition
	 * therefore differ from the real ones by this amount.
	 */
	static private double encryptVal = 3.141592502593994;

	
	@SuppressWarnings("unused")
	private final static String DATABASES_TABLE = "databases";
	private final static String POINTS_TABLE = "points";

	protected static final String PASSWORD_SECRET = "PASSWORD_SECRET_PLACEHOLDER";

	/**
	 * calcDBStats multiplies each leg distance from CalcCourseDistance by this and divides the
	 * sums and the maximum speed by it again before storing them.
	 */
	public final static int iNM_MULFACTOR=10000;
	
	private static final String DATABASE_NAME = "pathaway";

	/**
	 * Target schema version stamped by initDBTables. The numbered constants below are the upper
	 * bounds of its cumulative upgrade steps.
	 */
	public static final int DATABASE_VERSION=9;
	private static final int DATABASE_VERSION_8 = 8;
	private static final int DATABASE_VERSION_7 = 7;
	private static final int DATABASE_VERSION_6 = 6;
	private static final int DATABASE_VERSION_5 = 5;

	private static final int DBVERSION=4;
	private static final int DATABASE_CREATED=0;	
	private static final int DBVERSION_400=4;
	private static final int OLDPROTECTED_DATABASE_VERSION=4;

	// column indexes of the points cursor returned by getPointsCursor
	static final int PTINDEX_ID=0;
	static final int PTINDEX_DBID=1;
	static final int PTINDEX_NAME=2;
	static final int PTINDEX_DESC=3;
	static final int PTINDEX_ICONSTR=4;
	static final int PTINDEX_VERSION=5;
	/**
	 * Position 6 of the points projection is the creationDate column; the time column itself is
	 * not selected.
	 */
	static final int PTINDEX_TIME=6;
	static final int PTINDEX_LAT=7;
	static final int PTINDEX_LONG=8;
	static final int PTINDEX_ELE=9;
	static final int PTINDEX_TIMESTAMP=10;
	static final int PTINDEX_TIMEZONEOFFSET=11;
	static final int PTINDEX_IMAGEID=12;
	static final int PTINDEX_NMDIST=13;
	static final int PTINDEX_FLAGS=14;
	static final int PTINDEX_IMAGESLIST=15;
	static final int PTINDEX_MODIFIEDDATE=16;
	
    /**
     * Column order matters because parseDBInfoType and getDatabases read rows of select * by
     * position, for example 15 for sortID and 32 for targetPointName. creationDate and
     * modifiedDate are text columns, and the code stores epoch seconds in them as strings.
     */
    private static final String CREATE_TABLE_DATABASES =
              "create table if not exists databases ("
              + "id integer primary key autoincrement, "
              + "name text, "
              + "desc text, "
              + "activity text, "
              + "version integer, "
              + "creationDate text, "
              + "modifiedDate text, "
              
              + "latitudeTL float, "
              + "longitudeTL float, "
              + "latitudeBR float, "
              + "longitudeBR float, "
              + "timeZoneOffset float, "
              + "modTimeZoneOffset float, "
              + "type integer, "
              + "subtype integer, "
              + "sortID integer, "
              + "pointListID integer, "
              + "totalDist float, " 
              + "totalTime float, " 
              + "eleMin float, " 
              + "eleMax float, " 
              + "eleGain float, " 
              + "eleLoss float, " 
              + "eleMaxGain float, " 
              + "eleMaxLoss float, " 
              + "maxSpeed float, " 
              + "area float, " 
              + "totalMovingTime float, "
              + "numRecords float, "
              + "totalsFlags integer, " 
              + "totalDistTimerPaused float, "
              + "totalTimeTimerPaused float, "
              + "targetPointName text, "
              + "disabled integer default 0, "
              + "deleted bigint default 0, "
              + "status  bigint default 0"
              
              + ");";
    
/**
 * dbID links each point to a databases row. newtimeStamp is the stamp used for sorting, time
 * ranges and merge matching; initDBTables filled it from timeStamp on upgrade. deleted is 0 for
 * live rows and nonzero once soft-deleted, and status 1 marks a change until
 * clearAllRecordUpdateFlags.
 */
private static final String CREATE_TABLE_POINTS = 
	"create table if not exists points ("
	+ "id integer primary key autoincrement, "
	+ "dbID integer, "
	+ "name text, "
	+ "desc text, "
	+ "iconID text, "
	+ "version integer, "
	+ "creationDate bigint, " 
	+ "latitude float, "
	+ "longitude float, "
	+ "elevation float, "
	+ "time float, "
	+ "timeStamp int, "
	+ "timeZoneOffset int, " 
	+ "imageID integer, " 
	+ "NMDist float, " 
	+ "iFlags integer, "
	+ "iCourse integer, "
    + "imagesList text, "
    + "modifiedDate bigint, "
    + "newtimeStamp bigint, "
    + "deleted bigint default 0, "
    + "status bigint default 0"
	+ ");";


	/**
	 * 1 after a successful open or initialization, -1 when the constructor could not open the
	 * file, -2 when initDBTables hit an SQL error. initDBTables returns this value.
	 */
	int dbState=1;
	/**
	 * POIListDBType has the same value as DBTYPE_POINT and UserTrackDBType the same as
	 * DBTYPE_LINE. The type column of a header holds one of them, and the time, distance and speed
	 * logic runs only for UserTrackDBType.
	 */
	static final int POIListDBType=0x506F4C69; //bytes: 'PoLi'
	static final int UserTrackDBType=0x00003430;//bytes: '4','0'

	/**
	 * Subtypes of UserTrackDBType: archiveTracks and deleteNavTracks act on SUBDBTYPE_TRACK
	 * headers, and the route-point methods search SUBDBTYPE_ROUTE headers.
	 */
	static final int SUBDBTYPE_TRACK=0;
	static final int SUBDBTYPE_ROUTE=1;
	private static final int DBTYPE_LINE = 0x00003430;
	private static final int DBTYPE_POINT = 0x506F4C69;
	/**
	 * Milliseconds beginTransaction keeps polling a nonzero dbLocked before it clears the lock
	 * itself.
	 */
	private static int DB_LOCKED_TIMEOUT=30000;
	private SQLiteDatabase db = null;
	/**
	 * Number of callers holding db open. getSQLDatabase sets it to 1 on the first open and
	 * increments it after that; closeSQLDatabase decrements it and closes the file at 0.
	 */
	private int sqlDBCount=0;
	
	/**
	 * Stays 0 or 1 in practice: beginTransaction starts a transaction only at 0 and then raises it
	 * to 1, and endTransaction commits at 1. Nested begins therefore join the single open
	 * transaction.
	 */
	private int inTransaction=0;

	/**
	 * Schema version read when the file is opened. writeDatabaseHeader writes the totals columns
	 * only when it is above 5.
	 */
	private int databaseVersion=0;

	
	public boolean		dbChanged=true;
	
	public String mergeReportString="";

	/**
	 * Receives the results of the background backup and restore threads. Null means nobody is
	 * told.
	 */
	private PWListener callbackListener=null;
	
	public void addListener(PWListener listener)
	{
		callbackListener=listener;
	}

	
	/**
	 * While true, beginTransaction returns without starting anything, so point writes join the
	 * transaction iDBStartTransaction opened until iDBEndTransaction commits it.
	 */
	public boolean gTransactionState=false;
	public boolean gUpgradeDatabaseByMergeAll=false;
	/**
	 * Running counts added up across mergeDatabase calls; startMergeSessionDateStamp resets them
	 * to 0.
	 */
	public int mergeTotalUpdatePoints=0;
	public int mergeTotalTracks=0;
	public int mergeTotalNewPoints=0;

	private static final String TAG = "PathAwayDB";

	/**
	 * The reference taken here is not released in the constructor. The file therefore stays open
	 * across later calls until a matching closeSQLDatabase or closeAllSQLDatabases.
	 */
	public PathAwayDB(Context conn)
	{
		if (getSQLDatabase(conn)==false) dbState=-1;
	}
	
    /**
     * Returns 1 when the file's version is below DATABASE_VERSION and -1 when it is above. It
     * returns 0 when they are equal, when the file is new (getSQLDatabase stamps new files 0) or
     * when it cannot be opened. Example: a file at version 7 gives 1.
     */
    public int dbNeedsUpgrade(Context conn)
    {
		if (getSQLDatabase(conn)==false) return 0;
    	int ver=db.getVersion();
    	closeSQLDatabase();
    	if (ver==0) return 0; //no DB yet
    	if (ver < DATABASE_VERSION) return 1;
    	else if (ver > DATABASE_VERSION) return -1;
    	return 0;
    }
    
     public int getCurrentDBVersion()
     {
    	if (db==null) return 0;
    	return db.getVersion();
     }
     
     
    public int initDBTables(Context conn)
    {
		if (getSQLDatabase(conn)==false) return -1;

    	// Read before any change. A new file reports 0, so no ALTER runs, because the CREATE
    	// statements above already contain every column.
    	int oldVer=getCurrentDBVersion();
    	try
    	{
        db.execSQL(CREATE_TABLE_DATABASES); //only executes if table doesn't exist.
        
        db.execSQL("create index if not exists name ON databases (name)");
    	db.execSQL(CREATE_TABLE_POINTS);
    	
    	// The steps are cumulative: each block runs for every existing version up to its bound. A
    	// file at version 6 skips the first block, runs the 6, 7 and 8 blocks and is stamped 9. A
    	// file at version 8 runs only the last block.
    	if (oldVer < DATABASE_VERSION)
    	{
    		if (oldVer > 0 && oldVer <= DATABASE_VERSION_5)
    		{
    			db.execSQL("alter table databases add totalDist float;");
    			db.execSQL("alter table databases add totalTime float;");
    			db.execSQL("alter table databases add eleMin float;");
    			db.execSQL("alter table databases add eleMax float;");
    			db.execSQL("alter table databases add eleGain float;");
    			db.execSQL("alter table databases add eleLoss float;");
    			db.execSQL("alter table databases add eleMaxGain float;");
    			db.execSQL("alter table databases add eleMaxLoss float;");
    			db.execSQL("alter table databases add maxSpeed float;");
    			db.execSQL("alter table databases add area float;");
    			db.execSQL("alter table databases add totalMovingTime float;");
    			db.execSQL("alter table databases add numRecords float;");
    			db.execSQL("alter table databases add totalsFlags integer;");
    			       			
    		}
    		if (oldVer > 0 && oldVer <= DATABASE_VERSION_6)
    		{
    			db.execSQL("alter table databases add totalDistTimerPaused float;");
    			db.execSQL("alter table databases add totalTimeTimerPaused float;");
    		}
			if (oldVer > 0 && oldVer <= DATABASE_VERSION_7)
			{
				db.execSQL("alter table databases add targetPointName text;");
			}
    		if (oldVer > 0 && oldVer <= DATABASE_VERSION_8)
    		{
    			db.execSQL("alter table databases add deleted  bigint default 0;");
    			db.execSQL("alter table databases add status  bigint default 0;");
    			db.execSQL("alter table databases add disabled integer default 0;");
    			
    			// If adding modifiedDate to points fails, the error is logged and the upgrade goes
    			// on with the remaining columns.
    			try
    			{
    			db.execSQL("alter table points add modifiedDate bigint;");
    			}
    			catch (SQLException e)
    			{
    				Globals.Log(TAG, "Upgrading Database error: "+e.getMessage());
    				e.printStackTrace();
    			}
    			
    			db.execSQL("alter table points add newtimeStamp bigint");
    			db.execSQL("alter table points add deleted  bigint default 0;");
    			db.execSQL("alter table points add status  bigint default 0;");
    			
    			// newtimeStamp takes over from timeStamp for sorting and matching, so existing
    			// values are copied into it in the same upgrade step.
    			db.execSQL("UPDATE points SET newtimeStamp=timeStamp;");
    			db.execSQL("drop index if exists points.timeStamp;");
				
    			// Edition 17 stores coordinates shifted by a constant, so existing rows of both
    			// tables are shifted once here, and one icon id is rewritten to Trap.
    			if (Globals.edition==17)
    			{
    				db.execSQL("UPDATE points SET latitude=latitude+3.1415926, longitude=longitude+3.1415926;");
    				db.execSQL("UPDATE databases SET latitudeTL=latitudeTL+3.1415926, longitudeTL=longitudeTL+3.1415926,latitudeBR=latitudeBR+3.1415926, longitudeBR=longitudeBR+3.1415926;");
    				db.execSQL("UPDATE points SET iconID='Trap' where iconID='GRM:18';");
    			}
    		}

    		// Reached only when every step succeeded. An SQLException jumps past it and leaves the
    		// old version in the file.
    		db.setVersion(DATABASE_VERSION);
    	}
    	dbState=1;
    	// The point indexes are created on every call, after the version handling.
    	initPointsIndex();
    	}
    	catch (SQLException e)
    	{
    		e.printStackTrace();
    		Globals.Log(TAG, "Database failed to initialize: "+e.getMessage());
    		dbState=-2;
    	}
    	// Read again even after a failure, so writeDatabaseHeader sees the version actually stored
    	// in the file.
    	databaseVersion=db.getVersion();
    	closeSQLDatabase();
    	return dbState;
    }


    long updatePrevVisitDates(Context conn, long ptID, String visitDates)
    {
    	return updateTextField(conn, "visitedHistory", ptID, visitDates,false);
    }
    
    long updatePrevDataHistory(Context conn, long ptID, String dataHistory)
    {
    	return updateTextField(conn, "formerData", ptID, dataHistory,false);
    }
    
    long updatePrevPointsHistory(Context conn, long ptID, String pointsHistory)
    {
    	return updateTextField(conn, "formerPoints", ptID, pointsHistory,false);
    }
    
    /**
     * With DBID -1 it inserts a new header with that name; otherwise it renames header DBID. The
     * activity is written only when it is given. Returns 0 unless the write threw or the insert
     * failed.
     */
    public int updateDatabase(Context conn, long DBID, String sName, String sActivity)
    {
		if (getSQLDatabase(conn)==false) return -1;
    	if (beginTransaction()==false)
    	{
    		closeSQLDatabase();
    		return -1;
    	}
        int iStatus=-1;
        long id=-1;
        
        Globals.LogD(TAG,"updateDatabase ID: " + DBID +" name="+sName+" activity: "+sActivity);
        
        try
        {
        	ContentValues initialValues = new ContentValues();
        	initialValues.put("name", sName);
        	if (sActivity!=null) initialValues.put("activity", sActivity);
        	
            if (DBID != -1)
	           	id = db.update("databases", initialValues, "id=" + DBID, null);
	        else
	            id = db.insert("databases", null, initialValues);
        }

        catch (Exception e)
        {
            Globals.LogException(TAG, "updateDatabase error: ", e);
            id = -1;
        }
        // The transaction is committed before the reference is released.
        endTransaction();
        if (id != -1)
            iStatus = 0;
        closeSQLDatabase();
        return iStatus;
    }
    
    
	/**
	 * Bit 4 of iAttributes goes into the disabled column and the remaining bits into sortID; for
	 * example 6 stores disabled=1 and sortID=2. status 1 marks the header changed. With dbID -1
	 * nothing is written and -1 is returned.
	 */
	public int updateDBAttributes(Context conn, int dbType, int dbSubType, long dbID, int iAttributes)
	{	
		long id;
		int iStatus;
		
		int newDisabledVal=0;
			
		iStatus = -1;

		if (getSQLDatabase(conn)==false) return -1;
	    if (beginTransaction()==false)
		{
	    	closeSQLDatabase();
	    	return -1;
		}

		if ((iAttributes & 4)!=0) newDisabledVal=1;
		iAttributes &= ~4;
		
		try
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("sortID",Integer.valueOf(iAttributes));
           	initialValues.put("disabled", Integer.valueOf(newDisabledVal));
           	initialValues.put("status", Integer.valueOf(1));

           	if (dbID != -1)
	           	id = db.update("databases", initialValues, "id=" + dbID, null);
	        else
	           	id =-1;

		}
			
	    catch (Exception e)
		{
	        Globals.LogException(TAG, "updateDBAttributes error: ", e);
	        id = -1;
	    }
	    endTransaction();
	    if (id != -1)
	    	iStatus = 0;
	    closeSQLDatabase();
		return iStatus;
	}


	/**
	 * Writes the deleted value of one point (0 makes it live again), a modifiedDate in epoch
	 * seconds and status 1. Returns 0 when a row matched, -1 otherwise.
	 */
	public int setPointDeletedState(Context conn, long ptID, int deleted)
	{
		int iStatus=-1;
		if (getSQLDatabase(conn)==false) return -1;
		if (beginTransaction()==false)
		{
			closeSQLDatabase();
			return -1;
		}

		ContentValues cv = new ContentValues();
		cv.put("deleted", Integer.valueOf(deleted));
		cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));
		cv.put("status", Integer.valueOf(1));

		int num = db.update("points", cv, "id="+ptID, null);
		endTransaction();
		closeSQLDatabase();
		if (num > 0) iStatus = 0;
		return iStatus;
	}


	/**
	 * Fetches the point at zero-based recordIndex: POI lists are ordered by name and other types
	 * by newtimeStamp, descending when sortDirection is 1. recordIndex+1 is passed as the page
	 * with limit 1, so index 4 becomes page 5 and LIMIT "4,1". Returns null when the index is out
	 * of range or on error.
	 */
	public PointInfoType getPointRecordByIndex(Context conn, int dbType, int dbSubType, long dbID, int recordIndex, int sortDirection)
	{
		if (getSQLDatabase(conn)==false) return null;

		try
		{
			String sOrderBy;
			if (dbType==POIListDBType) sOrderBy="name";
			else sOrderBy="newtimeStamp";
			if (sortDirection==1) sOrderBy=sOrderBy.concat(" DESC");
			else sOrderBy=sOrderBy.concat(" ASC");

			Cursor c=getPointsCursor(conn, dbType, dbSubType, dbID, sOrderBy, 0, null, true, recordIndex+1, 1);
			if (c!=null)
			{
				try
				{
					if (c.moveToFirst())
					{
						PointInfoType ptInfo=parsePointInfoType(c);
						c.close();
						closeSQLDatabase();
						return ptInfo;
					}
				}
				catch (Exception e)
				{
					Globals.LogException(TAG, "DB getPointRecordByIndex parsePointInfoType1 failed: ", e);
				}
				c.close();
			}
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "DB getPointRecordByIndex  failed: ", e);
		}
		closeSQLDatabase();
		return null;
	}


	/**
	 * Scans the live points named szPointName in newtimeStamp order and returns the first one
	 * whose header is a UserTrackDBType route. Headers that getDBInfoByID hides are skipped:
	 * deleted ones, and disabled ones while Globals.showDisabled is false.
	 */
	public PointInfoType findRouteRecordByName(Context conn, String szPointName, int dbType, int dbSubType)
	{
		if (getSQLDatabase(conn)==false) return null;

		try
		{
			Cursor c=db.query("points", new String[]{"id", "dbID", "name", "desc", "iconID", "version", "creationDate",
					"latitude", "longitude", "elevation", "newtimeStamp", "timeZoneOffset", "imageID", "NMDist", "iFlags",
					"imagesList", "modifiedDate"}, "(deleted=0) and name="+DatabaseUtils.sqlEscapeString(szPointName),
					null, null, null, "newtimeStamp ASC");
			if (c!=null)
			{
				try
				{
					if (c.getCount()>0 && c.moveToFirst())
					{
						do
						{
							// getDBInfoByID takes no reference of its own. It works here because
							// this method already holds one.
							Cursor dc=getDBInfoByID(c.getInt(1));
							if (dc!=null)
							{
								dc.moveToFirst();
								DBInfoType dbInfo=parseDBInfoType(dc);
								dc.close();
								if (dbInfo.type==UserTrackDBType && dbInfo.subtype==SUBDBTYPE_ROUTE)
								{
									PointInfoType ptInfo=parsePointInfoType(c);
									c.close();
									closeSQLDatabase();
									return ptInfo;
								}
							}
						} while (c.moveToNext());
					}
				}
				catch (Exception e)
				{
					Globals.LogException(TAG, "DB parsePointInfoType1 failed: ", e);
				}
				c.close();
			}
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "DB parsePointInfoType1 failed: ", e);
		}
		closeSQLDatabase();
		return null;
	}


	/**
	 * With dbID -1 it inserts a header; otherwise it updates header dbID. It writes the
	 * description (empty when null), the bounds, sortID and a modifiedDate in epoch seconds.
	 * bSetStatus marks the header changed; the recalculation paths pass false, so refreshing stats
	 * does not mark it. Returns 0 or -1.
	 */
	public int writeDatabaseHeader(Context conn, long dbID, String sDesc, String sName, String sActivity,
			double latitudeTL, double longitudeTL, double latitudeBR, double longitudeBR, int iAttributes,
			int numRecords, double totalDist, double totalTime, double maxSpeed, int totalsFlags,
			double totalDistTimerPaused, double totalTimeTimerPaused, double eleMin, double eleMax,
			String targetPointName, boolean bSetStatus, boolean bRecalc, boolean bCleanOnly)
	{
		int iStatus=-1;
		if (getSQLDatabase(conn)==false) return -1;

		ContentValues cv = new ContentValues();
		if (sDesc!=null) cv.put("desc", sDesc);
		else cv.put("desc", "");
		if (targetPointName!=null) cv.put("targetPointName", targetPointName);
		if (sActivity!=null) cv.put("activity", sActivity);
		cv.put("modifiedDate", Long.toString(System.currentTimeMillis() / 1000));
		cv.put("latitudeTL", Double.valueOf(latitudeTL));
		cv.put("longitudeTL", Double.valueOf(longitudeTL));
		cv.put("latitudeBR", Double.valueOf(latitudeBR));
		cv.put("longitudeBR", Double.valueOf(longitudeBR));
		cv.put("sortID", Integer.valueOf(iAttributes));
		if (bSetStatus) cv.put("status", Integer.valueOf(1));

		// totalsFlags selects what is written. Bit 2 allows numRecords (unless numRecords is -1),
		// and bit 4 allows the distance, time, speed and elevation totals. The flags themselves
		// are always stored.
		if (databaseVersion>DATABASE_VERSION_5)
		{
			if (numRecords!=-1 && (totalsFlags & 2)!=0) cv.put("numRecords", Integer.valueOf(numRecords));
			if ((totalsFlags & 4)!=0)
			{
				cv.put("totalDist", Double.valueOf(totalDist));
				cv.put("totalTime", Double.valueOf(totalTime));
				cv.put("maxSpeed", Double.valueOf(maxSpeed));
				cv.put("totalDistTimerPaused", Double.valueOf(totalDistTimerPaused));
				cv.put("totalTimeTimerPaused", Double.valueOf(totalTimeTimerPaused));
				cv.put("eleMin", Double.valueOf(eleMin));
				cv.put("eleMax", Double.valueOf(eleMax));
			}
			cv.put("totalsFlags", Integer.valueOf(totalsFlags));
		}

		long id;
		// If the transaction cannot be started, nothing is written and -1 is returned.
		if (beginTransaction()==false)
		{
			id=-1;
		}
		else
		{
			if (dbID != -1)
				id = db.update("databases", cv, "id=" + dbID, null);
			else
				id = db.insert("databases", null, cv);
			endTransaction();
		}
		if (id != -1) iStatus=0;
		closeSQLDatabase();
		return iStatus;
	}


	/**
	 * Marks the live points of dbID deleted with the given value, status 1 and a new modifiedDate.
	 * Returns 0 when any point changed and -1 when none did, so an empty database also gives -1.
	 */
	public int deleteAllPointsInDatabase(Context conn, int dbType, int dbSubType, long dbID, long deleted, boolean bPermanent)
	{
		int iStatus=-1;
		if (getSQLDatabase(conn)==false) return -1;

		ContentValues cv = new ContentValues();
		cv.put("deleted", Long.valueOf(deleted));
		cv.put("status", Integer.valueOf(1));
		cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

		int num = db.update("points", cv, "dbID="+dbID + " and (deleted=0)", null);
		closeSQLDatabase();
		if (num > 0) iStatus = 0;
		return iStatus;
	}


	/**
	 * Stores the disabled value of a header together with status 1 and a text modifiedDate.
	 * Returns 0 when the header exists.
	 */
	public int setDatabaseDisabledState(Context conn, long dbID, long disabled)
    {
    	int iStatus=-1;
		if (getSQLDatabase(conn)==false) return -1;

        String where="id="+dbID;
        
		ContentValues cv = new ContentValues();
        cv.put("disabled", Long.valueOf(disabled));
        cv.put("status", Integer.valueOf(1));
        cv.put("modifiedDate", Long.toString(System.currentTimeMillis() / 1000));

		int num = db.update("databases", cv, where, null);
		
		if(num > 0) iStatus = 0;
		closeSQLDatabase();
        return iStatus;
    }
    

    /**
     * Soft-deletes header recordID and, only if that header was live, its live points. The header
     * keeps its status, while the points get status 1. Returns 0 when the header changed.
     */
    public int deleteDatabase(Context conn, int dbType, int dbSubType, long recordID,long deleted, boolean isPermanent)
    {
		int iStatus = -1;
		if (getSQLDatabase(conn)==false) return -1;

        String where="id="+recordID + " and (deleted=0)";
        
        // In debug builds the header row is queried and discarded before the update.
        if (Globals.DEBUG)
        {
        	String dnames[] = {"id", "deleted", "modifiedDate"};
        	Cursor c = db.query("databases", dnames, "id="+recordID, null, null, null, null);
        	c.getCount();
        	c.moveToFirst();
        	c.close();
        }
        
    	ContentValues cv = new ContentValues();
        cv.put("deleted", Long.valueOf(deleted));
        cv.put("modifiedDate", Long.toString(System.currentTimeMillis() / 1000));
    	
    	int num= db.update("databases", cv, where, null);

    	if (num>0)
    	{ //set all points in database to deleted
    		cv = new ContentValues();
            cv.put("deleted", Long.valueOf(deleted));
            cv.put("status", Integer.valueOf(1));
            cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));
    		db.update("points", cv, "dbID="+recordID + " and (deleted=0)", null);    	
    	}
    	if (num>0) iStatus=0;
        closeSQLDatabase();

        return iStatus;
    }


    /**
     * Removes only the soft-deleted points of dbID; live points stay. Returns 0 when at least one
     * row went.
     */
    public int purgeAllPointsInDatabase(Context conn, long dbID)
    {
        int iStatus = -1;

		if (getSQLDatabase(conn)==false) return -1;

   		int num = db.delete("points", "(dbID="+dbID + ") and (deleted!=0)", null);
   		
        if(num > 0) iStatus = 0;
    
        closeSQLDatabase();
        return iStatus;
    }

    /**
     * Removes header dbID only if it is already soft-deleted, and then its soft-deleted points.
     * Live points of that database stay in the table.
     */
    public int purgeDatabase(Context conn, long dbID)
    {
        int iStatus = -1;

		if (getSQLDatabase(conn)==false) return -1;
		
   		int num = db.delete("databases", "(id="+dbID + ") and (deleted!=0)", null);
   		if(num > 0) db.delete("points", "(dbID="+dbID + ") and (deleted!=0)", null);    	
   		
        if(num > 0) iStatus = 0;
    
        closeSQLDatabase();
        return iStatus;
    }
    
    /**
     * Removes every soft-deleted point in the file, whatever database it belongs to.
     */
    public int purgeAllDeletedPointsInDatabase(Context conn)
    {
        int iStatus = -1;

		if (getSQLDatabase(conn)==false) return -1;

   		int num = db.delete("points", "(deleted!=0)", null);
   		
        if(num > 0) iStatus = 0;
    
        closeSQLDatabase();
        return iStatus;
    }

    /**
     * Points are purged only when at least one header went. The purge then covers every
     * soft-deleted point in the file, not only those of the removed headers.
     */
    public int purgeAllDeletedDatabases(Context conn)
    {
        int iStatus = -1;
        
		if (getSQLDatabase(conn)==false) return -1;

   		int num = db.delete("databases", "(deleted!=0)", null);

   		if (num>0) db.delete("points", "(deleted!=0)", null);
   		
        if(num > 0) iStatus = 0;
    
        closeSQLDatabase();
        return iStatus;
    }


    /**
     * If a live header with the same name, type and subtype exists, its id is returned and the
     * header is left unchanged. Otherwise a header is inserted, with creationDate and modifiedDate
     * both set from creationDate. A failed insert returns 0 and a failed open returns -1.
     */
    public long addDatabase(Context conn, String sName, int dbType, int dbSubType, int version, String sActivity,
    		long creationDate, int timeZoneOffset, int sortID, String targetPointName, String sReserved)
    {
		if (getSQLDatabase(conn)==false) return -1;

		ContentValues cv = new ContentValues();
		cv.put("name", sName);
		cv.put("type", Integer.valueOf(dbType));
		cv.put("subType", Integer.valueOf(dbSubType));
		cv.put("version", Integer.valueOf(version));
		cv.put("activity", sActivity);
		cv.put("targetPointName", targetPointName);
		cv.put("creationDate", Long.toString(creationDate));
		cv.put("modifiedDate", Long.toString(creationDate));
		cv.put("timeZoneOffset", Integer.valueOf(timeZoneOffset));
		cv.put("sortID", Integer.valueOf(sortID));

		// reuse an existing database of the same name and type
		long id=-1;
		try
		{
			// sqlEscapeString quotes the name, so apostrophes in it stay part of the value.
			String where="name="+DatabaseUtils.sqlEscapeString(sName) + " AND type="+dbType + " AND subtype ="+dbSubType + " and (deleted=0)";
			Cursor c = db.query("databases", new String[]{"id"}, where, null, null, null, null);
			if (c!=null)
			{
				if (c.moveToFirst()) id=c.getLong(0);
				try
				{
					c.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			id=-1;
		}

		if (id==-1)
		{
			id = db.insert("databases", null, cv);
			if (id==-1) id=0;
		}
		closeSQLDatabase();
		return id;
    }


    /**
     * Returns the ids of the live headers of that type and subtype, or null when there are none.
     */
    public long[] getDatabaseIDs(Context conn, int dbType, int dbSubType)
    {
		if (getSQLDatabase(conn)==false) return null;

		Cursor c = db.query("databases", new String[]{"id"}, "type="+dbType+" AND subtype ="+dbSubType+" and (deleted=0)", null, null, null, null);
		if (c==null) return null;

		int iNumRecords;
		try
		{
			iNumRecords=c.getCount();
		}
		catch (Exception e)
		{
			Globals.Log(TAG, "getDatabaseIDs error: "+e.getMessage());
			e.printStackTrace();
			iNumRecords=0;
		}
		if (iNumRecords<=0)
		{
			c.close();
			closeSQLDatabase();
			return null;
		}
		c.moveToFirst();
		long[] idList=new long[iNumRecords];
		for (int i=0; i<iNumRecords; i++)
		{
			idList[i]=c.getLong(0);
			c.moveToNext();
		}
		c.close();
		closeSQLDatabase();
		return idList;
    }
    
    /**
     * modifiedDate is a text column; getLong lets SQLite convert the stored digits to a number.
     * Returns 0 when the row is missing or on error.
     */
    public long getDBModifiedDate(Context conn, long id)
    {
		if (getSQLDatabase(conn)==false) return 0;
		long modDate=0;

		try
		{
		String where = "id="+id;
		Cursor c = db.query("databases", new String[]{"modifiedDate"},where, null, null, null, null, "1");
		if (c!=null)
		{
			if (c.moveToFirst()) 
			{
				modDate=c.getLong(0);
			}
			c.close();
		}
		}
        catch (Exception e)
        {
            Globals.LogException(TAG, "getDBModifiedDate error: ", e);

		}
        closeSQLDatabase();
		return modDate;
    }

    /**
     * True when a live header with that name, type and subtype exists. LIMIT 1 stops the query at
     * the first match.
     */
    public boolean  dbNameExists(Context conn, String sName, int type, int subType)
    {
    	boolean dbFound=false;
    	
		if (getSQLDatabase(conn)==false) return false;

		try
		{
			String where="name="+DatabaseUtils.sqlEscapeString(sName) + " AND type="+type+ " AND subtype="+subType;
	        where += " AND deleted=0";
			Cursor c = db.query("databases", new String[]{"id"}, where, null, null, null, null, "1");
			if (c != null)
			{
				dbFound = c.moveToFirst();
		       	c.close();
			}
		}
        catch (Exception e)
        {
            Globals.LogException(TAG, "dbNameExists error: ", e);

		}
        
        closeSQLDatabase();
    	return dbFound;
    }

    
    /**
     * Finds one live header by name when szDBName is given and dbID is 0, otherwise by id, and
     * also by type and subtype when dbType is not 0. Returns null when nothing matches. The
     * returned info has no point cursor, and numRecords is -1 unless a recalculation filled it.
     */
    public DBInfoType getDBInfo(Context conn, int dbType, int dbSubType, String szDBName, long dbID, boolean bRecalcMissing)
    {
    	Cursor c;

		if (getSQLDatabase(conn)==false) return null;
		String where="";
		
		if (szDBName!=null  && dbID==0)
		{
			where = "name="+DatabaseUtils.sqlEscapeString(szDBName);
		}
		else
		{
			where="id="+dbID;
		}
        where+=" AND deleted=0";
        
        if (dbType!=0)
        {
        	where+=" and (type="+dbType+" and subtype="+dbSubType+")";
        }
        
		c=db.query("databases", getDatabaseFieldList(), where, null, null, null, null);
 
		if (c==null)
		{
			closeSQLDatabase();
			return null;
		}
		
		DBInfoType dbInfo=null;
        int iNumRecords=0;
        
    	try
    	{
        	iNumRecords=c.getCount();
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		iNumRecords=0;
    	}
    	
        if (iNumRecords>=1)
        {
        	c.moveToFirst();
        	dbInfo = parseDBInfoType(c);
    		dbInfo.ptCursor=null;
    		dbInfo.numRecords=-1;
			dbInfo.onRecordNumber=-1;
			dbInfo.inTransaction=false;
        	
        	// missing bounds are always recalculated, valid ones only on request
        	boolean bDoCalcDB=bRecalcMissing;
    		// Bounds count as missing when latitudeTL exceeds 90, longitudeTL exceeds 180, or all
    		// four are 0. calcDBStats then rebuilds bounds and totals, and writeDatabaseHeader
    		// stores them without setting status. A database without points keeps zero bounds and
    		// is checked again on every call.
    		if (dbInfo.latitudeTL>90 || dbInfo.longitudeTL>180 ||
              (dbInfo.latitudeTL==0 && dbInfo.longitudeTL==0 && dbInfo.latitudeBR==0 && dbInfo.longitudeBR==0)) bDoCalcDB=true;
        	
    		if (bDoCalcDB)
    		{
    			DBInfoType dbTemp;
    			// Tracks are walked in time order so legs follow the recorded path. Other types
    			// are walked by longitude; for them calcDBStats computes only count, bounds and
    			// elevation, which do not depend on order.
    			String sSort="longitude ASC";
    			if (dbInfo.type==UserTrackDBType)
    				sSort="newtimeStamp ASC";
    			dbTemp=calcDBStats(conn, dbInfo.type, dbInfo.id, sSort);
    			if (dbTemp !=null)
    			{
    				dbInfo.latitudeTL=dbTemp.latitudeTL;
    				dbInfo.longitudeTL=dbTemp.longitudeTL;
    				dbInfo.latitudeBR=dbTemp.latitudeBR;
    				dbInfo.longitudeBR=dbTemp.longitudeBR;
    				dbInfo.numRecords=dbTemp.numRecords;
    				dbInfo.DBattributes=dbTemp.DBattributes;

    				
					dbInfo.totalsFlags=dbTemp.totalsFlags;
					dbInfo.totalDist=dbTemp.totalDist;
					dbInfo.totalTime=dbTemp.totalTime;
					dbInfo.totalTimeTimerPaused=dbTemp.totalTimeTimerPaused;
					dbInfo.maxSpeed=dbTemp.maxSpeed;
					dbInfo.totalDistTimerPaused=dbTemp.totalDistTimerPaused;

					
    				writeDatabaseHeader(conn,dbInfo.id, dbInfo.desc, null, dbInfo.activity, dbInfo.latitudeTL, dbInfo.longitudeTL, dbInfo.latitudeBR, dbInfo.longitudeBR,
    						dbInfo.DBattributes, dbInfo.numRecords, dbTemp.totalDist, dbTemp.totalTime, dbTemp.maxSpeed, dbInfo.totalsFlags, dbInfo.totalDistTimerPaused, dbInfo.totalTimeTimerPaused, dbTemp.eleMin, dbTemp.eleMax, dbInfo.targetPointName,false,true,false);
    			}
		
    		}
        }
        c.close();
		closeSQLDatabase();
        return dbInfo;
    }
    
        	    
    /**
     * Gets the header through getDBInfo and attaches a fresh point cursor. sortOrder 1 sorts by
     * longitude, 2 by newtimeStamp, 3 by name, 4 by time descending, 12 by longitude within
     * [longStart, longEnd], and 0 leaves the rows unsorted. The reference taken here stays held
     * until closeDB.
     */
    public DBInfoType openSortedByName(Context conn, String szDBName, long dbID, int dbType, int sortOrder, boolean bRecalcMissing, String qualifierString, boolean exactMatch, double latStart, double latEnd, double longStart, double longEnd)
    {
    	DBInfoType dbInfo;
    	
    	dbInfo =getDBInfo(conn, 0, 0, szDBName, dbID, bRecalcMissing);
    	if (dbInfo==null) return null;
    	long DBID;
    	DBID=dbInfo.id;
    	
    	if (getSQLDatabase(conn)==false) return null;
   	
    	dbInfo.ptCursor=null;
    	String sOrderBy="";

    	// For case 12 the longitude range replaces any qualifierString the caller passed, and
    	// getPointsCursor inserts it unquoted because sortOrder is 12.
    	switch (sortOrder)
		{
			case 0:
				break;
			case 12:
				sOrderBy="longitude ASC";
				qualifierString="longitude >= " + longStart +" AND longitude <= "+longEnd;
				break;
			case 1:
				sOrderBy="longitude ASC";
				break;
			case 2:
			{
				sOrderBy="newtimeStamp ASC";
				break;
			}
			case 3:
				sOrderBy = "name ASC";
				break;

			case 4:
				sOrderBy = "time DESC";
				break;

		}
		
    	closePtCursor(conn,dbInfo);
    	dbInfo.ptCursor=getPointsCursor(conn, dbInfo.type, dbInfo.type, DBID, sOrderBy, sortOrder, qualifierString,exactMatch,1,0);
    	if (dbInfo.ptCursor!=null)
    	{
    		// numRecords is set to the cursor's row count; -1 means no cursor could be built.
    		dbInfo.numRecords=0;
    		try
    		{
    			dbInfo.numRecords=dbInfo.ptCursor.getCount();
    		}
    		catch (Exception e)
    		{
    	    	e.printStackTrace();
    		}
    	}
    	else
    	{
    		dbInfo.numRecords=-1;
    	}

		// Position 0 matches the cursor, which getPointsCursor already moved to its first row.
		// onRecordID stays -1 until a seek reads the row.
		dbInfo.onRecordNumber=0;
    	dbInfo.onRecordID=-1;
    	dbInfo.orderBy=sOrderBy;
    	
    	return dbInfo;
    }

    public DBInfoType openSortedByName(Context conn, String szDBName, long dbID, int dbType, int sortOrder, double latStart, double latEnd, double longStart, double longEnd, boolean bRecalcMissing)
    {
    	return openSortedByName(conn, szDBName, dbID, dbType, sortOrder, bRecalcMissing, null,false,latStart,latEnd,longStart,longEnd);
    }

    
    
    /**
     * Opens the database sorted by name with the point name as filter, matched exactly or as a
     * substring of name or description. The returned info's numRecords tells how many points
     * matched.
     */
    public DBInfoType findPointByName(Context conn, String szDBName, long dbID, String szPointName, boolean bExactMatch)
    {
    	return openSortedByName(conn, szDBName, dbID, 0, 3, false,szPointName,bExactMatch,0,0,0,0);
    }


    /**
     * Recalculates and rewrites every header whose bounds fail the same test as in getDBInfo. The
     * query has no deleted filter, so soft-deleted headers are included. Headers are parsed into
     * an array and the cursor closed before calcDBStats and writeDatabaseHeader run. Returns -1
     * when the table is empty.
     */
    public int upgradeDBTables(Context conn)
    {
		if (getSQLDatabase(conn)==false) return -1;

		Cursor c=db.query("databases", getDatabaseFieldList(), null, null, null, null, null);
		if (c==null)
		{
			Globals.LogD(TAG, "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return -1;
		}
		int iNumRecords=0;
		try
		{
			iNumRecords=c.getCount();
		} catch (Exception e)
		{
			e.printStackTrace();
			iNumRecords=0;
		}
		if (iNumRecords<=0)
		{
			c.close();
			closeSQLDatabase();
			return -1;
		}

		c.moveToFirst();

		DBInfoType dbList[] =new DBInfoType[iNumRecords];

		for(int i=0; i<iNumRecords; i++)
		{
			dbList[i]=parseDBInfoType(c);
			c.moveToNext();
		}
		c.close();

		for(int i=0; i<iNumRecords; i++)
		{
			DBInfoType dbInfo=dbList[i];
			if (dbInfo.latitudeTL>90 || dbInfo.longitudeTL>180 ||
				(dbInfo.latitudeTL==0 && dbInfo.longitudeTL==0 && dbInfo.latitudeBR==0 && dbInfo.longitudeBR==0))
			{
				String sSort="longitude ASC";
				if (dbInfo.type==UserTrackDBType)
					sSort="newtimeStamp ASC";
				DBInfoType dbTemp=calcDBStats(conn, dbInfo.type, dbInfo.id, sSort);
				if (dbTemp!=null)
				{
					dbInfo.totalsFlags=dbTemp.totalsFlags;
					writeDatabaseHeader(conn, dbInfo.id, dbInfo.desc, null, dbInfo.activity, dbTemp.latitudeTL, dbTemp.longitudeTL, dbTemp.latitudeBR, dbTemp.longitudeBR,
							dbInfo.DBattributes, dbTemp.numRecords, dbTemp.totalDist, dbTemp.totalTime, dbTemp.maxSpeed, dbInfo.totalsFlags, dbTemp.totalDistTimerPaused, dbTemp.totalTimeTimerPaused, dbTemp.eleMin, dbTemp.eleMax, dbInfo.targetPointName,false,true,false);
				}
			}
		}
		closeSQLDatabase();
		return 0;
    }
	
    private String[] getDatabaseFieldList()
    {
    	// select * lets parseDBInfoType and getDatabases read the columns by position.
    	return new String[] {"*"};
    }

    /**
     * Reads a select * row by column position in CREATE_TABLE_DATABASES order; DBattributes comes
     * from sortID. The -1 first set in numRecords is overwritten by the stored column. The cursor
     * must be on a row.
     */
    private DBInfoType parseDBInfoType(Cursor c)
    {
	    DBInfoType dbInfo = new DBInfoType();
	    dbInfo.numRecords=-1;
	    dbInfo.onRecordNumber=-1;
	    
	    dbInfo.id = c.getLong(0);
        dbInfo.name = c.getString(1);
        dbInfo.desc = c.getString(2);
        dbInfo.activity = c.getString(3);
        dbInfo.version = c.getInt(4);
        dbInfo.creationDate = c.getString(5);
        dbInfo.modifiedDate = c.getString(6);
        dbInfo.latitudeTL = c.getDouble(7);
        dbInfo.longitudeTL = c.getDouble(8);
        dbInfo.latitudeBR = c.getDouble(9);
        dbInfo.longitudeBR= c.getDouble(10);
        dbInfo.timeZoneOffset= c.getDouble(11);
        dbInfo.modTimeZoneOffset= c.getDouble(12);
        dbInfo.type= c.getInt(13);
        dbInfo.subtype=  c.getInt(14);
        dbInfo.DBattributes= c.getInt(15);
        dbInfo.pointListID = c.getLong(16);
        
    	dbInfo.totalDist= c.getDouble(17);
    	dbInfo.totalTime= c.getDouble(18); 
    	dbInfo.eleMin=c.getDouble(19);
    	dbInfo.eleMax=c.getDouble(20);
    	dbInfo.eleGain=c.getDouble(21);
    	dbInfo.eleLoss=c.getDouble(22);
    	dbInfo.eleMaxGain=c.getDouble(23);
    	dbInfo.eleMaxLoss=c.getDouble(24);
    	dbInfo.maxSpeed=c.getDouble(25);
    	dbInfo.area=c.getDouble(26);
    	dbInfo.totalMovingTime=c.getDouble(27);
    	dbInfo.numRecords=c.getInt(28);
    	dbInfo.totalsFlags=c.getInt(29);
    	dbInfo.totalDistTimerPaused=c.getDouble(30);
    	dbInfo.totalTimeTimerPaused=c.getDouble( 31);
    	dbInfo.targetPointName=c.getString(32);

        return dbInfo;
    }

	/**
	 * Returns the parsed live headers, or null when none match. They are filtered by type and
	 * subtype when dbType is not 0, and by the DB_ flags of iSortOrder unless it is 0xFFFF.
	 */
	public DBInfoType[] getDatabasesDBInfo(Context conn, String databaseFileName, String name, int dbType, int subType, String szArea, String szActivity, int iSortOrder)
	{
		Cursor c = null;
		String where;
		
		if (getSQLDatabase(conn)==false) return null;
	
		if (dbType != 0)
		{
			where= "type="+dbType+" AND subtype="+subType+ " and (deleted=0)";
		}
		else
		{
			where = "(deleted=0)";
		}
	    if (iSortOrder!=0xFFFF)
	    {
	        // String.valueOf turns a null activity into the text null, which is then quoted like
	        // any other name. The two branches below test bits 2 and 1 of sortID, the attribute
	        // word updateDBAttributes stores.
	        if ((iSortOrder & DB_SHOWFORACTIVITYONLY)!=0)
	        {
	           //use combination activity
	    	   where += " AND (activity="+DatabaseUtils.sqlEscapeString(String.valueOf(szActivity))+")";	
	 	    }
	        else if ((iSortOrder & DB_SHOWFORSELECTED)!=0)
	            where += " AND ((sortID & 2)=2)";    //use db set to Enabled
	        else if ((iSortOrder & DB_ONLYNOTHIDDEN)!=0)
	            where += " AND ((sortID & 1)!=1)"; //use only enabled databases
	        else //This should always be set
	        if ((iSortOrder & DB_SHOWALL)==0) return null;
	    }

 		
		c=db.query("databases", getDatabaseFieldList(), where, null, null, null ,null);

		
		if (c==null)
		{
			Globals.LogD(TAG, "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return null;
		}
        int iNumRecords=0;
    	try
    	{
        	iNumRecords=c.getCount();
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		iNumRecords=0;
    	}
        if (iNumRecords<=0)
        {
        	c.close();
			closeSQLDatabase();
        	return null;
        }
        
        c.moveToFirst();
        
        DBInfoType dbList[] =new DBInfoType[iNumRecords];
        
        for(int i=0; i<iNumRecords; i++)
        {
    		dbList[i]=parseDBInfoType(c);
    		c.moveToNext();
        }
        c.close();
		closeSQLDatabase();
        
		return dbList;
	}
    
	
	/**
	 * Builds one map per live header, keyed by column name, with the id as a string and numbers
	 * boxed. Columns are read by position as in parseDBInfoType. Returns null when there are no
	 * headers.
	 */
	public Vector<HashMap<String, Object>> getDatabases(Context conn)
	{
		Cursor c = null;

		if (getSQLDatabase(conn)==false) return null;

		c=db.query("databases", getDatabaseFieldList(), "(deleted=0)", null, null, null ,null);

		
		if (c==null)
		{
			return null;
		}
        int iNumRecords=0;
    	try
    	{
        	iNumRecords=c.getCount();
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		iNumRecords=0;
    	}
        if (iNumRecords<=0)
        {
        	c.close();
			closeSQLDatabase();
        	return null;
        }

        c.moveToFirst();
        
        Vector<HashMap<String, Object>> dbList = new Vector<HashMap<String, Object>>();
       
        for(int i=0; i<iNumRecords; i++)
        {
        	HashMap<String, Object> dbHashmap = new HashMap<String, Object>();

        	dbHashmap.put("id",c.getString(0));
        	dbHashmap.put("name",c.getString(1));
        	dbHashmap.put("type",Integer.valueOf(c.getInt(13)));
        	dbHashmap.put("subtype",Integer.valueOf(c.getInt(14)));
        	dbHashmap.put("pointListID",Long.valueOf(c.getLong(16)));
        	dbHashmap.put("desc",c.getString(2));
        	dbHashmap.put("activity",c.getString(3));
        	dbHashmap.put("version",Integer.valueOf(c.getInt(4)));
        	dbHashmap.put("creationDate",c.getString(5));
        	dbHashmap.put("modifiedDate",c.getString(6));
        	dbHashmap.put("latitudeTL",Double.valueOf(c.getDouble(7)));
        	dbHashmap.put("longitudeTL",Double.valueOf(c.getDouble(8)));
        	dbHashmap.put("latitudeBR",Double.valueOf(c.getDouble(9)));
        	dbHashmap.put("longitudeBR",Double.valueOf(c.getDouble(10)));
        	dbHashmap.put("timeZoneOffset",Double.valueOf(c.getDouble(11)));
        	dbHashmap.put("modTimeZoneOffset",Double.valueOf(c.getDouble(12)));
        	dbHashmap.put("sortID",Integer.valueOf(c.getInt(15)));
        	dbHashmap.put("totalsFlags",Integer.valueOf(c.getInt(29)));
        	dbHashmap.put("numRecords",Integer.valueOf(c.getInt(28)));
        	dbHashmap.put("totalDist",Double.valueOf(c.getDouble(17)));
        	dbHashmap.put("totalTime",Double.valueOf(c.getDouble(18)));
        	dbHashmap.put("eleMin",Double.valueOf(c.getDouble(19)));
        	dbHashmap.put("eleMax",Double.valueOf(c.getDouble(20)));
        	dbHashmap.put("eleGain",Double.valueOf(c.getDouble(21)));
        	dbHashmap.put("eleLoss",Double.valueOf(c.getDouble(22)));
        	dbHashmap.put("eleMaxGain",Double.valueOf(c.getDouble(23)));
        	dbHashmap.put("eleMaxLoss",Double.valueOf(c.getDouble(24)));
        	dbHashmap.put("maxSpeed",Double.valueOf(c.getDouble(25)));
        	dbHashmap.put("area",Double.valueOf(c.getDouble(26)));
        	dbHashmap.put("totalMovingTime",Double.valueOf(c.getDouble(27)));
        	dbHashmap.put("targetPointName",c.getString(32));

        	dbList.add(dbHashmap);
        	c.moveToNext();
        }
        c.close();
		closeSQLDatabase();
        
		return dbList;
	}
	
	
	/**
	 * Drops every reference whatever the count, so any open transaction is committed and db is
	 * closed; setDBLockedState(2) uses this.
	 */
	void closeAllSQLDatabases()
	{
		while (sqlDBCount>0) closeSQLDatabase();
	}


    /**
     * Copies the live file to backupFolder+dbName+".tmp" and then rotates. An existing backup is
     * renamed to dbName+".bak1", replacing an older one, and the copy takes the backup name. With
     * PathAwayAndroid.db and postfix .bak the result is PathAwayAndroid.db.bak, and the previous
     * one becomes PathAwayAndroid.db.bak1. Returns 0, -1 when the copy fails, -2 when the last
     * rename fails.
     */
    int backupDatabaseInline(final String backupFolder, final String dbName, final String sPostfix)
    {
    	try
    	{
		String filenameNoPath;
		String filenameNoPathBackup;
		String origDBName;

		if (sPostfix==null)
			filenameNoPath = dbName;
		else
			filenameNoPath = dbName + sPostfix;

		
	    origDBName=getDatabaseFullName();
	    String backupDBName=backupFolder + filenameNoPath;
		File backupDB = new File(backupDBName);
		filenameNoPathBackup=backupFolder + dbName + ".tmp";
		
		File fp = new File(filenameNoPathBackup);
        File dbpath = new File(backupDBName);

        File dir = dbpath.getParentFile();
        // Creates the backup folder if it is missing. If that fails, the exception reaches the
        // outer catch, which unlocks and returns -1.
        if (dir.exists() || dir.mkdirs()) {}
        else throw new IllegalStateException("DB backupDatabase Couldn't create backup folder: " + dir);
          
		if (fp.exists()) 
		{
			try
			{
			Globals.Log(TAG, "DB BackupDatabase Deleting: "+filenameNoPathBackup);
			fp.delete();
			}
			 catch (Exception e)
			 {
				 Globals.Log(TAG, "DB BackupDatabase Failed to delete "+filenameNoPathBackup+": "+e.getMessage());
				 e.printStackTrace();
			 }
		}
		Globals.Log(TAG, "DB BackupDatabase copying "+origDBName+" to "+filenameNoPathBackup);

		int iStatus=copyDatabase(origDBName,filenameNoPathBackup);
		// The lock is released as soon as the copy ends, before the renames, which touch only
		// backup files.
		setDBLockedState(0);

		if (iStatus==0)
		{
			Globals.Log(TAG, "DB BackupDatabase Finished copying "+origDBName+" to "+filenameNoPathBackup);
			if (backupDB.exists())
			{
	            String oldBackupDBName=backupFolder + dbName + ".bak1";
				File oldBackupDB=new File(oldBackupDBName);

				 try
				 {
					 if (oldBackupDB.exists())
					 {
						 Globals.Log(TAG, "DB BackupDatabase deleting old backup "+oldBackupDBName);
						 oldBackupDB.delete();
					 }
				 }
				 catch (Exception e)
				 {
					 Globals.Log(TAG, "DB BackupDatabase Failed to delete "+oldBackupDBName+": "+e.getMessage());
					 e.printStackTrace();
				 }
				Globals.Log(TAG, "DB BackupDatabase rename "+backupDBName+" to "+oldBackupDBName);
				dbpath.renameTo(oldBackupDB);
			}
			try
			{
			Globals.Log(TAG, "DB BackupDatabase rename "+filenameNoPathBackup+" to "+backupDBName);
			if (!fp.renameTo(dbpath)) throw new IOException("Rename failed");
			}
			 catch (Exception e)
			 {
				 Globals.Log(TAG, "DB BackupDatabase Failed to rename "+filenameNoPathBackup+" to "+backupDBName+" "+e.getMessage());
				 e.printStackTrace();
				 iStatus=-2;
			 }
		}
		else
		{
			Globals.Log(TAG, "DB BackupDatabase ERROR copying "+origDBName+" to "+filenameNoPathBackup);
		}
		return iStatus;
       }
       catch (Exception e)
       {
    	   Globals.Log(TAG, "DB BackupDatabase Failed: "+e.getMessage());
    	   setDBLockedState(0);
    	   e.printStackTrace();
       }
       return -1;
    }
    
    /**
     * Sets lock state 1 so getSQLDatabase refuses new opens, then copies on a worker thread and
     * passes the result to the listener. The returned 0 means only that the thread was started.
     */
    int backupDatabase(final String bkDirectory, final String databaseFullName, final String sPostfix)
    {
    	setDBLockedState(1);

    	Thread bgWorker = new Thread()
    	  {
    	    public void run()
    	    {
    	    	int iStatus=backupDatabaseInline(bkDirectory, databaseFullName,sPostfix);
                if (callbackListener!=null)
                {
					callbackListener.databaseBackupCompleted(iStatus);
                }
    	    }
    	  };
    	  
    	  bgWorker.start();

          return 0;
    	
    }	


    public int backupDatabase(String bkDirectory)
    {
        // The backup is written as PathAwayAndroid.db.bak in bkDirectory.
        return backupDatabase(bkDirectory, getDatabaseName(), ".bak");
    }

    int backupDatabase()
    {
        return backupDatabase(Globals.getMassDir(), getDatabaseName(), ".bak");
    }
    
    /**
     * State 2 also drops every reference, so the file is not open while a restore replaces it.
     */
    public void setDBLockedState(int newState)
    {
    	dbLocked=newState;
    	if (dbLocked==2) closeAllSQLDatabases();
    }
    
    /**
     * Copies fromDBFolder+fromDBFileNameNoPath to a temporary file in the data folder. The live
     * file is then renamed to dbName+".bak", deleting an older one, and the copy moves into its
     * place. The lock drops to 0 right after the copy. Returns 0, -1 when the copy fails, -2 when
     * the last rename fails.
     */
    int restoreDatabaseInline(final String fromDBFolder, final String fromDBFileNameNoPath)
    {
    	setDBLockedState(2);
        String origDBName=getDatabaseFullName();
        String dbName=getDatabaseName();

		File origDB = new File(origDBName);
		String massDir=Globals.getMassDir();
		String backupDBName=massDir + dbName + ".tmp";
		File backupDB = new File(backupDBName);

        String mergeDB=fromDBFolder + fromDBFileNameNoPath;
        File fMerge=new File(mergeDB);


		 try
		 {
			 if (backupDB.exists())
			 {
				 Globals.Log(TAG, "DB RestoreDatabase Deleting: "+backupDBName);
				 backupDB.delete();
			 }
		 }
		 catch (Exception e)
		 {
			 Globals.Log(TAG, "DB RestoreDatabase Failed to delete "+backupDBName+": "+e.getMessage());
			 e.printStackTrace();
		 }
		
		Globals.Log(TAG, "DB RestoreDatabase copying "+mergeDB+" to "+backupDBName);

		int iStatus=copyDatabase(mergeDB, backupDBName);
		setDBLockedState(0);

		if (iStatus==0)
  	    {
  	    	Globals.Log(TAG, "DB RestoreDatabase Finished copying "+mergeDB+" to "+backupDBName);

  	    	if (origDB.exists())
			{
  	    		String oldBackupDBName=massDir + dbName + ".bak";
				File oldBackupDB=new File(oldBackupDBName);

				 try
				 {
					 if (oldBackupDB.exists())
					 {
						 Globals.Log(TAG, "DB RestoreDatabase deleting old backup "+oldBackupDBName);
						 oldBackupDB.delete();
					 }
				 }
				 catch (Exception e)
				 {
					 Globals.Log(TAG, "DB RestoreDatabase Failed to delete "+oldBackupDBName+": "+e.getMessage());
					 e.printStackTrace();
				 }
				Globals.Log(TAG, "DB RestoreDatabase rename "+origDBName+" to "+oldBackupDBName);
				origDB.renameTo(oldBackupDB);
			}
  	    	
			try
			{
			Globals.Log(TAG, "DB RestoreDatabase rename "+backupDBName+" to "+origDBName);
            if (!backupDB.renameTo(origDB)) throw new IOException("Rename failed");
  	    	}
   			 catch (Exception e)
			 {
   				 Globals.Log(TAG, "DB RestoreDatabase Failed to rename "+backupDBName+" to "+origDBName+" "+e.getMessage());
				 e.printStackTrace();
				 iStatus=-2;
			 }
  	    }
  		else
  		{
  			Globals.Log(TAG, "DB RestoreDatabase ERROR copying "+mergeDB+" to "+backupDBName);
  		}

		return iStatus;
        
    }

    /**
     * Locking with state 2 before the thread starts closes the connection at once. The listener
     * receives the result.
     */
    int restoreDatabase(final String fromDBFolder, final String fromDBFileNameNoPath)
    {
    	setDBLockedState(2);

    	Thread bgWorker = new Thread()
    	  {
    	    public void run()
    	    {
    	    	int iStatus=restoreDatabaseInline(fromDBFolder,fromDBFileNameNoPath);

                if (callbackListener!=null)
                {
					callbackListener.databaseRestoreCompleted(iStatus);
                }
    	    }
    	  };
    	  
    	  bgWorker.start();

          return 0;
    	
    }
    
    
    
    void saveCorruptedDB()
    {
        String origDBName=getDatabaseFullName();
    	String bkDirectory = Globals.getMassDir();
    	int i;
    	String badDBFullName=null;
    	File badDB=null;
    	for (i=0; i<99; i++)
    	{
        	// Takes the first free name from PathAwayAndroid.BAD1.db to PathAwayAndroid.BAD99.db
        	// in the data folder; if all exist, PathAwayAndroid.BAD.db is used.
        	badDBFullName=bkDirectory + "PathAwayAndroid.BAD" + Integer.toString(i+1)+ ".db";
        	badDB = new File(badDBFullName);
        	if (badDB.exists()==false) break;
    	}
    	if (i>=99) badDBFullName=bkDirectory + "PathAwayAndroid.BAD.db";
    	// Only after a successful copy is one reference dropped and the live file renamed away.
    	int iStatus=copyDatabase(origDBName,badDBFullName);
    	if (iStatus==0)
    	{
    		closeSQLDatabase();
    		File origDB=new File(origDBName);
    		origDB.renameTo(badDB);
    		
    	}
    }
	
    public static String getOldProtectedDatabaseName()
    {
    	return DATABASE_NAME;
    }
    
    public static String getDatabaseNameNoExt()
    {
    	return "PathAwayAndroid";
    }
    
    public static String getDatabaseName()
    {
    	return getDatabaseNameNoExt()+".db";
    }

    public static String getDatabaseFullName()
    {
    	// The path used by every open, backup and restore: the data folder from Globals plus
    	// PathAwayAndroid.db.
    	return Globals.getMassDir()+getDatabaseName();
    }
    
    
    /**
     * Opens with reference counting: the first call opens or creates the file and sets the count
     * to 1, and later calls only increment it. Returns false while dbLocked is nonzero, after
     * corruption was detected, or when the open fails. A false return takes no reference, so
     * callers must not call closeSQLDatabase then.
     */
    public boolean getSQLDatabase(Context conn) 
    {
    	
    	if (dbLocked!=0) return false;
    	if (dbCorrupted) return false;
    	
       //Not opened Yet
        if (db==null)
    	{

    		        	String state = Environment.getExternalStorageState();
    		    		/*
    		    		 * MEDIA_BAD_REMOVAL      	Media was removed before it was unmounted. 
    		    		 * MEDIA_CHECKING         	Media is present and being disk-checked 
    		    		 * MEDIA_MOUNTED          	Media is present and mounted at its mount point with read/write access. 
    		    		 * MEDIA_MOUNTED_READ_ONLY 	Media is present and mounted at its mount point with read only access. 
    		    		 * MEDIA_REMOVED          	Media is not present. 
    		    		 * MEDIA_SHARED           	Media is present not mounted, and shared via USB mass storage. 
    		    		 * MEDIA_UNMOUNTABLE      	Media is present but cannot be mounted. 
    		    		 * MEDIA_UNMOUNTED        	Media is present but not mounted. 
    		    		*/
    		    		if (Environment.MEDIA_MOUNTED.equals(state)) //Card mounted for read/write
    		    		{}
    		    		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) // Card mounted for read only
    		    		{}
    		            
    		    		// Target directory exists here?
    		            String massDir = Globals.getMassDir();
    		            File  dir = new File(massDir);

    		    		if (dir.isDirectory() || dir.mkdirs()) {}
    		            else
    		    		{
    		        		Log.e(TAG, "openSQLDatabase Can't create Storage Folder. Trying Downloads Dir");

    		        		String downloadsDir =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +"/"+Globals.getStorageDir()+"/";
    		            
    		        		File downloadsFolder = new File(downloadsDir);
    		            
    		        		if (downloadsFolder.isDirectory() || downloadsFolder.mkdirs()) {}
    		        		else
    		        		{
    		        			Log.e(TAG, "openSQLDatabase Can't create Storage Folder in Downloads.");
    		        		}
    		            } 

    		
    		String dbPathAndName=massDir+getDatabaseName();
            File dbFile = new File(dbPathAndName);
            
    		boolean bDBExists= dbFile.exists();
    
    		try
    		{
    			// CREATE_IF_NECESSARY creates an empty file on first use, and
    			// NO_LOCALIZED_COLLATORS skips the locale collation setup.
    			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
					

					@Override
					public void onCorruption(SQLiteDatabase dbCorruption) {
						// Runs at most once per instance: it copies the damaged file aside and
						// sets dbCorrupted, after which every open is refused.
						if (dbCorrupted==false)
						{
							saveCorruptedDB();
							dbCorrupted=true;
						}
					}

					
				});
				if (db==null) return false;
				
				// A newly created file is stamped version 0, so dbNeedsUpgrade and initDBTables
				// treat it as having no schema yet.
				if (bDBExists==false)
				{
					db.setVersion(0);
				}
    			databaseVersion=db.getVersion();
    			
    		}
    		catch (Exception e)
    		{
        		Log.e(TAG, "openSQLDatabase error exception.");

    			e.printStackTrace();
    			return false;
    			
    		}
    		sqlDBCount=1;
    		
    	}
    	else
    	{ //already opened
    	   sqlDBCount++;
    	}
    	return true;
    	
    }
    	

    /**
     * Releases one reference. At zero it commits any open transaction through endTransaction,
     * closes the handle and drops it, so the next getSQLDatabase reopens the file. Calls made when
     * the count is already 0 are ignored.
     */
    public void closeSQLDatabase()
    {
    	if (db==null) return;
    	if (sqlDBCount==0) return;
    	
    	sqlDBCount--;
    	if (sqlDBCount<=0)
    	{
    		try
    		{
            	// Committed before close, so writes made inside the shared transaction are kept.
            	if (inTransaction>0)
            	{
            		endTransaction();
            	}
    		}
    		catch (Exception e)
    		{
        		Log.e(TAG, "closeSQLDatabase endTransaction exception.");

    			e.printStackTrace();
    		}
    		sqlDBCount=0;
    		try
        	{
        	db.close();
        	}
    		catch (Exception e)
    		{
        		Log.e(TAG, "closeSQLDatabase db.close() exception.");

    			e.printStackTrace();
    			
    		}
            db=null;
    	}
    }
    
    
    /**
     * Takes no reference, so db must already be open. Returns an open cursor on the live header,
     * which the caller closes. Returns null when the header is missing, or disabled while
     * Globals.showDisabled is false.
     */
    public Cursor getDBInfoByID(long dbID)
    {
    	Cursor c;
        String where = "id="+dbID + " AND deleted=0";
        if (Globals.showDisabled==false) where+=" and disabled=0 ";
        
        c = db.query("databases", getDatabaseFieldList(), where, null, null, null, null);
             	                         
        if (c==null) return null;
        int iNumRecords;
        iNumRecords=-1;
        try
        {
        iNumRecords=c.getCount();
        }
		 catch (Exception e)
		 {
	    	Globals.LogException(TAG, "ERROR getDBInfoByID.", e);
	    	iNumRecords=0;
		 }
        
        if (iNumRecords<1)
        {
        	c.close();
        	c=null;
        	return null;
        }
        	
        return c;
    	
    }
    
    /**
     * Returns an open cursor over the live headers of a type, hiding disabled ones unless
     * Globals.showDisabled is set. The reference taken here stays held for the caller to release
     * after closing the cursor; when there are no rows it is released and null is returned.
     */
    public Cursor getAllDatabases(Context conn, int dbType, int dbSubtype)
    {
    	Cursor c;
		if (getSQLDatabase(conn)==false) return null;
		String where= "type="+dbType+" AND subtype="+dbSubtype+ " and (deleted=0)";
        if (Globals.showDisabled==false) where+=" and disabled=0 ";
		
        c = db.query("databases", getDatabaseFieldList(), where, null, null, null, null);

        if (c==null) return null;
        int iNumRecords;
        iNumRecords=-1;
        try
        {
        iNumRecords=c.getCount();
        }
		 catch (Exception e)
		 {
	    	Globals.LogException(TAG, "ERROR getAllDatabases.", e);
	    	iNumRecords=0;
		 }
        
        if (iNumRecords<1)
        {
        	c.close();
			closeSQLDatabase();
        	c=null;
        	return null;
        }
        	
        return c;
    }
    	
    
	/**
	 * Closes and forgets the point cursor; the next seek rebuilds it through
	 * ensurePointCursorExists.
	 */
	public void closePtCursor(Context conn, DBInfoType dbInfo)
	{
		if (dbInfo ==null  || dbInfo.ptCursor==null) return;
		
		dbInfo.ptCursor.close();
		dbInfo.ptCursor=null;
	}
	
	/**
	 * Counterpart of openSortedByName: it closes the point cursor, commits a transaction flagged
	 * on dbInfo and releases the reference taken when the database was opened.
	 */
	public void closeDB(Context conn, DBInfoType dbInfo)
	{
		closePtCursor(conn, dbInfo);
	    if (dbInfo.inTransaction)
	    {
	        endTransaction();
	        dbInfo.inTransaction=false;
	    }
	    closeSQLDatabase();
	}
	

    /**
     * With PTID -1 it inserts a point; otherwise it updates point PTID. Text fields are written
     * only when not null, and newtimeStamp only when timeStamp is not -1. Returns the new or given
     * id, or 0 on failure. With bCleanOnly the caller must already hold the connection: no
     * reference is taken or released and no transaction is started.
     */
    public long writePointParam(Context conn, DBInfoType dbInfo, long DBID, long PTID, int version, String name, String iconStr, String desc, long time, double latitude, double longitude, double elevation, long timeStamp, int timeZoneOffset, int imageID, int iNMDist, int iCourse, int iFlags,int reserved1, int reserved2, int reserved3, String imagesList, boolean bCleanOnly)
    {
    	long id;

    	if (bCleanOnly==false)
    	{
    		if (getSQLDatabase(conn)==false) return 0;
    	}
    	ContentValues cv = new ContentValues();

    	cv.put("dbID", Long.valueOf(DBID));
    	if(name!=null) cv.put("name", name);
    	if(desc!=null) cv.put("desc", desc);
    	if (iconStr!=null) cv.put("iconID", iconStr);

    	cv.put("version", Integer.valueOf(version));
    	if (Globals.edition==17)
    	{
    		cv.put("latitude", Double.valueOf(latitude+encryptVal));
    		cv.put("longitude", Double.valueOf(longitude+encryptVal));
    	}
    	else
    	{
    		cv.put("latitude", Double.valueOf(latitude));
    		cv.put("longitude", Double.valueOf(longitude));
    	}
    	cv.put("elevation",Double.valueOf(elevation));

    	cv.put("time", Double.valueOf(time));
    	cv.put("timeZoneOffset",Integer.valueOf(timeZoneOffset));
    	cv.put("imageID",Integer.valueOf(imageID));
    	cv.put("NMDist",Double.valueOf(iNMDist));
    	cv.put("iCourse",Integer.valueOf(iCourse));
    	cv.put("iFlags",Integer.valueOf(iFlags));
    	if(imagesList!=null) cv.put("imagesList", imagesList);
    	cv.put("modifiedDate",Long.valueOf(System.currentTimeMillis() / 1000));
    	cv.put("status",Integer.valueOf(1));
    	if (timeStamp != -1) cv.put("newtimeStamp",Long.valueOf(timeStamp));
    	
    	try
    	{
    		// An open point cursor would not show this write, so it is closed and the next seek
    		// rebuilds it.
    		if (dbInfo.ptCursor!=null)
    		{
	    		dbInfo.ptCursor.close();
	    		dbInfo.ptCursor=null;
	    		dbInfo.onRecordNumber=-1;
    		}
    	}
    	catch (Exception e)
    	{
    		Globals.LogException(TAG, "ERROR writePointParam dbInfo.ptCursor.close(: ", e);
    	}
    	id=PTID;
    	try
    	{
	    	if (PTID==-1)
	    	{
	    		// The insert starts or joins the shared transaction. That transaction is committed
	    		// by endTransaction or by closeSQLDatabase when the last reference goes, so
	    		// inserts made under iDBStartTransaction are batched.
	    		if (bCleanOnly==false && beginTransaction()==false)
	    		{
	    			id=-1;
	    		}
	    		else id=0;
	    		if (id !=-1)
	    		{
	           	    cv.put("creationDate", Long.valueOf(time));
	    	        id = db.insert("points", null, cv);
	   	    	}
	   	    }
	    	else
	    	{
	           	if (db.update("points", cv, "id="+PTID, null)<1) id=-1;
	   		}
    	}
    	catch (Exception e)
    	{
    		Globals.LogException(TAG, "ERROR writePointParam write point: ", e);
    		id=-1;
    	}
        // Callers see 0 for every failure, whether insert, update or open.
        if (id==-1) id=0;
                
        dbInfo.onRecordID=-1;
    	
        if (bCleanOnly==false)
        {
        	closeSQLDatabase();
        }
        
        return id;
    }
    

	/**
	 * Writes a track point into dbInfo.id from integer coordinates converted by
	 * Globals.iLoctoFloat. time is stored both as time and as newtimeStamp. Name, description and
	 * icon are passed as null, so an update leaves them unchanged.
	 */
	public long writeTrackPoint(Context conn, DBInfoType dbInfo, long DBID, long PTID, long time, int iLat, int iLong, int iEle, int iFlags, boolean cleanOnly, int iCourse)
    {
    	return writePointParam(conn, dbInfo, dbInfo.id,PTID, 0, null, null, null, time, Globals.iLoctoFloat(iLat), Globals.iLoctoFloat(iLong), iEle, time, 0, 0, 0, 0, iFlags, 0,0,0,null,cleanOnly);
    }

    /**
     * Takes a reference, opens the shared transaction and sets gTransactionState so later
     * beginTransaction calls return at once. The extra reference keeps closeSQLDatabase from
     * committing until iDBEndTransaction.
     */
    public int iDBStartTransaction(Context conn)
	{
	    if (getSQLDatabase(conn)==false) return -1;
	    if (beginTransaction()==false) return -1;
	
	    gTransactionState=true;
	
		return 0;
	}

    /**
     * Commits, releases the reference from iDBStartTransaction and clears the batch flag. It is
     * meant to follow a successful iDBStartTransaction.
     */
    public int iDBEndTransaction(Context conn)
	{
	    endTransaction();
	    closeSQLDatabase();
	    gTransactionState=false;
	    return 0;
	}
    
    /**
     * Like writePointParam, but every field comes from ptInfo, nulls included, and deleted is
     * forced to 0. ptInfo.creationDate fills time and, on insert, creationDate. The resulting id,
     * 0 on failure, is also stored in ptInfo.id.
     */
    public long writePoint(Context conn, DBInfoType dbInfo, long PTID, PointInfoType ptInfo, boolean bCleanOnly)
    {
    	long id;
    	if (getSQLDatabase(conn)==false) return 0;
    	ContentValues cv = new ContentValues();
    	cv.put("dbID", Long.valueOf(ptInfo.dbID));
    	cv.put("name", ptInfo.name);
    	cv.put("desc", ptInfo.desc);
    	cv.put("iconID", ptInfo.iconStr);
    	cv.put("version", Integer.valueOf(ptInfo.version));
    	if (Globals.edition==17)
    	{
    		cv.put("latitude", Double.valueOf(ptInfo.latitude+encryptVal));
    		cv.put("longitude", Double.valueOf(ptInfo.longitude+encryptVal));
    	}
    	else
    	{
    		cv.put("latitude", Double.valueOf(ptInfo.latitude));
    		cv.put("longitude", Double.valueOf(ptInfo.longitude));
    	}
    	cv.put("elevation",Double.valueOf(ptInfo.elevation));
    	cv.put("time", Double.valueOf(ptInfo.creationDate));
    	cv.put("timeZoneOffset",Integer.valueOf(ptInfo.timeZoneOffset));
    	cv.put("imageID",Integer.valueOf(ptInfo.imageID));
    	cv.put("NMDist",Double.valueOf(ptInfo.iNMDist));
    	cv.put("iCourse",Integer.valueOf(ptInfo.iCourse));
    	cv.put("iFlags",Integer.valueOf(ptInfo.iFlags));
    	cv.put("imagesList", ptInfo.imagesList);
       	cv.put("modifiedDate",Long.valueOf(System.currentTimeMillis() / 1000));
    	cv.put("status",Integer.valueOf(1));
    	cv.put("deleted",Integer.valueOf(0));
    	if (ptInfo.timeStamp != -1)
    	{
        	cv.put("newtimeStamp",Long.valueOf(ptInfo.timeStamp));
    	}

    	try
    	{
    		if (dbInfo.ptCursor!=null)
    		{
	    		dbInfo.ptCursor.close();
	    		dbInfo.ptCursor=null;
	    		dbInfo.onRecordNumber=-1;
    		}
    	}
    	catch (Exception e)
    	{
    	}
    	id=PTID;
    	if (PTID!=-1)
    	{
           	if (db.update("points", cv, "id="+PTID, null)<1) id=-1;
   		}
        else
        {
        	if (beginTransaction()==false) id=-1;
        	else
        	{
           	    cv.put("creationDate", Long.valueOf(ptInfo.creationDate));
    	        id = db.insert("points", null, cv);
        	}
        }
        if (id==-1) id=0;
        dbInfo.onRecordID=-1;
        ptInfo.id=id;
       	closeSQLDatabase();

        return id;
        
    }
    
    /**
     * Sets one text column of point id, with status 1 and a new modifiedDate; szField is used as
     * the column name. Returns 0 on success and also when the database cannot be opened. Returns
     * -1 when id is -1 or no row matched.
     */
    public int updateTextField(Context conn, String szField, long id, String szText, boolean clearOnly)
    {
    	int iStatus=0;
   		if (getSQLDatabase(conn)==false) return 0;
    	ContentValues cv = new ContentValues();

    	cv.put(szField, szText);
    	cv.put("status", Integer.valueOf(1));
        cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

    	// With id -1 the short-circuit skips the update entirely.
    	if (id==-1 || db.update("points", cv, "id="+id, null) < 1)
    	{
    		iStatus=-1;
    	}

   		closeSQLDatabase();

       	return iStatus;
    }
    
    public int updatePointIcon(Context conn, long dbPtId, String sIconStr, boolean clearOnly)
    {
    	return updateTextField(conn, "iconID", dbPtId, sIconStr,clearOnly);
    }

    public int updatePointDesc(Context conn, long dbPtId, String sDesc, boolean clearOnly)
    {
    	return updateTextField(conn, "desc",dbPtId, sDesc, clearOnly);
    }

	/**
	 * Soft-deletes live points of dbID by stamp and returns 0 when rows changed, -1 when none did.
	 * Returns 0 when the database cannot be opened.
	 */
	public int deleteDBRecordsByTime(Context conn, int dbType, int dbSubType, long dbID, long startTime, long finishTime, long deleted)
	{
	    int iStatus=0;
		if (getSQLDatabase(conn)==false) return 0;

				
		ContentValues cv = new ContentValues();
        cv.put("deleted", Long.valueOf(deleted));
        cv.put("status", Integer.valueOf(1));
        cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

		int num;
		// With startTime -1 the points stamped before finishTime are deleted, for example stamps 0
		// to 499 for finishTime 500. Otherwise the points stamped at or after startTime are
		// deleted.
		if (startTime==-1)
		{
			num = db.update("points", cv, "dbID="+ dbID + " AND newtimeStamp <"+finishTime + " and (deleted=0)", null);
		}
		else
		{
			num = db.update("points", cv, "dbID="+ dbID + " AND newtimeStamp >="+startTime + " and (deleted=0)", null);
		}
	    if(num <= 0) iStatus = -1;
	    closeSQLDatabase();
        return iStatus;
	}
	
	/**
	 * Reassigns the live points of sourceDBID stamped at or after startTime to destDBID and marks
	 * them changed. sourceDBID -1 moves nothing and returns -1; a failed open returns 0.
	 */
	public int moveDBRecordsByTime(Context conn, int dbType, int dbSubType, long sourceDBID, long destDBID, long startTime, long finishTime)
	{
	    int iStatus=0;
		if (getSQLDatabase(conn)==false) return 0;

		int num=0;
				
		ContentValues cv = new ContentValues();
        cv.put("dbID", Long.valueOf(destDBID));
        cv.put("status", Integer.valueOf(1));
        cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

		if (sourceDBID != -1)
		{
			num = db.update("points", cv, "dbID="+sourceDBID + " AND newtimeStamp >="+startTime + " and (deleted=0)", null);
		}


	    if(num <= 0) iStatus = -1;
	    closeSQLDatabase();
        return iStatus;
	}
	
	/**
	 * Takes no reference, so the caller must hold the connection open. Soft-deletes a live point,
	 * or removes it whatever its state when permanent is true. Returns 0 when a row was affected,
	 * else -1.
	 */
	public int deleteDBRecord(Context conn, int dbType, int dbSubType, long dbID, long recordID, long deleted, boolean permanent)
	{
	    int iStatus=0;

		int num;
		ContentValues cv = new ContentValues();
        cv.put("deleted", Long.valueOf(deleted));
        cv.put("status", Integer.valueOf(1));
        cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

		if (permanent==false) num=db.update("points", cv, "dbID="+dbID + " AND id="+recordID + " and (deleted=0)", null);
		else num=db.delete("points", "dbID="+dbID + " AND id="+recordID, null);
		
	    if(num <= 0) iStatus = -1;
        return iStatus;
	}

	/**
	 * Same precondition as deleteDBRecord. It removes the point only if it is already
	 * soft-deleted.
	 */
	public int purgeDBRecord(Context conn, long dbID, int recordID)
	{
	    int iStatus=0;

		int num=0;
		num=db.delete("points", "dbID="+dbID + " AND id="+recordID + " and (deleted!=0)", null);
		
	    if(num <= 0) iStatus = -1;
        return iStatus;
	}
	
	/**
	 * A negative recordID means Id is a cursor position: the point cursor is moved there and its
	 * row id used. deleteDBRecord then runs on the connection the caller holds from
	 * openSortedByName.
	 */
	public int deletePoint(Context conn, DBInfoType dbInfo, long Id, long recordID, long deleted, boolean bPermanent)
	{
		int iStatus=0;

		if (recordID<0L)
		{
			iStatus=seekPointRecordNumber(conn, dbInfo,(int)Id);
			if (iStatus<0) return iStatus;
			recordID=dbInfo.onRecordID;
		}

		return deleteDBRecord(conn, dbInfo.type, dbInfo.subtype, dbInfo.id,recordID, deleted, bPermanent);
	}
	
	/**
	 * Returns the greatest live name in dbID that starts with szLetterPrefix and has digits in the
	 * next three places, or null. Names compare as text, so three-digit numbering sorts correctly:
	 * WP010 comes before WP009 in descending order.
	 */
	public String getHighestPointName(Context conn, long dbID, String szLetterPrefix)
	{
		String where = "(dbID="+dbID + ") and (deleted=0)";
		int i;
		
		i=szLetterPrefix.length()+1;
		
		// the three characters after the prefix must be digits
		String szFilter = "";
		for (int cnt=0; cnt<3; cnt++)
		{
			// SUBSTR positions are 1-based in SQLite, so for prefix WP (i=3) positions 3, 4 and 5
			// are tested: WP012 qualifies and WPX12 does not. SQLite LIKE ignores ASCII case, so
			// wp012 also matches.
			szFilter+= " and  (SUBSTR(name, " +
				(i+cnt) +
				", 1)"+
				" BETWEEN '0' AND '9')";
		}
		where += " and (name like " + DatabaseUtils.sqlEscapeString(szLetterPrefix + "%") + szFilter + ")";
			
		if (getSQLDatabase(conn)==false) return null;
		String sRetVal=null;

		try
		{
			Cursor c = db.query("points", new String[]{"name"}, where, null, null, null ,"name desc", "1");
			if (c != null)
			{
				if (c.moveToFirst()) 
				{
					sRetVal = c.getString(0);
				}
				c.close();
			}
		}
        catch (Exception e)
        {
            Globals.LogException(TAG, "ERROR getHighestPointName: ", e);
		}
        closeSQLDatabase();
        return sRetVal;
	}
	
    /**
     * Builds a cursor over a database's live points, with columns in PTINDEX order, moved to its
     * first row. It takes no reference, so db must be open. Returns null on a query error.
     */
    public Cursor getPointsCursor(Context conn, int dbType, int dbSubType, long dbID, String sOrderBy, int sortOrder, String qualifierString, boolean exactMatch, int page, int limit)
    {
        Cursor c;
		String where = "(dbID="+dbID + ") and (deleted=0)";
		// With sortOrder 12, qualifierString is inserted as raw SQL. Otherwise it is quoted and
		// matched against name exactly, or as a substring of name or desc.
		if (qualifierString!=null)
		{
			if (sortOrder==12)
			{
				where += " and (" + qualifierString + ")";				
			}
			else if (exactMatch)
			{
				where += " and (name = " + DatabaseUtils.sqlEscapeString(qualifierString) + " )";			
			}
			else
			{
				String sLike=DatabaseUtils.sqlEscapeString("%" + qualifierString + "%");
				where += " and (name like " + sLike + " OR desc like " + sLike + ")";			
			}
		}
		try
		{
			// A limit of 0 means no LIMIT. Otherwise page 1 gives LIMIT "limit", and page 3 with
			// limit 10 gives "20,10", SQLite's offset,count form.
			c = db.query("points", new String[]{"id", "dbID", "name", 		//0-2
					           "desc", "iconID", "version", "creationDate", //3-6
					           "latitude", "longitude", "elevation", "newtimeStamp", //7-10
					           "timeZoneOffset", "imageID", "NMDist", "iFlags", //11-14
					           "imagesList", "modifiedDate"}, //15-16
					           where, null, null, null, sOrderBy, limit>0 ? (page>1 ? ((page-1)*limit)+"," : "")+limit : null);
	        if (c==null) return null;

			c.moveToFirst();
	        return c;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Globals.LogD("PathAwayDB", "ERROR getPointsCursor: " +e);
			return null;
		}			
    }
    
    /**
     * Builds the cursor if needed and returns its row count, or -1 when no cursor could be built.
     */
    public int getRecordCount(Context conn, DBInfoType dbInfo)
    { int iStatus;
    
    	iStatus=ensurePointCursorExists(conn, dbInfo);
    	if (iStatus !=0) return -1;
        return dbInfo.numRecords;
	
    }

	/**
	 * Builds the cursor if needed, moves to row 0 and records position 0 and that row's id.
	 */
	public int seekPointFirst(Context conn, DBInfoType dbInfo)
	{
    	int iStatus;
    	
    	iStatus=ensurePointCursorExists(conn, dbInfo);
    	if (iStatus !=0) return -1;

    	dbInfo.ptCursor.moveToFirst();
    	dbInfo.onRecordNumber=0;
    	dbInfo.onRecordID=dbInfo.ptCursor.getInt(0);
    	return 0;
	} 

	/**
	 * Moves forward by inc rows (one row when inc is 1 or less), clamped at the last row, and
	 * records the new position and id. Returns -1 when already on the last row.
	 */
	public int seekPointNext(Context conn, DBInfoType dbInfo,int inc)
	{
	    int iStatus;
	    int iNumRecords;
	    
	    iStatus=ensurePointCursorExists(conn, dbInfo);
	    if (iStatus !=0) return -1;

	    try
		{
	    	iNumRecords=dbInfo.ptCursor.getCount();
		}
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return -1;		 
		 }

	    if (dbInfo.onRecordNumber >= iNumRecords -1)
	    {
	    	return -1;
	    }
	    
	    if (inc>1)
	    {
	    	// Example: with 10 rows at position 7 and inc 5, inc becomes 10-7-1=2 and the cursor
	    	// lands on row 9.
	    	if (dbInfo.onRecordNumber+inc>=iNumRecords) 
	    	{
	    		inc=iNumRecords-dbInfo.onRecordNumber-1;
	    	}
	    	if (dbInfo.ptCursor.move(inc)==false)
		    {
		        return -1;
		    }
	        dbInfo.onRecordNumber+=inc;
	    } else
	   if (dbInfo.ptCursor.moveToNext()==false)
	    {
	        return -1;
	    }
	    else
	    	dbInfo.onRecordNumber++;
		 
		 int i=dbInfo.ptCursor.getInt(0);
		 dbInfo.onRecordID=i;
	     return 0;
	}

	/**
	 * Steps back one row and records the position and id there.
	 */
	public int seekPointPrev(Context conn, DBInfoType dbInfo)
	{
	    int iStatus;
	    int iNumRecords;

	    iStatus=ensurePointCursorExists(conn, dbInfo);
	    if (iStatus !=0) return -1;

	    try
	    {
	    	iNumRecords=dbInfo.ptCursor.getCount();
	    }
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return -1;		 
		 }

	    if (dbInfo.onRecordNumber >= iNumRecords)
	    {
	        return -1;
	    }
	    dbInfo.ptCursor.moveToPrevious();
	
		 dbInfo.onRecordNumber--;
	    int i=dbInfo.ptCursor.getInt(0);
		 dbInfo.onRecordID=i;
	
	    return 0;
	}

	/**
	 * Scans from the first row for the first point whose stored longitude is at least
	 * findlongitude; this relies on a cursor sorted by longitude, as with sortOrder 1 or 12.
	 * Returns that longitude and records position and id, or -200 when no point qualifies.
	 */
	public double seekFirstLongitude(Context conn, DBInfoType dbInfo, double findlongitude)
	{
	    int iStatus;
	    int i;

	    iStatus=ensurePointCursorExists(conn, dbInfo);
	    if (iStatus !=0) return -1;

	    dbInfo.ptCursor.moveToFirst();
	    int iNumRecords=-1;
	    double dLongitude;

	    try
		{
	    	iNumRecords=dbInfo.ptCursor.getCount();
		}
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return -1;		 
		 }

	    for (i=0; i<iNumRecords; )
	    {
	    	dLongitude=getPointLongitude(dbInfo);
	        if (dLongitude >= findlongitude)
	        {
		        dbInfo.onRecordNumber=i;
		 	    int j=dbInfo.ptCursor.getInt(0);
		        dbInfo.onRecordID=j;
		        return dLongitude;
	        }
	        i++;
	        if (dbInfo.ptCursor.moveToNext()==false)
	        {
	            return -200;
	        }
	    }
	    dbInfo.onRecordNumber=-1;
	    dbInfo.onRecordID=-1;
	    return -200;
		
	}
    
	/**
	 * Commits the shared transaction if one level is open, then builds the point cursor from
	 * dbInfo.orderBy if it was closed and refreshes numRecords. Returns 0, or -1 when no cursor
	 * could be built.
	 */
	public int ensurePointCursorExists(Context conn, DBInfoType dbInfo)
	{
	    int iStatus=0;
	    int iNumRecords;

	    endTransaction();
	    dbInfo.inTransaction=false;

	    if (dbInfo.ptCursor==null)
	    {
	    	dbInfo.ptCursor=getPointsCursor(conn, dbInfo.type, dbInfo.subtype,dbInfo.id,dbInfo.orderBy,0,null,false,1,0);
	        if (dbInfo.ptCursor ==  null)
	        {
	            dbInfo.numRecords=-1;
	            return -1;
	        }
	    	try
	    	{
	    		iNumRecords=dbInfo.ptCursor.getCount();
	    	} catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		return -1;
	    	}
	        dbInfo.numRecords=iNumRecords;
	    }
	    return iStatus;
	}
	
	/**
	 * Returns -1 for an empty database; otherwise moves to the last row and records position
	 * count-1 and its id.
	 */
	public int seekPointLast(Context conn, DBInfoType dbInfo)
	{
	    int iStatus;

	    iStatus=ensurePointCursorExists(conn, dbInfo);
	    if (iStatus !=0) return -1;
	
	    int numRecords=dbInfo.numRecords;
	
	    if (numRecords<=0)
	    {
	        return -1;
	    }
	
	    dbInfo.ptCursor.moveToLast();
	    int num=-1;
	    try
	    {
	    	num=dbInfo.ptCursor.getCount();
	    }
	    catch (Exception e)
		 {
			 e.printStackTrace();
			 return -1;		 
		 }
	    
	    dbInfo.onRecordNumber=num-1;
	    int i = dbInfo.ptCursor.getInt(0);
	    dbInfo.onRecordID=i;
	    return 0;
	}  
	  
	/**
	 * Moves to zero-based recordNumber. Returns -1 when that is at or past numRecords or when the
	 * move fails.
	 */
	public int seekPointRecordNumber(Context conn, DBInfoType dbInfo, int recordNumber)
	{
	    int iStatus;
	    
	    iStatus=ensurePointCursorExists(conn, dbInfo);
	    if (iStatus !=0) return -1;

	    if (recordNumber>=dbInfo.numRecords)
	    {
	        return -1;
	    }

	    if (dbInfo.ptCursor.moveToPosition(recordNumber)==false)
	    {
	        return -1;
	    }
	    dbInfo.onRecordNumber=recordNumber;
	    int i = dbInfo.ptCursor.getInt(0);
	    dbInfo.onRecordID=i;
	    return 0;
	}
	
	/**
	 * Searches the cursor row by row for row id recordID and records its position. Returns -1 when
	 * it is not found, or -200 when the cursor ends before the row count says it should.
	 */
	public int seekPointRecordID(Context conn, DBInfoType dbInfo, long recordID)
	{
		    int iStatus;
		    int i;

		    iStatus=ensurePointCursorExists(conn, dbInfo);
		    if (iStatus !=0) return -1;

		    dbInfo.ptCursor.moveToFirst();
		    
		    int iNumRecords;
		    
		    int j;

			try
		    {
			    iNumRecords=dbInfo.ptCursor.getCount();
			 }
			    catch (Exception e)
				 {
					 e.printStackTrace();
					 return -1;		 
				 }
			   
		    long recID;
		    
		    for (i=0; i<iNumRecords; i++)
		    {
		    	j=dbInfo.ptCursor.getInt(0);

		        recID=j;
		        if (recID==recordID)
		        {
			        dbInfo.onRecordNumber=i;
			        dbInfo.onRecordID=recID;
			        return 0;
		        }
		        if (dbInfo.ptCursor.moveToNext()==false)
		        {
		            return -200;
		        }
		    }
		    return -1;
	}


	/**
	 * Counts live points of dbID whose name is neither empty nor starting with '<'. A null name
	 * makes both SQL tests null, so such points are not counted.
	 */
	public int getNumPointRecordsWithPointName(Context conn, long dbID)
    {
        int iCount = -1;
		Cursor c;
		String sSQL;
		if (getSQLDatabase(conn)==false) return -1;

        sSQL = "select count(*) from points where (dbID="+ dbID + ") and (deleted=0)" + " AND name != '' AND name NOT LIKE '<%'";
		c = db.rawQuery(sSQL, null);
	    if (c == null)
	    {
	    	closeSQLDatabase();
	        return 0;
	    }
	    c.moveToFirst();
	    iCount = c.getInt(0);
	    c.close();
	    closeSQLDatabase();
	    return iCount;        		
    }
    
	/**
	 * Counts every live point of dbID with one SQL count query.
	 */
	public int getNumPointRecords(Context conn, int dbType, int dbSubType, long	dbID, boolean bDisplayedOnly)
    {
        int iCount = -1;
		Cursor c;
		String sSQL;
		if (getSQLDatabase(conn)==false) return -1;

        sSQL = "select count(*) from points where (dbID="+ dbID + ") and (deleted=0)" ;
		c = db.rawQuery(sSQL, null);
	    if (c == null)
	    {
	    	closeSQLDatabase();
	        return 0;
	    }
	    c.moveToFirst();
	    iCount = c.getInt(0);
	    c.close();
	    closeSQLDatabase();
	    return iCount;        		
    }
    

    /**
     * The outer reference keeps the connection open across the inner call.
     */
    public int getNumRecordsWithPointName(Context conn, DBInfoType dbInfo)
    {
    	if (getSQLDatabase(conn)==false) return -1;
        int iCount=getNumPointRecordsWithPointName(conn,dbInfo.id);
        closeSQLDatabase();
        return iCount;
    }
    
    /**
     * Uses the open cursor's count first, then a cached numRecords of 0 or more. Only otherwise
     * does it count rows in SQL, caching the result.
     */
    public int getNumRecords(Context conn, DBInfoType dbInfo)
    {
    	if (dbInfo.ptCursor != null)
    	{
	    	try
	    	{
	            dbInfo.numRecords=dbInfo.ptCursor.getCount();
	        }
	    	catch (Exception e)
	    	{
	            e.printStackTrace();
	    		return -1;
	    	}
    	}
    	else
    	if (dbInfo.numRecords<0)
    	{
    		dbInfo.numRecords=getNumPointRecords(conn,dbInfo.type, dbInfo.subtype, dbInfo.id,false);
    	}
        return dbInfo.numRecords;
    }
    
    /**
     * These getters read the current row of dbInfo.ptCursor at the PTINDEX positions; the cursor
     * must exist and be on a row. Coordinates come back as stored, with any edition 17 offset
     * still in them.
     */
    public String getPointName(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getString(2);
    }

    public String getPointDesc(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getString(3);
    }

    public String getPointIcon(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getString(4);
    }

    public String getPointImagesList(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getString(15);
    }

    public int getPointID(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getInt(0);
    }
    
    /**
     * Returns 0 for every point; iCourse is not among the cursor's columns.
     */
    public int getPointCourse(DBInfoType dbInfo)
    {
    	return 0;
    }

    public double getPointLatitude(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getDouble(7);
    }

    public double getPointLongitude(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getDouble(8);
    }

    public double getPointElevation(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getDouble(9);
    }

    /**
     * Column 6 of the cursor is creationDate.
     */
    public long getPointDate(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getLong(6);
    }

    public int getPointFlags(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getInt(14);
    }

    /**
     * NMDist is stored as a float and truncated here to int.
     */
    public int getPointNMDist(DBInfoType dbInfo)
    {
    	return (int)dbInfo.ptCursor.getDouble(13);
    }
    
    public int getPointTimeZone(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getInt(11);
    }

    public long getPointTimeStamp(DBInfoType dbInfo)
    {
    	return dbInfo.ptCursor.getLong(10);
    }


    public long getPointVisitDate(DBInfoType dbInfo)
    {
    	// Column 16 of the cursor is modifiedDate.
    	return dbInfo.ptCursor.getLong(16);
    }
  
    /**
     * Returns the id of the first live point named ptName in any database other than DBID, or -1
     * when there is none.
     */
    public long getRecordIDByPointName(Context conn, long DBID, String ptName)
    {
        long id=-1;
        
        int iNumRecords=-1;
        
		if (getSQLDatabase(conn)==false) return -1;

    	
        try
        {
       		Cursor c = db.query("points", new String[]{"id", "dbID",
   				           "iconID"},
				           "name=" + DatabaseUtils.sqlEscapeString(ptName)+
				            " and dbID != '" + DBID + "' and deleted=0", 
				           null, null, null, null);
        	
   			try
        	{
            	iNumRecords=c.getCount();
        	} catch (Exception e)
        	{
        		e.printStackTrace();
        		iNumRecords=0;
        	}
            
	        if (iNumRecords <=0)
	        {
	        	c.close();
     	    	closeSQLDatabase();
           		return -1;
	        }

        	c.moveToFirst();
	        
		    id=c.getLong(0);
		    c.close();
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "DB getRecordIDByPointName failed: ", e);
		}
		closeSQLDatabase();
		return id;
    }

    /**
     * Fills in the text fields that parsePointInfoType leaves out (description, icon and image
     * list) from the current row of the point cursor.
     */
    public int parsePointInfoType2(DBInfoType dbInfo, PointInfoType ptInfo)
    {
    	Cursor pt=dbInfo.ptCursor;
        ptInfo.desc = pt.getString(3);
        ptInfo.iconStr = pt.getString(4);
        ptInfo.imagesList = pt.getString(15);
        
    	return 0;
    }
    
    /**
     * Builds a point from the current row of a cursor with getPointsCursor's columns and removes
     * the edition 17 offset from the coordinates. desc, iconStr and imagesList are left for
     * parsePointInfoType2.
     */
    public PointInfoType parsePointInfoType(Cursor pt)
    {
    	
    	PointInfoType ptInfo = new PointInfoType();
       
        ptInfo.id = pt.getInt(0);
        ptInfo.dbID = pt.getInt(1);
        ptInfo.name = pt.getString(2);
        ptInfo.version = pt.getInt(5);
        ptInfo.creationDate = pt.getLong(6);
        if (Globals.edition==17)
        {
            ptInfo.latitude = pt.getDouble(7)-encryptVal;
            ptInfo.longitude = pt.getDouble(8)-encryptVal;
        }
        else
        {
        	ptInfo.latitude = pt.getDouble(7);
        	ptInfo.longitude = pt.getDouble(8);
        }
       	ptInfo.elevation = pt.getDouble(9);
        ptInfo.timeStamp = pt.getLong(10);
        ptInfo.timeZoneOffset = pt.getInt(11);
        ptInfo.imageID = pt.getInt(12);
        ptInfo.iNMDist = (int)pt.getDouble(13);
        ptInfo.iFlags = pt.getInt(14);
        ptInfo.modifiedDate = pt.getLong(16);
        
        return ptInfo;
    }

    public PointInfoType parsePointInfoType1(DBInfoType dbInfo)
    {
    	Cursor pt=dbInfo.ptCursor;
        return parsePointInfoType(pt);
    }
    
    
    
	/**
	 * Walks every live point of DBID in sSortOrder. It returns count, bounds and elevation range
	 * and, for UserTrackDBType, moving and paused distance and time and maximum speed. Returns
	 * null when there are no points or the database cannot be opened; callers copy the fields into
	 * a header before writeDatabaseHeader.
	 */
	public DBInfoType calcDBStats(Context conn, int dbType, long DBID, String sSortOrder)
	{
	    int iNumRecords=0;
	    double prevLatitude = 0;
	    double prevLongitude = 0;
	    
        double thisLatitude;
        double thisLongitude;
	    double thisElevation;
	    double newTime;
	    double thisDist;

	    double firstTime=0.0;
	    double lastTime =0.0;
	    
	    double lastPauseTime=0.0;
	    double timer_PausedTimeTotal=0.0;

	    double maxSpd=0.0;

	    double totalDist = 0.0;
	    double timer_PausedDistTotal = 0.0;
	    int timer_PausedDistFlag=0;
	    
	    boolean timeValid=true;
	    
	    Cursor c;
		int iFlags;

	    int i;
		
    	if (getSQLDatabase(conn)==false) return null;
 
	    DBInfoType dbInfo = new DBInfoType();
	    
    	c=getPointsCursor(conn, dbType, 0, DBID, sSortOrder,0,null,false,1,0);
    	
	    if (c==null)
	    {
	    	closeSQLDatabase();
	    	return null;
	    }

    	
    	try
    	{
        iNumRecords=c.getCount();
    }
     catch (Exception e)
	 {
    	 e.printStackTrace();
    	 iNumRecords=0;		 
	 }
        
	    if (iNumRecords<=0)
	    {
       		c.close();
	    	closeSQLDatabase();
       		return null;
	    }
	    dbInfo.numRecords=iNumRecords;
	    c.moveToFirst();
	    	    
	    for(i=0; i<iNumRecords; i++)
	    {
	    	if (Globals.edition==17)
    		{
    	    	thisLatitude=c.getDouble(7)-encryptVal;
    	    	thisLongitude=c.getDouble(8)-encryptVal;
    		}
    		else
    		{
	        	thisLatitude=c.getDouble(7);
	        	thisLongitude=c.getDouble(8);
    		}

	        thisElevation=c.getDouble(9);

	        iFlags=c.getInt(14);
	        if (i==0)
	        {
	            // TL holds the maximum latitude and minimum longitude, and BR the minimum latitude
	            // and maximum longitude.
	            dbInfo.latitudeTL=thisLatitude;
	            dbInfo.latitudeBR=thisLatitude;
	            dbInfo.longitudeTL=thisLongitude;
	            dbInfo.longitudeBR=thisLongitude;
	            dbInfo.maxEle=thisElevation;
	            dbInfo.minEle=thisElevation;
	        }
	        else
	        {
         	   if (thisLatitude>dbInfo.latitudeTL) dbInfo.latitudeTL=thisLatitude;
         	   if (thisLatitude<dbInfo.latitudeBR) dbInfo.latitudeBR=thisLatitude;
         	   if (thisLongitude<dbInfo.longitudeTL) dbInfo.longitudeTL=thisLongitude;
         	   if (thisLongitude>dbInfo.longitudeBR) dbInfo.longitudeBR=thisLongitude;
         	   // Elevation extremes skip a point when the point before it carried the pause flag,
         	   // because timer_PausedDistFlag is updated further down for the current point.
         	   if (timer_PausedDistFlag==0)
         	   {
         		   if (dbInfo.maxEle<thisElevation) dbInfo.maxEle=thisElevation;
         		   if (dbInfo.minEle>thisElevation) dbInfo.minEle=thisElevation;
         	   }
	        }
	        
    	    if (dbType==UserTrackDBType) //only do for Nav Tracks
    	    {
		        // The time comes from column 6, creationDate; the NMDist read on the next line is
		        // discarded.
		        newTime=c.getLong(6);
		        c.getDouble(13);
		        
		        if (i==0)
		        {  //Don't calculate Dist for first point.
		        	if (newTime<=0.0) timeValid=false;
		        	lastTime=newTime;
		        	firstTime=lastTime;
		        	totalDist=0.0;
		            thisDist=0.0;
		        }
		        else
		        {
			        // Great-circle nautical miles between consecutive points, scaled by
			        // iNM_MULFACTOR. While paused the leg goes into the paused total instead of
			        // the moving one.
			        thisDist=CalcCourseDistance(prevLatitude,prevLongitude,thisLatitude,thisLongitude)*iNM_MULFACTOR;
	
			        if (newTime<0) 
			        {
			        	timeValid=false;
			        }
	
			        if (timer_PausedDistFlag==0)
			        {
			        	totalDist+=thisDist;
			        }
			        else
			        {
			        	timer_PausedDistTotal+=thisDist;
			        }
		        }
	
		        // Once any time is negative, decreasing or not positive, timeValid stays false,
		        // and totalTime and maxSpeed end as 0.
		        if (timeValid)
		        {
		        	if (newTime<lastTime)
		        	{
		        		timeValid=false;
		        	}
		        	
			        if (timer_PausedDistFlag==0 && thisDist>0.0 && i>0)
			        {
			        	// Example: 1 nm (10000 scaled) over 360 time units gives 10000/360*3600 =
			        	// 100000, which becomes maxSpeed 10 after the division by iNM_MULFACTOR.
			        	double speed=(thisDist/(newTime-lastTime)) * 3600;
						if (speed>maxSpd)
						{
							maxSpd=speed;
						}
		        	}
		        	lastTime=newTime;
		        	if (newTime<=0.0) timeValid=false;
		        }
	
		        // A pause span opens at the first flagged point and closes at the next unflagged
		        // one; the difference of their times goes into the paused total. Example: flagged
		        // at 100 and unflagged at 160 adds 60.
		        if ((iFlags & 0x1000)!=0) // timer paused flag
		        {
		            if (timer_PausedDistFlag==0)	//First point after pause
		            {
		                lastPauseTime=newTime;
		                timer_PausedDistFlag=1;
		            }
		        }
		        else	//Not Paused, but check if previously was
		        {
		            if (timer_PausedDistFlag!=0)
		            {	//is stopping pause
		                timer_PausedTimeTotal+=(newTime-lastPauseTime);
		                timer_PausedDistFlag=0;
		            }
		        }
		    }
		        
    		c.moveToNext();
	        prevLatitude=thisLatitude;
	        prevLongitude=thisLongitude;
    	}
        
    	// The flags start at 2 and gain 0xC5 when points exist, so both bits writeDatabaseHeader
    	// tests (2 for the count, 4 for the totals) end up set.
    	dbInfo.totalsFlags=2;
    	if (timeValid)
        {
        	// Moving time is the span from first to last point minus the paused time, floored at
        	// 0.
        	dbInfo.totalTime=(lastTime-firstTime)-timer_PausedTimeTotal;
        	dbInfo.totalTimeTimerPaused=timer_PausedTimeTotal;

            if (dbInfo.totalTime<0.0) dbInfo.totalTime=0.0;
        	dbInfo.maxSpeed=maxSpd/iNM_MULFACTOR;
       }
        else
        {
        	dbInfo.maxSpeed=0.0;
        	dbInfo.totalTime=0.0;
        }
    	
    	
    	dbInfo.totalDist=totalDist/iNM_MULFACTOR;
    	dbInfo.totalDistTimerPaused = timer_PausedDistTotal/iNM_MULFACTOR;
    	dbInfo.eleMin=dbInfo.minEle;
    	dbInfo.eleMax=dbInfo.maxEle;
           
    	if (iNumRecords>0)
    	{
        	dbInfo.totalsFlags|=0xC5;
    	}

    	c.close();
    	
	    closeSQLDatabase();
		return dbInfo;
	}

 
	/**
	 * Copies the live points of track sourceDBID in sourceDB into track destDBID of destDB and
	 * returns how many.
	 */
	private int archiveTrackRecords(long sourceDBID, long destDBID, SQLiteDatabase sourceDB, SQLiteDatabase destDB, boolean bCleanOnly)
	{
		// Passing setValues makes copyRows give each point a new id and the destination dbID.
		ContentValues cv = new ContentValues();
		cv.put("dbID", Long.valueOf(destDBID));
		return copyRows(sourceDB, destDB, "points", "dbID=? and (deleted=0)", new String[]{Long.toString(sourceDBID)}, cv);
	}
	
	/**
	 * The values of the cursor's current row by column name, each in its stored type.
	 */
	private static ContentValues rowValues(Cursor c)
	{
		// Integers stay Long and reals stay Double, so copied rows keep their storage class. Any
		// other type, text included, is read with getString.
		ContentValues cv = new ContentValues();
		for (int i=0; i<c.getColumnCount(); i++)
		{
			String col=c.getColumnName(i);
			switch (c.getType(i))
			{
				case Cursor.FIELD_TYPE_INTEGER: cv.put(col, Long.valueOf(c.getLong(i))); break;
				case Cursor.FIELD_TYPE_FLOAT: cv.put(col, Double.valueOf(c.getDouble(i))); break;
				case Cursor.FIELD_TYPE_NULL: cv.putNull(col); break;
				default: cv.put(col, c.getString(i));
			}
		}
		return cv;
	}

	/**
	 * Missing or null values count as 0, so a row without deleted counts as live and a row without
	 * modifiedDate as older than any stamped row.
	 */
	private static long longValue(ContentValues cv, String key)
	{
		Long value=cv.getAsLong(key);
		return value==null ? 0 : value.longValue();
	}

	/**
	 * Copies the rows of table that match where from fromDB to toDB and returns how many. With
	 * setValues null each row keeps its id, replacing an earlier copy; otherwise it gets a new id
	 * and the columns of setValues.
	 */
	private static int copyRows(SQLiteDatabase fromDB, SQLiteDatabase toDB, String table, String where, String[] args, ContentValues setValues)
	{
		// replace deletes a row with the same id before inserting, which lets repeated backups
		// overwrite earlier copies. insert and replace return -1 on failure, so num counts only
		// rows written.
		int num=0;
		Cursor c=fromDB.query(table, null, where, args, null, null, null);
		while (c.moveToNext())
		{
			ContentValues cv=rowValues(c);
			long id;
			if (setValues==null) id=toDB.replace(table, null, cv);
			else
			{
				cv.remove("id");
				cv.putAll(setValues);
				id=toDB.insert(table, null, cv);
			}
			if (id!=-1) num++;
		}
		c.close();
		return num;
	}

	/**
	 * Soft-deletes (deleted, status and modifiedDate set) or, when bPermanent, removes the live
	 * points of sdb that match where; returns how many.
	 */
	private static int deletePoints(SQLiteDatabase sdb, String where, String[] args, long deleted, boolean bPermanent)
	{
		where="("+where+") and (deleted=0)";
		// The added deleted=0 test means a point keeps the stamp of its first deletion.
		if (bPermanent) return sdb.delete("points", where, args);
		ContentValues cv = new ContentValues();
		cv.put("deleted", Long.valueOf(deleted));
		cv.put("status", Integer.valueOf(1));
		cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));
		return sdb.update("points", cv, where, args);
	}

	/**
	 * Deletes the live databases of sdb that match where together with their points, as
	 * deleteDatabase does, or removes them when bPermanent; returns how many databases.
	 */
	private static int deleteDatabases(SQLiteDatabase sdb, String where, String[] args, boolean bPermanent)
	{
		long now=System.currentTimeMillis() / 1000;
		where="("+where+") and (deleted=0)";
		// Points are handled first, because their subquery selects headers by the same live
		// filter, which would match nothing once the headers are marked. args fills the
		// placeholders of where in both statements, and points get the current time as their
		// deleted value.
		deletePoints(sdb, "dbID in (select id from databases where "+where+")", args, now, bPermanent);
		if (bPermanent) return sdb.delete("databases", where, args);
		ContentValues cv = new ContentValues();
		cv.put("deleted", Long.valueOf(now));
		cv.put("status", Integer.valueOf(1));
		cv.put("modifiedDate", Long.toString(now));
		return sdb.update("databases", cv, where, args);
	}

	/**
	 * The database file sDir+sFileName, or this connection's own file when no other file is named.
	 * The caller holds the connection and closes a returned handle other than db.
	 */
	private SQLiteDatabase openDBFile(String sDir, String sFileName)
	{
		// Callers compare the result with db before closing it, since the main connection is
		// closed only through closeSQLDatabase.
		if (sDir==null || sFileName==null || (sDir+sFileName).equals(getDatabaseFullName())) return db;
		return SQLiteDatabase.openDatabase(sDir+sFileName, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Merge bookkeeping kept in the file itself, so that it travels with the copies on the flash
	 * drives: "version" (setMergeDBVersion), "session" (the open merge session, 0 when none),
	 * "lastMerge" (when a file was last merged) and "merged/<source>" (the session in which that
	 * source was merged).
	 */
	private static final String CREATE_TABLE_MERGEINFO = "create table if not exists mergeinfo (name text primary key, value bigint)";

	/**
	 * Reads one mergeinfo value by name and creates the table on first use. Returns 0 when the
	 * name is missing or on error, so for "session" 0 means no session is open.
	 */
	private long getMergeValue(String name)
	{
		long value=0;
		if (getSQLDatabase(null)==false) return 0;
		try
		{
			db.execSQL(CREATE_TABLE_MERGEINFO);
			Cursor c=db.query("mergeinfo", new String[]{"value"}, "name=?", new String[]{name}, null, null, null);
			if (c.moveToFirst()) value=c.getLong(0);
			c.close();
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "getMergeValue error: ", e);
		}
		closeSQLDatabase();
		return value;
	}

	private void setMergeValue(String name, long value)
	{
		if (getSQLDatabase(null)==false) return;
		try
		{
			db.execSQL(CREATE_TABLE_MERGEINFO);
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("value", Long.valueOf(value));
			// name is the primary key, so replace keeps one row per name.
			db.replace("mergeinfo", null, cv);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "setMergeValue error: ", e);
		}
		closeSQLDatabase();
	}

	public void setMergeDBVersion(long mergeVersion)
	{
		setMergeValue("version", mergeVersion);
	}
	
	/**
	 * How many sources were merged in the session that started at mergeVersion.
	 */
	public int getMergedCount(Context conn, long mergeVersion)
	{
		int iCount=0;
		if (getSQLDatabase(conn)==false) return 0;
		try
		{
			db.execSQL(CREATE_TABLE_MERGEINFO);
			// LIKE with merged/% matches every source key; only those whose value equals
			// mergeVersion are counted.
			iCount=(int)DatabaseUtils.queryNumEntries(db, "mergeinfo", "name like ? and value=?", new String[]{"merged/%", Long.toString(mergeVersion)});
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "getMergedCount error: ", e);
		}
		closeSQLDatabase();
		return iCount;
	}

	public long getLastMergeDate(Context conn)
	{
		return getMergeValue("lastMerge");
	}
	

	/**
	 * Returns the stamp (epoch seconds) of the open merge session, opening one when none is open,
	 * and starts the merge totals from 0.
	 */
	long startMergeSessionDateStamp(Context conn)
	{
		// A nonzero stored stamp is returned unchanged, so several merges before
		// finishMergeSession share one stamp, while each call zeroes the totals again.
		long stampDate=getMergeValue("session");
		if (stampDate==0)
		{
			stampDate=System.currentTimeMillis() / 1000;
			setMergeValue("session", stampDate);
		}
		mergeTotalNewPoints=0;
		mergeTotalUpdatePoints=0;
		mergeTotalTracks=0;
		return stampDate;
	}
	
    /**
     * When the file dbName of the data folder was written (milliseconds), 0 when there is none.
     */
    public long getDatabaseDateStamp(String dbName)
    {
		File f=new File(Globals.getMassDir()+dbName);
		// Directories and missing files give 0.
		return f.isFile() ? f.lastModified() : 0;
    }

	/**
	 * Writes the databases and points whose status marks them changed (with the databases of
	 * changed points) into the database file sDir+sDirSuffix, under their own ids, so a later
	 * backup replaces what an earlier one wrote of the same rows. Returns 0, or -1 on failure.
	 */
	public int backupOnlyChanges(Context conn, String sDir, String sDirSuffix, String sMergeFileName, String sMergeDefPath, String sMergeDefSubDB, long dbToolInstallOS)
	{
		// The destination gets both tables if they are missing, and the copy runs in one
		// transaction there. Status flags stay set here, so clearAllRecordUpdateFlags decides when
		// the changes count as saved.
		if (getSQLDatabase(conn)==false) return -1;
		int iStatus=0;
		SQLiteDatabase destDB=null;
		try
		{
			destDB=SQLiteDatabase.openOrCreateDatabase(sDir+sDirSuffix, null);
			destDB.execSQL(CREATE_TABLE_DATABASES);
			destDB.execSQL(CREATE_TABLE_POINTS);
			beginTransaction(destDB);
			// Headers go first and include those of changed points, so every copied point has its
			// header in the destination.
			copyRows(db, destDB, "databases", "status!=0 or id in (select dbID from points where status!=0)", null, null);
			copyRows(db, destDB, "points", "status!=0", null, null);
			endTransaction(destDB);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "backupOnlyChanges error: ", e);
			iStatus=-1;
		}
		if (destDB!=null) destDB.close();
		closeSQLDatabase();
		return iStatus;
	}
	

	/**
	 * Marks every database and point unchanged (status 0). The table keeps one change flag, so
	 * new and updated records are cleared alike. Returns 0, or -1 on failure.
	 */
	public int clearAllRecordUpdateFlags(Context conn, boolean clearAll, boolean clearOnlyNew, boolean clearOnlyUpdated)
	{
		if (getSQLDatabase(conn)==false) return -1;
		int iStatus=0;
		try
		{
			// Clears status in both tables in two updates; a failure in either returns -1.
			ContentValues cv = new ContentValues();
			cv.put("status", Integer.valueOf(0));
			db.update("databases", cv, "status!=0", null);
			db.update("points", cv, "status!=0", null);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "clearAllRecordUpdateFlags error: ", e);
			iStatus=-1;
		}
		closeSQLDatabase();
		return iStatus;
	}
	
	
	public int finishMergeSession(Context conn)
	{
		setMergeValue("session", 0);
		return 0;
	}
	
	boolean databaseHasChanges(Context conn)
	{
		if (getSQLDatabase(conn)==false) return false;
		// True when any header or point, soft-deleted ones included, has status set.
		boolean bChanged=DatabaseUtils.queryNumEntries(db, "databases", "status!=0", null)>0
				|| DatabaseUtils.queryNumEntries(db, "points", "status!=0", null)>0;
		closeSQLDatabase();
		return bChanged;
	}

	/**
	 * The route points named sOldName (other than point ptId) take the name sNewName, when given,
	 * and the position of point ptId. Returns the ids of the route databases changed, or null.
	 */
	public long[] updateAllRoutesWithModifiedPoint(Context conn, String sOldName, long ptId, String sNewName)
	{
		if (sOldName==null || getSQLDatabase(conn)==false) return null;
		long[] idList=null;
		try
		{
			String[] ptArgs={Long.toString(ptId)};
			ContentValues cv = new ContentValues();
			// If point ptId does not exist, only the new name, status and date are applied.
			Cursor c=db.query("points", new String[]{"latitude", "longitude", "elevation"}, "id=?", ptArgs, null, null, null);
			if (c.moveToFirst())
			{
				cv.put("latitude", Double.valueOf(c.getDouble(0)));
				cv.put("longitude", Double.valueOf(c.getDouble(1)));
				cv.put("elevation", Double.valueOf(c.getDouble(2)));
			}
			c.close();
			if (sNewName!=null) cv.put("name", sNewName);
			cv.put("status", Integer.valueOf(1));
			cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));

			String where="name=? and id!=? and (deleted=0) and dbID in (select id from databases where type=? and subtype=? and (deleted=0))";
			String[] args={sOldName, Long.toString(ptId), Integer.toString(UserTrackDBType), Integer.toString(SUBDBTYPE_ROUTE)};
			// The distinct dbIDs are read before the update, while the rows still match the old
			// name.
			c=db.query(true, "points", new String[]{"dbID"}, where, args, null, null, null, null);
			if (c.getCount()>0)
			{
				idList=new long[c.getCount()];
				// moveToNext starting before the first row visits each of the getCount rows once.
				for (int i=0; c.moveToNext(); i++) idList[i]=c.getLong(0);
				db.update("points", cv, where, args);
			}
			c.close();
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "updateAllRoutesWithModifiedPoint error: ", e);
		}
		closeSQLDatabase();
		return idList;
	}
	
	/**
	 * Soft-deletes the live points named szPointName in every live route database and returns how
	 * many. Returns -1 when there are no routes.
	 */
	public int deleteAllRoutePointsByName(Context conn, String szDBName, String szPointName, long deleted)
	{
		if (getSQLDatabase(conn)==false) return -1;

		String dnames[] = {"id", "name", "type", "subtype"};
		Cursor c=db.query("databases", dnames, "type="+UserTrackDBType+" and subtype="+SUBDBTYPE_ROUTE+" AND (deleted=0)", null, null, null, null);
		if (c==null)
		{
			Globals.LogD(TAG, "getDatabasesDBInfo: NULL Cursor");
			closeSQLDatabase();
			return -1;
		}
		int iNumRecords=0;
		try
		{
			iNumRecords=c.getCount();
		} catch (Exception e)
		{
			e.printStackTrace();
			iNumRecords=0;
		}
		if (iNumRecords<=0)
		{
			c.close();
			closeSQLDatabase();
			return -1;
		}

		c.moveToFirst();
		String sSQLName=DatabaseUtils.sqlEscapeString(szPointName);
		int iNumDeleted=0;
		for (int i=0; i<iNumRecords; i++)
		{
			int dbID=c.getInt(c.getColumnIndex("id"));

			ContentValues cv = new ContentValues();
			cv.put("deleted", Long.valueOf(deleted));
			cv.put("modifiedDate", Long.valueOf(System.currentTimeMillis() / 1000));
			cv.put("status", Integer.valueOf(1));
			int num=db.update("points", cv, "dbID="+dbID+" AND name="+sSQLName+" and (deleted=0)", null);
			if (num>0) iNumDeleted+=num;
			c.moveToNext();
		}
		c.close();
		closeSQLDatabase();
		return iNumDeleted;
	}
 
	
	
	/**
	 * Deletes the trap points (icon "Trap") of database dbID, or of every database when dbID is 0,
	 * whose name matches sNameWhere with sName; returns how many, or -1.
	 */
	private int deleteTraps(Context conn, long dbID, String sNameWhere, String sName, long deleted, boolean bPermanent)
	{
		if (sName==null || getSQLDatabase(conn)==false) return -1;
		String where="iconID=? and "+sNameWhere;
		String[] args={"Trap", sName};
		// sNameWhere holds one placeholder, filled by sName. When the search is limited to one
		// database, args is rebuilt with dbID as the third value.
		if (dbID!=0)
		{
			where+=" and dbID=?";
			args=new String[]{"Trap", sName, Long.toString(dbID)};
		}
		int num=deletePoints(db, where, args, deleted, bPermanent);
		closeSQLDatabase();
		return num;
	}
	
	/**
	 * Deletes the traps named like the route point, in whatever database they are.
	 */
	public int deleteTrapForRoutePoint(Context conn, String szPointName, boolean bCleanTable)
	{
		// bCleanTable is passed on as bPermanent, so true removes the rows and false soft-deletes
		// them.
		return (int)deleteTrapByName(conn, 0, szPointName, bCleanTable);
	}
	
	/**
	 * XX traps are the traps whose name starts with "XX", the mark of a trap taken out.
	 */
	public int deleteAllXXTrapsInRouteSub(Context conn, long dbID, int dbType, int dbSubType, long deleted, boolean bPermanentDel)
	{
		return deleteTraps(conn, dbID, "name like ?", "XX%", deleted, bPermanentDel);
	}
	
	public int deleteAllXXTrapsInRoute(Context conn, long dbID, int dbType, int dbSubType, boolean bPermanentDel)
	{
		return deleteAllXXTrapsInRouteSub(conn, dbID, dbType, dbSubType, System.currentTimeMillis() / 1000, bPermanentDel);
	}

	public int deleteAllTrapsInRoute(Context conn, long dbID, int dbType, int dbSubType, boolean bPermanentDel, boolean bCleanOnly)
	{
		// ifnull makes the pattern % also match traps with a null name, so every live trap of the
		// database is deleted.
		return deleteTraps(conn, dbID, "ifnull(name,'') like ?", "%", System.currentTimeMillis() / 1000, bPermanentDel);
	}
    
    
    /**
     * Deletes the disabled (hidden) databases of the type with their points; returns how many.
     */
    public int deleteAllDisabledDatabases(Context conn, int dbType, int dbSubType, boolean bPermanentDel)
    {
		if (getSQLDatabase(conn)==false) return -1;
		// Soft-deletes, or removes when bPermanentDel, the live headers of that type and subtype
		// whose disabled column is set, together with their live points.
		int num=deleteDatabases(db, "type=? and subtype=? and disabled!=0", new String[]{Integer.toString(dbType), Integer.toString(dbSubType)}, bPermanentDel);
		closeSQLDatabase();
		return num;
    }
    
	/**
	 * Removes every track with its points from the database file srcDir+srcFileName (this file
	 * when none is named); returns how many tracks, or -1.
	 */
	public int deleteNavTracks(Context conn, String srcDir, String srcFileName)
	{
		if (getSQLDatabase(conn)==false) return -1;
		int num=-1;
		SQLiteDatabase srcDB=null;
		try
		{
			srcDB=openDBFile(srcDir, srcFileName);
			// The rows are always removed, not soft-deleted; routes and other types stay.
			num=deleteDatabases(srcDB, "type=? and subtype=?", new String[]{Integer.toString(UserTrackDBType), Integer.toString(SUBDBTYPE_TRACK)}, true);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "deleteNavTracks error: ", e);
		}
		if (srcDB!=null && srcDB!=db) srcDB.close();
		closeSQLDatabase();
		return num;
	}
	    
	public int deleteAllXXTraps(Context conn, boolean dbPermanentDel)
	{
		return deleteTraps(conn, 0, "name like ?", "XX%", System.currentTimeMillis() / 1000, dbPermanentDel);
	}
	
	/**
	 * Deletes the traps named sPointName in database dbID (every database when dbID is 0) and
	 * returns how many.
	 */
	public long deleteTrapByName(Context conn, long dbID, String sPointName, boolean bPermanent)
	{
		return deleteTraps(conn, dbID, "name=?", sPointName, System.currentTimeMillis() / 1000, bPermanent);
	}
	
	/**
	 * Moves the tracks of the database file srcDir+srcFileName (this file when none is named)
	 * whose points were last written more than numDaysToKeep days ago (all tracks for 0) into the
	 * database file archiveDir+archiveFileName, created when missing, and deletes them from the
	 * source. Returns 0, -2 when a track could not be archived, -1 on failure.
	 */
	public int archiveTracks(Context conn, String srcDir, String srcFileName, String archiveDir, String archiveFileName,
			String password, boolean bDoNamed, boolean bPermanentDel,
			boolean bClearProgDialog, int numDaysToKeep)
	{
		if (getSQLDatabase(conn)==false) return -1;
		int iStatus=0;
		SQLiteDatabase srcDB=null;
		SQLiteDatabase destDB=null;
		boolean bSrcTransaction=false;
		try
		{
			srcDB=openDBFile(srcDir, srcFileName);
			destDB=SQLiteDatabase.openOrCreateDatabase(archiveDir+archiveFileName, null);
			destDB.execSQL(CREATE_TABLE_DATABASES);
			destDB.execSQL(CREATE_TABLE_POINTS);
			// Example: numDaysToKeep 30 selects tracks whose newest live point was modified
			// 2,592,000 seconds ago or earlier. Tracks without live points compare as 0 and always
			// qualify.
			String cutoff=Long.toString(System.currentTimeMillis() / 1000 - numDaysToKeep*86400L);
			Cursor c=srcDB.query("databases", null, "type=? and subtype=? and (deleted=0) and "
					+ "ifnull((select max(modifiedDate) from points where dbID=databases.id and deleted=0),0)<=cast(? as integer)",
					new String[]{Integer.toString(UserTrackDBType), Integer.toString(SUBDBTYPE_TRACK), cutoff}, null, null, null);
			// The headers are loaded into memory and the cursor closed before the loop deletes
			// from the same table.
			Vector<ContentValues> tracks=new Vector<ContentValues>();
			while (c.moveToNext()) tracks.add(rowValues(c));
			c.close();

			beginTransaction(destDB);
			// When the source is this file, the transaction is opened directly on db, outside the
			// inTransaction counter.
			bSrcTransaction=beginTransaction(srcDB);
			for (ContentValues cv : tracks)
			{
				long srcID=longValue(cv, "id");
				cv.remove("id");
				// The archive assigns its own id, and archiveTrackRecords points the copied points
				// at it. A failed header insert sets -2 and leaves that track in the source.
				long destID=destDB.insert("databases", null, cv);
				if (destID==-1) iStatus=-2;
				else
				{
					archiveTrackRecords(srcID, destID, srcDB, destDB, false);
					deleteDatabases(srcDB, "id=?", new String[]{Long.toString(srcID)}, bPermanentDel);
				}
			}
			endTransaction(destDB);
			if (bSrcTransaction) endTransaction(srcDB);
			bSrcTransaction=false;
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "archiveTracks error: ", e);
			// Ending a transaction without setTransactionSuccessful rolls it back, so after an
			// exception neither file keeps part of the archive.
			if (destDB!=null && destDB.inTransaction()) destDB.endTransaction();
			if (bSrcTransaction) srcDB.endTransaction();
			iStatus=-1;
		}
		if (destDB!=null) destDB.close();
		if (srcDB!=null && srcDB!=db) srcDB.close();
		closeSQLDatabase();
		return iStatus;
	}
	
	public int archiveTracks(Context conn, String sDir, String sDirSuffix, String activityName,String selDBName,
			boolean bAllActivities, boolean bPermanentDel, boolean bClearProgDialog, int dbType)
	{
		return archiveTracks(conn, sDir, sDirSuffix, activityName, selDBName, null, bAllActivities, bPermanentDel, bClearProgDialog, dbType);
	}

	/**
	 * Removes the soft-deleted databases and points from the database file
	 * szDeviceStagingDir+szDirSuffix (callers name this file); returns how many rows, or -1.
	 */
	public int purgeDeleted(Context conn, String szDeviceStagingDir, String szDirSuffix)
	{
		// The count adds the headers and the points removed. When no file is named, this file is
		// purged.
		if (getSQLDatabase(conn)==false) return -1;
		int num=-1;
		SQLiteDatabase srcDB=null;
		try
		{
			srcDB=openDBFile(szDeviceStagingDir, szDirSuffix);
			num=srcDB.delete("databases", "deleted!=0", null);
			num+=srcDB.delete("points", "deleted!=0", null);
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "purgeDeleted error: ", e);
		}
		if (srcDB!=null && srcDB!=db) srcDB.close();
		closeSQLDatabase();
		return num;
	}
	
	
    /**
     * Recalculates bounds, count and totals of every database from its points, as getDBInfo does
     * for one; databases without points keep their header.
     */
    public int recalcAllDatabases(Context conn)
    {
		if (getSQLDatabase(conn)==false) return -1;
		// 0xFFFF skips the DB_ flag filters, so every live header is returned. Unlike getDBInfo,
		// every one is rewritten, not only those with missing bounds, and the flags calcDBStats
		// produced are stored.
		DBInfoType dbList[]=getDatabasesDBInfo(conn, null, null, 0, 0, null, null, 0xFFFF);
		for (int i=0; dbList!=null && i<dbList.length; i++)
		{
			DBInfoType dbInfo=dbList[i];
			String sSort="longitude ASC";
			if (dbInfo.type==UserTrackDBType)
				sSort="newtimeStamp ASC";
			DBInfoType dbTemp=calcDBStats(conn, dbInfo.type, dbInfo.id, sSort);
			if (dbTemp!=null)
			{
				writeDatabaseHeader(conn, dbInfo.id, dbInfo.desc, null, dbInfo.activity, dbTemp.latitudeTL, dbTemp.longitudeTL, dbTemp.latitudeBR, dbTemp.longitudeBR,
						dbInfo.DBattributes, dbTemp.numRecords, dbTemp.totalDist, dbTemp.totalTime, dbTemp.maxSpeed, dbTemp.totalsFlags, dbTemp.totalDistTimerPaused, dbTemp.totalTimeTimerPaused, dbTemp.eleMin, dbTemp.eleMax, dbInfo.targetPointName,false,true,false);
			}
		}
		closeSQLDatabase();
		return 0;
    }
    
    /**
     * Finds the live header named szDBName, rewrites its point timestamps through repairDBPoints
     * and, when bUpdateDBInfo is set, lets getDBInfo recalculate the header. startingTS is passed
     * on as the first row index to rewrite and startTimeStamp as the first stamp.
     */
    public int repairDB(Context conn, String szDBName, boolean bUpdateDBInfo, long startingTS, long startTimeStamp, long timeIncrement)
    {   
    	DBInfoType dbInfo;
        int  iNumRecords = 0;
    	String sOrderBy;
    	int      iStatus;
    	Cursor   c;

        iStatus = 0;

		if (getSQLDatabase(conn)==false) return -1;
	    
		String sSQLName = DatabaseUtils.sqlEscapeString(szDBName);
 
    	String where="name="+sSQLName + " AND (deleted=0)";
	    
		c=db.query("databases", getDatabaseFieldList(), where, null, null, null, null);
    	if (c==null)
    	{
    		closeSQLDatabase();
    		return -1;
    	}
	    iNumRecords=0;
        try
        {
	        iNumRecords=c.getCount();
        }
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 iNumRecords=0;		 
		 }
	    if (iNumRecords<1)
	    {
	        c.close();
	        c=null;
	        closeSQLDatabase();
	    	return -1;
	    }
    	c.moveToFirst();

    	dbInfo = parseDBInfoType(c);

		switch (dbInfo.type)
		{
	    	// Routes are ordered by their current newtimeStamp and tracks by creationDate, so
	    	// track stamps are rebuilt in creation order.
	    	case UserTrackDBType: //track
	    		if (dbInfo.subtype==SUBDBTYPE_ROUTE)
	    			sOrderBy="newtimeStamp ASC";
	    		else
	    			sOrderBy="creationDate ASC";
	    		break;
	    	default:
	    		sOrderBy="longitude ASC";
	    		break;
	    }
		
		iStatus = repairDBPoints(conn, dbInfo.type, dbInfo.id,sOrderBy, startingTS, startTimeStamp,timeIncrement);
		
		c.close();

		if (iStatus==0 && bUpdateDBInfo)
		{ //updates the header if it needs an update
			getDBInfo(conn, dbInfo.type, dbInfo.subtype,szDBName,dbInfo.id, bUpdateDBInfo);
		}
		closeSQLDatabase();
	    return iStatus;		
    }

	

    public int rebuildTimeStamps(Context conn, String szDBName,long dbID, long rebuildStartID, long startingTS,long timeIncrement)
    {
    	// rebuildStartID becomes the first row index and startingTS the first stamp; szDBName
    	// selects the database.
    	return repairDB(conn, szDBName, false,rebuildStartID,startingTS,timeIncrement);
    }

    
    /**
     * For tracks, assigns newtimeStamp = startingTS + k*timeIncrement to the rows from startingIdx
     * on, in sOrderBy order; other types are left unchanged. Example: startingIdx 2, startingTS
     * 1000 and increment 5 give rows 2, 3 and 4 the stamps 1000, 1005 and 1010. status is not set
     * on the changed rows. Returns -1 when there are no points.
     */
    public int repairDBPoints(Context conn, int dbType, long dbID,String sOrderBy, long startingIdx, long startingTS,long timeIncrement)
    {
    	Cursor c;
        int iNumRecords;
        int recordID;

		if (getSQLDatabase(conn)==false) return -1;

        c=getPointsCursor(conn, dbType, 0,dbID,sOrderBy,0,null,false,1,0);
    	if (c==null)
    	{
    		closeSQLDatabase();
    		return -1;
    	}
        iNumRecords=0;
    	try
    	{
            iNumRecords=c.getCount();
    	}
		catch (Exception e)
		 {
			 e.printStackTrace();
			 iNumRecords=0;		 
		 }
        if (iNumRecords<=0) //cant repair with no points
        {
	        c.close();
        	c=null;
        	closeSQLDatabase();
        	return -1;
        }
        if (beginTransaction()==false)
        {
        	c.close();
        	closeSQLDatabase();
        	return -1;
        }
        	
    	c.moveToFirst();

        for (int i=0; i<iNumRecords; i++)
        {
        	if (dbType==UserTrackDBType && i>=startingIdx) //only track timestamps are adjusted
        	{
        		recordID=c.getInt(0);

	        	ContentValues cv = new ContentValues();
                cv.put("newtimeStamp", Long.valueOf(startingTS));
        		cv.put("modifiedDate",Long.valueOf(System.currentTimeMillis() / 1000));

	    		db.update("points", cv, "id="+recordID, null);
	    		startingTS+=timeIncrement;
        	}
        	
    		c.moveToNext();
        }
        endTransaction();
        c.close();
    	closeSQLDatabase();
    	return 0;
    }

    
	/**
	 * Copies the file in 4096-byte chunks. On an IOException both streams are closed, the partial
	 * destination is deleted and -1 is returned.
	 */
	private int copyDatabase(String fromFile, String toFile)
	{
		int iStatus=0;

	    InputStream dbInput=null;
	    OutputStream dbOutput=null;
	    try
	    {
	    	dbInput=new FileInputStream(fromFile);
	    	
	    	// Open the empty db as the output stream
	    	dbOutput = new FileOutputStream(toFile);
	    	
	    	// transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[4096];
	    	int length;
	    	while ((length = dbInput.read(buffer)) >0)
	    	{
	    		dbOutput.write(buffer, 0, length);
	    	}
	
	    	// Close the streams
	    	dbOutput.flush();
	    	dbOutput.close();
	    	dbInput.close();
	    }
	    catch (IOException e)
	    {
	    	Globals.Log(TAG, "CopyDatabase error: " + toFile + " "+e.getMessage());
	    	e.printStackTrace();
	    	iStatus=-1;
	    	try { if (dbOutput!=null) dbOutput.close(); } catch (IOException e2) {}
	    	try { if (dbInput!=null) dbInput.close(); } catch (IOException e2) {}
	    } 
	    if (iStatus!=0)
	    {
	    	File out=new File(toFile);
	    	out.delete();
	    }
	    return iStatus;
	}
    
    /**
     * While a backup or restore holds dbLocked, waits in 500 ms steps up to DB_LOCKED_TIMEOUT,
     * then clears the lock itself. Under gTransactionState it returns true without touching the
     * counter. Otherwise it starts a transaction on db only when none is open, so db must be open.
     * Returns false when beginning fails.
     */
    public boolean beginTransaction()
    {
    	if (dbLocked>=1)
    	{
    		long t2;
    		t2=System.currentTimeMillis();
    		
    		while (dbLocked>=1 && (System.currentTimeMillis() < (t2+DB_LOCKED_TIMEOUT)))
    		{
    	    	try
    	    	{
    	    		Thread.sleep(500);
    	    		Globals.LogD(TAG, "Waiting for dbLock 2: " +System.currentTimeMillis() +" "+ t2);
    	    	}
    	    	catch (Exception e) {}
    		}
    		if (dbLocked>=1)
    		{
        		Globals.Log(TAG, "getSQLDatabase TIMEOUT waiting for unlock");
        		dbLocked=0;
    		}
    	}
    	//in transaction
    	if (gTransactionState==true)
    	{
    		return true;
    	}
    	try
    	{
	        if (inTransaction==0)
	        {
	        	db.beginTransaction();
	            inTransaction++;
	        }
    	}
    	catch (Exception e)
    	{
	    	Globals.LogException(TAG, "ERROR beginTransaction.", e);
			return false;
    	}
    	
        return true;
    }
    
    /**
     * For a second database handle: there is no counter and no lock wait. Pair it with
     * endTransaction(SQLiteDatabase).
     */
    public boolean beginTransaction(SQLiteDatabase otherDB)
    {
    	try
    	{
    		otherDB.beginTransaction();
    		
    	}
    	catch (Exception e)
    	{
	    	Globals.LogException(TAG, "ERROR beginTransaction.", e);
			return false;
    	}
        return true;
    }

    
    /**
     * Always marks the transaction successful, so ending it commits.
     */
    public void endTransaction(SQLiteDatabase otherDB)
    {
    	try
    	{
    		otherDB.setTransactionSuccessful();
    		otherDB.endTransaction();
    		
    	}
    	catch (Exception e)
    	{
	    	Globals.LogException(TAG, "ERROR endTransaction.", e);
    	}
    }

    
    /**
     * Commits when exactly one level is open. Higher counts are only decremented, and a count of 0
     * does nothing. Every transaction ended here is marked successful, so this path always
     * commits.
     */
    public void endTransaction()
    {
    	if (inTransaction==1)
    	{
        	inTransaction--;
        	try
        	{    	
	        	db.setTransactionSuccessful();
	        	db.endTransaction();
        	}
		    catch (Exception e)
	    	{
		    	Globals.LogException(TAG, "ERROR endTransaction.", e);
	    	}
    	}
    	else if (inTransaction>0)
    	{
    		inTransaction--;
    	}
    }


    
    private void dropPointsIndex()
    {
    	db.execSQL("drop index if  exists points.longitude");
    	db.execSQL("drop index if  exists points.name");
    	db.execSQL("drop index if  exists points.newtimeStamp");
    	
    }

    /**
     * Creates the point indexes used by the dbID filter and the longitude, name and newtimeStamp
     * sorts; if not exists makes repeated calls harmless.
     */
    private void initPointsIndex()
    {
    	db.execSQL("create index if not exists dbID ON points (dbID)");
    	db.execSQL("create index if not exists longitude ON points (longitude)"); 	
    	db.execSQL("create index if not exists name ON points (name)");
    	db.execSQL("create index if not exists newtimeStamp ON points (newtimeStamp)");
    }

    
	/**
	 * Uses the spherical law of cosines to get the central angle in arc minutes, one arc minute of
	 * a great circle being one nautical mile. Example: (0,0) to (0,1) gives acos(cos 1°) = 1°,
	 * that is 60. When the longitude difference exceeds 180°, only that difference in arc minutes
	 * is returned.
	 */
	double CalcCourseDistance(double lat1, double lon1, double lat2, double lon2)
	{
	    double nm;
	    double cosLoc;

	    if (lat1==lat2 && lon1==lon2)
	    {
	        return 0.0;
	    }

	    lat1=lat1 * Math.PI/180.0;
	    lat2=lat2 * Math.PI/180.0;
	    lon1=lon1 * Math.PI/180.0;
	    lon2=lon2 * Math.PI/180.0;
	    
	    if (Math.abs(lon1-lon2)>Math.PI)
	    {
	        nm=((Math.abs(lon1-lon2) * 180.0 * 60.0 ) / Math.PI);
	    }
	    else
	    {
	        cosLoc=Math.cos(lon1-lon2);
	        nm=((Math.acos(Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*cosLoc) * 180.0 * 60.0) / Math.PI);
	    }
	    return nm;
	}


	public long getMergeSession(Context conn)
	{
		// Returns 0 when no merge session is open.
		return getMergeValue("session");
	}

	
	public int decryptDatabases(Context conn)
	{
		return 0;
	}
	
	
	/**
	 * Merges the database file srcDir+srcFileName, a copy of this file kept by another device
	 * (srcName), into this file. Databases are matched by name, type and subtype, and their points
	 * by name and newtimeStamp. Missing ones are added (live ones, when bInsertNew); matched ones
	 * take the other copy's values when overwriteExisting and that copy was modified later. The
	 * counts go to mergeReportString and the merge totals, and srcName is recorded as merged in
	 * session mergeSession. Returns 0, or -1 on failure.
	 */
	public int mergeDatabase(Context conn, final String srcDir, final String srcFileName, final String dstOperName,final String srcName, final String packedLicense,long mergeSession, final boolean overwriteExisting, final boolean bDoNamed,final boolean bInsertNew,final boolean bArchive)
	{
		if (getSQLDatabase(conn)==false) return -1;
		int iStatus=0;
		int numNew=0, numUpdated=0, numDBs=0;
		SQLiteDatabase srcDB=null;
		try
		{
			srcDB=openDBFile(srcDir, srcFileName);
			beginTransaction();
			// Source headers with a null name are skipped.
			Cursor c=srcDB.query("databases", null, "name is not null", null, null, null, null);
			while (c.moveToNext())
			{
				ContentValues cv=rowValues(c);
				String srcID=cv.getAsString("id");
				cv.remove("id");
				long destID=-1;
				long destModified=0;
				// Ordering by deleted and then id descending prefers a live header over a deleted
				// one, and among equals the newest id.
				Cursor d=db.query("databases", new String[]{"id", "modifiedDate"}, "name=? and type=? and subtype=?",
						new String[]{cv.getAsString("name"), String.valueOf(cv.get("type")), String.valueOf(cv.get("subtype"))}, null, null, "deleted, id desc");
				if (d.moveToFirst())
				{
					destID=d.getLong(0);
					destModified=d.getLong(1);
				}
				d.close();
				if (destID==-1)
				{
					// A header missing here is added only when bInsertNew is set and the header is
					// live in the source; otherwise its points are skipped too.
					if (bInsertNew==false || longValue(cv, "deleted")!=0) continue;
					destID=db.insert("databases", null, cv);
					numDBs++;
				}
				else if (overwriteExisting && longValue(cv, "modifiedDate")>destModified)
					db.update("databases", cv, "id=?", new String[]{Long.toString(destID)});

				// Existing points are keyed by name and newtimeStamp as text, for example
				// "WP001|1234". A null name or stamp becomes the text null on both sides, so such
				// points still match each other.
				HashMap<String, long[]> destPoints=new HashMap<String, long[]>();
				Cursor p=db.query("points", new String[]{"name", "newtimeStamp", "id", "modifiedDate"}, "dbID=?", new String[]{Long.toString(destID)}, null, null, null);
				while (p.moveToNext()) destPoints.put(p.getString(0)+"|"+p.getString(1), new long[]{p.getLong(2), p.getLong(3)});
				p.close();
				// Source points include soft-deleted ones, so an update can carry a deletion
				// across, while new points are added only when live.
				p=srcDB.query("points", null, "dbID=?", new String[]{srcID}, null, null, null);
				while (p.moveToNext())
				{
					ContentValues pv=rowValues(p);
					pv.remove("id");
					pv.put("dbID", Long.valueOf(destID));
					long[] dest=destPoints.get(pv.getAsString("name")+"|"+pv.getAsString("newtimeStamp"));
					if (dest==null)
					{
						if (bInsertNew && longValue(pv, "deleted")==0 && db.insert("points", null, pv)!=-1) numNew++;
					}
					else if (overwriteExisting && longValue(pv, "modifiedDate")>dest[1])
					{
						// Only a strictly later modifiedDate replaces the local copy; equal stamps
						// keep it.
						db.update("points", pv, "id=?", new String[]{Long.toString(dest[0])});
						numUpdated++;
					}
				}
				p.close();
			}
			c.close();
			// The inserts and updates of the whole merge are committed as one transaction.
			endTransaction();
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "mergeDatabase error: ", e);
			endTransaction();
			iStatus=-1;
		}
		if (srcDB!=null && srcDB!=db) srcDB.close();
		closeSQLDatabase();

		// The report and the totals are updated even after a failure, with the counts reached so
		// far.
		mergeReportString="New "+numNew+", Updated: "+numUpdated+", Tracks: "+numDBs;
		mergeTotalNewPoints+=numNew;
		mergeTotalUpdatePoints+=numUpdated;
		mergeTotalTracks+=numDBs;
		if (iStatus==0)
		{
			// Written only on success, after this method's reference was released; setMergeValue
			// takes its own.
			setMergeValue("lastMerge", System.currentTimeMillis() / 1000);
			if (mergeSession!=0 && srcName!=null) setMergeValue("merged/"+srcName, mergeSession);
		}
		return iStatus;
	}


	public 	int processEndOfSeason(Context conn, boolean bClearProgDialog)
	{
	int iStatus=0;
	return iStatus;

	}

	
	public int addPrevDataHistory(Context conn, long id, String s, boolean clearOnly)
	{
		return 0;
	}

	public int updatePrevDataHistory(Context conn, long id, String s, boolean clearOnly)
	{
		return 0;
	}
	public String getPrevDataHistory(Context conn, long id, boolean clearOnly)
	{
		return null;
	}
	
	public int addPrevPointsHistory(Context conn, long id, String s, boolean clearOnly)
	{
		return 0;
	}

	public int updatePrevPointsHistory(Context conn, long id, String s, boolean clearOnly)
	{
		return 0;
	}
	
	public String getPrevPointsHistory(Context conn, long id, boolean clearOnly)
	{
		return null;
	}


	public String getPrevVisitDates(Context conn, long id, boolean clearOnly)
    {
    	return null;
    }
    
    public int updatePrevVisitDates(Context conn, long id, String sPrevVisitDates,boolean clearOnly)
    {
	    return 0;
    }

	
	public int doubleBackupDatabase(String sPostfix)
	{
		return 0;
	}
	
    public int updatePrevVisitDate(Context conn, long id, long compassFormnowtimeStamp, boolean clearOnly)
    {
    	return 0;
    }

    public int addPrevVisitDate(Context conn, long id, long compassFormnowtimeStamp, long timeStamp, boolean clearOnly)
    {
		return 0;
    }

	public long getMergeDBVersion()
	{
		// Returns what setMergeDBVersion stored, or 0 when it was never set.
		return getMergeValue("version");
	}
	
}

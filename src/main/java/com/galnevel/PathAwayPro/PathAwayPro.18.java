package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.UnsupportedEncodingException;

/**
 * Activity that also forwards point, database and remote-account calls to PathAwayDB and RemoteDB,
 * and keeps the native map in step after changes.
 */
public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
	ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{

	public NativeLib nativeLib;
	private PathAwayView mView;
	private PathAwayDB pathAwayDB = null;
	public boolean inSubActivity = false;
	
	/**
	 * Created lazily by the first remote call that finds it null.
	 */
	private RemoteDB pathAwayDBRemotes = null;

	/**
	 * Decodes the bytes as windows-1252 into a Java String. Returns null if that charset is not
	 * supported.
	 */
	private String iConvertToUTF8(byte[] bytes, int len)
	{
		try
		{
			String retString = new String(bytes, "windows-1252");
            return retString;
		}
		catch (UnsupportedEncodingException e)
		{
			Globals.LogException("PathAway", "Failed Convert to UTF8", e);
		    return null;
		}
	}

	/**
	 * Database calls use the application context, which lives as long as the process rather than
	 * this activity.
	 */
	private Context dbContext() {
		return (Context) this.getApplicationContext();
	}

	private int iUpdateDatabase(long iDBId, String dbName, String dbNotes)
	{
		try {
			// Any exception is logged and reported as -1.
			return pathAwayDB.updateDatabase(dbContext(), iDBId, dbName, dbNotes);
		}	
		catch (Exception e) {
			Globals.LogException("PathAway", "iUpdateDatabase ERROR: ", e);
			return -1;
		}
	}
	
	private int iWriteDatabaseHeader(long iDBId, String dbAlpha, String dbFilename, String dbNotes, double dbNorth, double dbSouth, double dbEast, double dbWest, int dbZScale, int dbZOrigin, double dbOriginX, double dbOriginY, double dbOriginZ, int zoomValue, double northBorder, double southBorder, double eastBorder, double westBorder, String gridKey)
	{
		return pathAwayDB.writeDatabaseHeader(dbContext(), iDBId, dbAlpha, dbFilename, dbNotes, 
				dbNorth, dbSouth, dbEast, dbWest, dbZScale, dbZOrigin, dbOriginX, dbOriginY, dbOriginZ,
				zoomValue, northBorder, southBorder, eastBorder, westBorder, gridKey, true, false, false);
	}

	private void refreshVectors()
	{
		// Marks the native map dirty before invalidating the view so the next draw rebuilds the
		// vectors. mView may still be null, in which case only the native flag is set.
		nativeLib.setMapDirty(2);
		if (mView != null)
	    	mView.pwInvalidate();
	}

	private int iDeleteAllTrapsInRoute(long routeDBID, int xrayTrapsOnly, int updateColors, boolean fromCoord, boolean keepTracks)
	{
		// Order matters. The rows are deleted first, native data is reloaded from the database,
		// and then the map is redrawn from that data.
		int nRetVal = pathAwayDB.deleteAllTrapsInRoute(dbContext(), routeDBID, xrayTrapsOnly, updateColors, fromCoord, false);
		nativeLib.reloadAllData(false, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}
	
	public int iDeleteTrapForRoutePoint(String routePointName, boolean keepTracks)
	{
		int nRetVal = pathAwayDB.deleteTrapForRoutePoint(dbContext(), routePointName, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}
	
	public int iRecalcAllDatabases()
	{
		PathAwayApp.createProgressDialog(this, "Recalc Databases", "Recalc Databases");
			
		// Cancel only clears the flag, releases the native lock and closes the dialog. Nothing
		// stops the worker thread, so its completion handler still runs and reports a result
		// later.
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			PathAwayApp app = (PathAwayApp)getApplicationContext();
    			Toast.makeText(getBaseContext(), "Recalc Databases Cancelled.", Toast.LENGTH_LONG).show();
    			// The flag is cleared and the native lock released before the dialog closes, so a
    			// new database operation can start.
    			Globals.gDatabaseOperationInProgress = false;
    			nativeLib.setDatabaseLock(0);
                PathAwayApp.finishProgress();
    		}
    	});
        PathAwayApp.progressDialog.show();
		
		// The native lock is taken before the worker starts, so native code sees the database as
		// busy for the whole run. Only the completion handler or the Cancel button releases it.
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);

		new Thread() {

			@Override
			public void run()
			{
				int result = 0;
				try {
					result = pathAwayDB.recalcAllDatabases(dbContext());
				}
				catch(Exception e) {
					Globals.LogException("PathAway", "Failed Recalc All Databases", e);
					// Any exception becomes result -6, so the completion handler always runs and
					// always shows a message box.
					result = -6;
				}

				final int result1 = result;

				// The completion handler runs on the UI thread because it closes the dialog, shows
				// a message box and calls dbChanged.
				runOnUiThread(new Runnable()
			    {
					public void run()
					{
			            PathAwayApp.finishProgress();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						dbChanged();
						if (result1 == 0)
						{
							iMessageBoxOK("PathAway", " Finished Recalcing Databases Successfully.");
						}
						else
						{
							iMessageBoxOK("PathAway", "Error occurred Recalcing Databases. Error: "+result1);
						}
					}
			    });
				inSubActivity = false;
			}
		}.start();
	    // Returns 0 at once. The real outcome is only reported through the message box.
	    return 0;
	}

	private int iDeleteAllXXTrapsInRoute(long routeDBID, int xrayTrapsOnly, int updateColors, boolean fromCoord)
	{
		int nRetVal = pathAwayDB.deleteAllXXTrapsInRoute(dbContext(), routeDBID, xrayTrapsOnly, updateColors, fromCoord);
		nativeLib.reloadAllData(false, true);
		refreshVectors();
		dbChanged();
	    return nRetVal;
	}

	/**
	 * This only asks for confirmation and always returns 0. The deletion itself is done by
	 * deleteAllXXTraps.
	 */
	public int iDeleteAllXXTraps(boolean deleteTrapTracksToo)
	{
		confirmDeleteAllXXTraps(deleteTrapTracksToo);
	    return 0;
	}

	public int deleteAllXXTraps(final boolean deleteTrapTracksToo)
	{
		PathAwayApp.createProgressDialog(this, "Deleting XX Traps", "Deleting XX Trap");

		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
    			PathAwayApp app = (PathAwayApp)getApplicationContext();
    			Toast.makeText(getBaseContext(), "Archive Cancelled.", Toast.LENGTH_LONG).show();
    			Globals.gDatabaseOperationInProgress = false;
    			nativeLib.setDatabaseLock(0);
                PathAwayApp.finishProgress();
    		}
    	});
        PathAwayApp.progressDialog.show();
		
		Globals.gDatabaseOperationInProgress = false;
		nativeLib.setDatabaseLock(1);

		new Thread() {

			@Override
			public void run()
			{
				int result = 0;

				try {
					result = pathAwayDB.deleteAllXXTraps(dbContext(), deleteTrapTracksToo);
				}
				catch(Exception e) {
					Globals.LogException("PathAway", "Failed Delete XX Traps", e);
					result = -6;
				}

				final int result1 = result;

				runOnUiThread(new Runnable()
			    {
					public void run()
					{
					   PathAwayApp app = (PathAwayApp)getApplicationContext();
					   closeProgressBar();
			            PathAwayApp.finishProgress();
			            dbChanged();
						Globals.gDatabaseOperationInProgress = false;
						nativeLib.setDatabaseLock(0);
						// Native data is reloaded with the lock already released, then the vectors
						// are redrawn from the reloaded data.
						nativeLib.reloadAllData(false, true);
						refreshVectors();
						// A non-negative result is the number of XX traps deleted, so 0 still
						// counts as success. A negative value is an error code, with -6 meaning an
						// exception was thrown.
						if (result1 >= 0)
						{
							iMessageBoxOK("PathAway", result1+" XX Traps deleted.");
						}
						else
						{
							iMessageBoxOK("PathAway", "Error occurred deleting XX Traps. Error: "+result1);
						}
					}
			    });
				inSubActivity = false;
			}
		}.start();
	    return 0;
	}

	private int iDeleteDatabase(int type, int subType, long userid, long id, boolean archive)
	{
		int nRetVal = pathAwayDB.deleteDatabase(dbContext(), type, subType, userid, id, archive);
		refreshVectors();
		return nRetVal;
	}

	private int iDeleteAllPointsInDatabase(int type, int subType, long userid, long id, boolean keepTracks)
	{
		int nRetVal = pathAwayDB.deleteAllPointsInDatabase(dbContext(), type, subType, userid, id, keepTracks);
		refreshVectors();
		dbChanged();
		return nRetVal;
	}

	String iGetHighestPointName(long rowID, String prefix)
	{
		return pathAwayDB.getHighestPointName(dbContext(), rowID, prefix);
	}

	boolean iDBNameExists(String dbName, int dbType, int dbSubType)
	{
		return pathAwayDB.dbNameExists(dbContext(), dbName, dbType, dbSubType);
	}

	private int iDecryptDatabases()
	{
		return pathAwayDB.decryptDatabases(dbContext());
	}
	
	private long iCreateDatabaseType(String category, String dbName, int type, int subType, int dbVersion, String fileName, long minDiffMeters, int zoomID, String link, String key)
	{
		// Returns -1 without touching the database when it is marked corrupted. The other write
		// paths refuse in the same way, returning -1 or 0.
		if (pathAwayDB.dbCorrupted) return -1;
		// dbChanged is signalled before the add, so it fires even if addDatabase fails.
		dbChanged();
		// A category becomes a path prefix of the name. For example, category "Trips" and name
		// "Lake" are stored as "Trips/Lake".
		if (category != null)
		{
			return pathAwayDB.addDatabase(dbContext(), category+"/"+dbName, type, subType, dbVersion, fileName, minDiffMeters, iGetTimeZoneOffsetMinutes(), zoomID, link, key);
		}
		return pathAwayDB.addDatabase(dbContext(), dbName, type, subType, dbVersion, fileName, minDiffMeters, iGetTimeZoneOffsetMinutes(), zoomID, link, key);
	}

    private DBInfoType iGetDBInfo(int type, int subType, String orderBy, long whereParam, boolean archive)
    {
    	return pathAwayDB.getDBInfo(dbContext(), type, subType, orderBy, whereParam, archive);
    }

	private DBInfoType iOpenSortedByName(String category, String dbNamePrefix, long rowID, int operator, int dbType, double northBorder, double southBorder, double eastBorder, double westBorder, boolean archive)
	{
		return pathAwayDB.openSortedByName(dbContext(), category+dbNamePrefix, 0, operator, dbType, northBorder, southBorder, eastBorder, westBorder, archive);
	}
	
    public DBInfoType iFindPointByName(String category, String dbNamePrefix, long rowID, String pointName, boolean archive)
    {
    	return pathAwayDB.findPointByName(dbContext(), category+dbNamePrefix, rowID, pointName, archive);
    }    
	
	private long[] iUpdateAllRoutesWithModifiedPoint(String oldName, long dbID, String newName)
	{
		return pathAwayDB.updateAllRoutesWithModifiedPoint(dbContext(), oldName, dbID, newName);
	}

	private int deleteAllRoutePointsByName(String iconStr, String pointName, long dbID)
	{
		dbChanged();
		return pathAwayDB.deleteAllRoutePointsByName(dbContext(), iconStr, pointName, dbID);
	}

	private int iSaveDBAttributes(int type, int subType, long iDBId, int readonly) {
		return pathAwayDB.updateDBAttributes(dbContext(), type, subType, iDBId, readonly);
	}
	
	private int iDBClose(DBInfoType dbInfo)
	{
		pathAwayDB.closeDB(this, dbInfo);
	  return 0;
	}

    RemoteDB iRemotesOpen(boolean keepOpen, int type, int accountType)
    {
    	// The remotes database is created on first use. keepOpen additionally opens it for the
    	// given type and account type.
    	if (pathAwayDBRemotes == null)
    		pathAwayDBRemotes = new RemoteDB(dbContext());
    	
    	if (keepOpen)
    		pathAwayDBRemotes.remotesOpen(dbContext(), type, accountType);
    	
  	  return pathAwayDBRemotes;
    }
    
	public int iRemotesGetCount(RemoteDB remoteDB)
	{
	    if (pathAwayDBRemotes == null)
	    	pathAwayDBRemotes = new RemoteDB(dbContext());

	    return pathAwayDBRemotes.selectRemotesGetCount(dbContext());
	}

	public RemoteDBInfoType iRemotesGetDBInfo(RemoteDB remoteDB, int index)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
      
		return pathAwayDBRemotes.selectRemotesGetDBInfo(dbContext(), index);
	}

	public RemoteDBInfoType iRemotesGetDBInfoByRecordID(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());

		return pathAwayDBRemotes.selectRemotesGetDBInfoByRecordID(dbContext(), recordID);
	}

	public RemoteDBInfoType iRemotesFindRemote(RemoteDB remoteDB, int type, String service, String locationname, String accountName, String recordUUID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
		RemoteDBInfoType remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), type, service, locationname, accountName, recordUUID);
		// If no remote matches the given account name, the lookup is retried with a null account
		// name. The retry happens only when the name is non-null, not empty and not "0".
		if (remote == null && accountName != null && !accountName.equals("") && !accountName.equals("0"))
		{
			remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), type, service, locationname, null, recordUUID);
		}
		return remote;
	}

	public int iRemotesClose(RemoteDB remoteDB)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		return pathAwayDBRemotes.selectRemotesClose(dbContext());
	}
	
	private void updateRemoteStateOnServer(RemoteDB remoteDB, RemoteDBInfoType remote, int state)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());

		// Only PWGPSTracker remotes are reported to the server. For any other service this does
		// nothing.
		if (remote.service.equals("PWGPSTracker"))
		{
			String retrieveAddress = pathAwayDBRemotes.getRemoteServiceDBInfo(dbContext(), "PWGPSTracker").retrieveaddress;
			if (remote.accountPassword != null && !remote.accountPassword.equals("") && !remote.accountPassword.equals("0"))
			{
				iIssueHTTPGetString(retrieveAddress, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareemail="+remote.accountName+"&state="+state, 272, 0, 0L);
			}
			else
			{
				iIssueHTTPGetString(retrieveAddress, "op=setsharinguserstate&accountid="+Globals.mLoginUserID+"&shareaccountid="+remote.accountPassword+"&state="+state, 272, 0, 0L);
			}
		}
	}
	
	public int iRemoteDeleteLocation(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    RemoteDBInfoType remote = null;

		remote = iRemotesGetDBInfoByRecordID(remoteDB, recordID);
		// An unknown recordID returns 0 and deletes nothing.
		if (remote == null)
			return 0;
		
		if (remote.service.equals("PWGPSTracker"))
		{
			// For tracker remotes, the matching type 8 record for the same account is looked up.
			// Its state is set to 0 both locally and on the server before the record itself is
			// deleted.
			remote = pathAwayDBRemotes.getRemoteDBInfo(dbContext(), 8, null, remote.accountName, remote.accountPassword, null);
			pathAwayDBRemotes.updateRemoteState(dbContext(), remote.id, 0);
			updateRemoteStateOnServer(remoteDB, remote, 0);
		}
		
	    return pathAwayDBRemotes.deleteRemote(dbContext(), recordID);
	}

	public int iRemoteDeleteShare(RemoteDB remoteDB, int recordID)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    RemoteDBInfoType remote = null;

		remote = iRemotesGetDBInfoByRecordID(remoteDB, recordID);

		// The server delete request is sent before the local row is removed. Its result is not
		// checked, so the local delete always goes ahead.
		if (remote.service.equals("PWGPSTracker"))
	    {
			String retrieveAddress = pathAwayDBRemotes.getRemoteServiceDBInfo(this, "PWGPSTracker").retrieveaddress;
			// A non-empty accountPassword other than "0" is sent as the share's user id. Otherwise
			// the share is removed by email address.
			if (remote.accountPassword != null && !remote.accountPassword.equals("") && !remote.accountPassword.equals("0"))
			{
				iIssueHTTPGetString(retrieveAddress, "op=deletesharebyuserid&accountid="+Globals.mLoginUserID+"&userid="+remote.accountPassword, 271, 0, 0L);
			}
			else
			{
				iIssueHTTPGetString(retrieveAddress, "op=deletesharebyemail&accountid="+Globals.mLoginUserID+"&email="+remote.accountName, 271, 0, 0L);
			}
	    }
	    return pathAwayDBRemotes.deleteRemote(dbContext(), recordID);
	}

	public RemoteServiceDBInfoType iRemoteServiceGetDBInfo(String service)
	{
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
		if (pathAwayDBRemotes == null)
		{
			Globals.LogD("PathAway", "iRemoteServiceGetDBInfo: Failed create remoteDB");
			return null;
		}
	  return pathAwayDBRemotes.getRemoteServiceDBInfo(dbContext(), service);
	}

	public int iRemoteWriteRecord(RemoteDB remoteDB,
								int accountType,
								String service,
								String locationname,
								String accountName,
								String accountPassword,
								double missionLat1, 
								double missionLon1,
								double missionLat2,
								double missionLon2,
								double currentLat, 
								double currentLon,
								int travelSpeed, 
								int direction, 
								int bearingLine, 
								double distance,
								int originalGroupVersion,
								int shareAccountID,
								int groupID,
								int uploadState,
								int lastKnownState,
								int inviteState,
								double missionX1,
								double missionY1,
								double missionZ1,
								String bitmap)
	{
		// Refuses with -1 when the points database is corrupted, even though the record goes to
		// the remotes database.
		if (pathAwayDB.dbCorrupted) return -1;
		if (pathAwayDBRemotes == null)
			pathAwayDBRemotes = new RemoteDB(dbContext());
		
	    return pathAwayDBRemotes.remoteWriteRecord(dbContext(), accountType, service, locationname, accountName, accountPassword, missionLat1,missionLon1,missionLat2,missionLon2, currentLat, currentLon, travelSpeed, direction, bearingLine, distance, originalGroupVersion, shareAccountID, groupID, uploadState, lastKnownState, inviteState, missionX1,missionY1,missionZ1,bitmap);
	}

    /**
     * Uses pathAwayDBRemotes without creating it first, so one of the iRemotes calls must already
     * have run.
     */
    public int iRemoteSetInviteState(int recordID, int state)
    {
    	return pathAwayDBRemotes.updateRemoteInviteState(dbContext(), recordID, state);
    }

    public int iRemoteGetInviteState(int recordID)
    {
    	return pathAwayDBRemotes.getRemoteInviteState(dbContext(), recordID);
    }

    
	private long iGetRecordIDByPointName(long rowID, String alpha)
	{
		return pathAwayDB.getRecordIDByPointName(dbContext(), rowID, alpha);
	}

	private PointInfoType parsePointInfoType1(DBInfoType dbInfoType)
	{
		return pathAwayDB.parsePointInfoType1(dbInfoType);
	}

	private void parsePointInfoType2(DBInfoType dbInfoType, PointInfoType pointInfoType)
	{
		pathAwayDB.parsePointInfoType2(dbInfoType, pointInfoType);
	}

	private PointInfoType iFindRouteRecordByName(String alpha, int type, int subType)
	{
		return pathAwayDB.findRouteRecordByName(dbContext(), alpha, type, subType);
	}

	private int iSetPointDeletedState(long rowID, int deleted)
	{
		dbChanged();
		return pathAwayDB.setPointDeletedState(dbContext(), rowID, deleted);
	}
	
	private long iDBWriteRecord2 (DBInfoType writeMainDBInfo,
			long rowID, String alpha, String iconStr, String descStr, long creationDate, double newLat, double newLon, double newElev, long timeStamp, int timeZoneOffset, int imageID, int nmDist, int course, int flags, int unlinked, int visited, int hidden, String extra, boolean updateColors)
	{
		// A corrupted database makes this return 0 instead of a row id, so callers must treat 0 as
		// "not written".
		if (pathAwayDB.dbCorrupted) return 0;

		PointInfoType pointInfo = new PointInfoType();
		pointInfo.dbID = writeMainDBInfo.id;
		pointInfo.name = alpha;
		pointInfo.desc = descStr;
		pointInfo.iconStr = iconStr;
		// New and updated points are always written with version 0.
		pointInfo.version = 0;
		pointInfo.creationDate = creationDate;
		pointInfo.latitude = newLat;
		pointInfo.longitude = newLon;
		pointInfo.elevation = newElev;
		pointInfo.timeStamp = timeStamp;
		pointInfo.timeZoneOffset = timeZoneOffset;
		pointInfo.imageID = imageID;
		pointInfo.iNMDist = nmDist;
		pointInfo.iCourse = course;
		pointInfo.iFlags = flags;
		pointInfo.imagesList = extra;
		long retVal = pathAwayDB.writePoint(dbContext(), writeMainDBInfo, rowID, pointInfo, updateColors);
		dbChanged();
		return retVal;
	}

	
	private long iDBWriteRecord (DBInfoType writeMainDBInfo,
			long rowID, String name, String iconStr, String descStr, long creationDate, double newLat, double newLon, double newElev, long timeStamp, int timeZoneOffset, int nmStatus, int nmDist, int geoStatus, int geoRadius, int unlinked, int visited, int hidden, String extra, boolean updateColors)
	{
		if (pathAwayDB.dbCorrupted) return 0;
		
		long retVal = pathAwayDB.writePointParam(dbContext(), writeMainDBInfo, writeMainDBInfo.id, rowID, 0, name, iconStr, descStr, creationDate, newLat, newLon, newElev, timeStamp, timeZoneOffset, nmStatus, nmDist, geoStatus, geoRadius, unlinked, visited, hidden, extra, updateColors);
		dbChanged();
		return retVal;
	}

	private long iDBWriteTrackPoint (DBInfoType writeMainDBInfo,
			long rowID, long stepTimeUTC, int latInt, int lonInt, int loAccuracy, int timeZoneOffset, boolean updateColors, int segGap)
	{
		if (pathAwayDB.dbCorrupted) return 0;
		// Coordinates arrive as integers and are converted with Globals.iLoctoFloat before
		// storage. The fix accuracy is passed in the elevation position, and the UTC step time is
		// passed as both the creation date and the timestamp.
		long retVal = pathAwayDB.writePointParam(dbContext(), writeMainDBInfo, writeMainDBInfo.id, rowID, 0, null, null, null, stepTimeUTC, Globals.iLoctoFloat(latInt), Globals.iLoctoFloat(lonInt), loAccuracy, stepTimeUTC, 0, 0, 0, 0, timeZoneOffset, 0, 0, 0, null, updateColors);
		dbChanged();
		return retVal;
	}

	private int iDBStartTransaction() {
		return pathAwayDB.iDBStartTransaction(dbContext());
	}

	private int iDBEndTransaction() {
		return pathAwayDB.iDBEndTransaction(dbContext());
	}

	private int iSetDatabaseDisabledState(long rowID, int disabled)
	{
		return pathAwayDB.setDatabaseDisabledState(dbContext(), rowID, disabled);
	}
	
	public long iUpdatePointIcon(long rowID, String htmlIconStr, boolean updateColors)
	{
			return pathAwayDB.updatePointDesc(dbContext(), rowID, htmlIconStr, updateColors);
	}
	
	public long iUpdatePointDesc(long rowID, String htmlDescStr, boolean updateColors)
	{
			return pathAwayDB.updatePointDesc(dbContext(), rowID, htmlDescStr, updateColors);
	}

	public int iUpdatePrevVisitDates(long rowID, String visitDates, boolean updateColors)
	{
			return pathAwayDB.updatePrevVisitDates(dbContext(), rowID, visitDates, updateColors);
	}
	
	public int iUpdatePrevDataHistory(long rowID, String dataHist, boolean updateColors)
	{
			return pathAwayDB.updatePrevDataHistory(dbContext(), rowID, dataHist, updateColors);
	}
	
	public int iUpdatePrevPointsHistory(long rowID, String pointsHist, boolean updateColors)
	{
			return pathAwayDB.updatePrevPointsHistory(dbContext(), rowID, pointsHist, updateColors);
	}	

	public int iAddPrevPointsHistory(long rowID, String pointsHist, boolean updateColors)
	{
			return pathAwayDB.addPrevPointsHistory(dbContext(), rowID, pointsHist, updateColors);
	}	

	public int iAddPrevVisitDate(long rowID, long currentDate, long outDate, boolean updateColors)
	{
			return pathAwayDB.addPrevVisitDate(dbContext(), rowID, currentDate, outDate, updateColors);
	}	

	public int updatePrevVisitDate(long rowID, long outDate, boolean updateColors)
	{
			return pathAwayDB.updatePrevVisitDate(dbContext(), rowID, outDate, updateColors);
	}	

	public int iAddPrevDataHistory(long rowID, String dataHist, boolean updateColors)
	{
			return pathAwayDB.addPrevDataHistory(dbContext(), rowID, dataHist, updateColors);
	}	

	public String iGetPrevPointsHistory(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevPointsHistory(dbContext(), rowID, archive);
	}	

	public String iGetPrevVisitDates(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevVisitDates(dbContext(), rowID, archive);
	}

	public String iGetPrevDataHistory(long rowID, boolean archive)
	{
			return pathAwayDB.getPrevDataHistory(dbContext(), rowID, archive);
	}

	public int iDeleteDBRecordsByTime(int type, int subType, long iDBId, long desiredLimit, long stepLimit, long timeBuffer)
	{
		if (pathAwayDB.dbCorrupted) return -1;
		// Returns the number of points pruned, or -1 when the database is corrupted.
		int nPointsPruned = pathAwayDB.deleteDBRecordsByTime(dbContext(), type, subType, iDBId, desiredLimit, stepLimit, timeBuffer);
		dbChanged();
		return nPointsPruned;
	}

}

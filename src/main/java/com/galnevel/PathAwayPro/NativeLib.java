/*
 * Bridges the Java app to the native library PathAwayLib. A static initializer loads the library
 * once. The class then exposes several hundred native entry points that carry touch coordinates,
 * GPS fixes, NMEA sentences, HTTP results and lifecycle events into native code, and read
 * preferences, strings, colours, counts and data objects back out. Drawing methods hand an
 * android.graphics.Canvas to native code, and some methods return a Bitmap, String arrays or app
 * types such as PointInfoType. The only Java-side state is activeActivity, written and read
 * through its setter and getter. Because loading happens during class initialization, no native
 * method here can run unless the load has succeeded.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Java side of the native library loaded below. Apart from the activity field and the callback,
 * every behaviour here runs in native code. Each native method binds to a C symbol built from the
 * package, class and method name, for example
 * Java_com_galnevel_PathAwayPro_NativeLib_startApplication, unless the library registers it
 * itself. Renaming the package, the class or any native method breaks that binding. The break
 * shows only as UnsatisfiedLinkError on the first call of that method, never at build time. Every
 * method here is an instance method, so the C function receives this NativeLib object as its
 * second argument. Making a method static keeps the symbol name but hands the C side a jclass
 * there instead, and nothing reports the mismatch. If a native method gets an overload, both
 * overloads match the same short symbol unless the library exports the long names with the
 * argument signature appended.
 */
public class NativeLib {
	/**
	 * Strong reference to the activity last passed to setActiveActivity, and null before that.
	 * While it is set, that Activity object stays reachable and cannot be garbage-collected, until
	 * the field is overwritten or set to null. The field is package-private, so any class in
	 * com.galnevel.PathAwayPro can also read or write it directly without going through the
	 * accessors.
	 */
	Activity activeActivity = null;
	

	static {		
	     // Runs once, when the class is first initialized, so the library is loaded before any
	     // instance exists or any native method can be called. On Android the name PathAwayLib
	     // maps to libPathAwayLib.so in the app's native library directory. If loading fails, the
	     // UnsatisfiedLinkError surfaces as ExceptionInInitializerError at that first use, and
	     // later uses of the class throw NoClassDefFoundError. If the library defines JNI_OnLoad,
	     // it runs inside this call, and any RegisterNatives call made there replaces symbol
	     // lookup for the methods it registers.
	     System.loadLibrary( "PathAwayLib" );
	}
	
	
    /**
     * Writes trace lines to System.out, which Android routes to logcat. Being private does not
     * hide it from JNI, which ignores access modifiers. A native lookup would use the name
     * callback and the signature (I)V, so renaming it or changing its int parameter fails only at
     * run time, with GetMethodID returning NULL and raising NoSuchMethodError.
     */
    private void callback(int depth) {
        // Every depth below 5 takes this branch, negative values included, and prints two lines.
        // For example, depth 3 prints 'In Java, depth = 3, about to enter C' and then 'In Java,
        // depth = 3, back from C'.
        if (depth < 5) {
            System.out.println("In Java, depth = " + depth + ", about to enter C");
            System.out.println("In Java, depth = " + depth + ", back from C");
        } else {
            // Reached for depth 5 and above, printing a single line. Depth 5 gives 'In Java, depth
            // = 5, limit exceeded'.
            System.out.println("In Java, depth = " + depth + ", limit exceeded");
        }
    }

    /**
     * Replaces the held activity with the argument, without a null check. Passing null clears the
     * reference, so the previous activity can be collected if nothing else holds it.
     */
    public void setActiveActivity(Activity activeActivity) {
        this.activeActivity = activeActivity;
    }

    /**
     * Returns the activity last stored. It is null if setActiveActivity was never called or was
     * last called with null, so callers must handle that case.
     */
    public Activity getActiveActivity() {
        return activeActivity;
    }


    
    /**
     * Arguments cross as JNI types. The Activity arrives as a jobject local reference, valid only
     * until this call returns unless native code makes a global reference. The two ints arrive as
     * jint and the folder name as a jstring, and a null String arrives as a NULL jstring. The JNI
     * descriptor is (Landroid/app/Activity;IILjava/lang/String;)I, which is the form a
     * RegisterNatives table would list for it.
     */
    public native int startApplication(Activity activity, int buildType, int selectedMap, String initialFolderName);
	
	/**
	 * Each numbered variant binds to its own native symbol, for example
	 * Java_com_galnevel_PathAwayPro_NativeLib_startApplication42. If the library lacks that
	 * symbol, the failure surfaces only when that variant is first called.
	 */
	public native int startApplication2();
	public native int startApplication3();
	public native int startApplication4();
	public native int startApplication42();
	public native int startApplication43();
	public native int startApplication44();
	public native int startApplication45();

	
	/**
	 * The long maps to the 64-bit jlong, so the C parameter must be jlong; declaring it narrower
	 * there would misread the sentence argument with no error. As a worked example of the long JNI
	 * name, this method's is
	 * Java_com_galnevel_PathAwayPro_NativeLib_reportNMEA__JLjava_lang_String_2. In that name '/'
	 * becomes '_' and ';' becomes '_2'.
	 */
	public native int reportNMEA(long systime, String sentence);
	
	/**
	 * Three completion entry points with different shapes. This one carries only an error number.
	 * The next carries a result code, a URL and a body, and httpStringRequestCompleted adds a
	 * request type, a history type and a 64-bit timestamp. All three are void, so nothing flows
	 * back to the Java caller from them.
	 */
	public native void nativeHttpRequestCompleted(int errorno);
	public native void httpRequestCompleted(int resultCode, String responseURL, String responseStr);
	/**
	 * The parameter order (int, String, String, int, int, long) must match the C function exactly.
	 * Swapping requestType and historyType at a call site compiles and silently exchanges the two
	 * values, because both are int.
	 */
	public native void httpStringRequestCompleted(int resultCode, String responseURL, String responseStr, int requestType, int historyType, long timestamp);
	public native void httpStreetAddressSearch(String addressString);
	
	/**
	 * The message goes straight to native code on the calling thread. There is no null check or
	 * buffering on the Java side.
	 */
	public native void log(String message);
	
    /**
     * Like the three init methods below, this takes an Activity. A native method always runs on
     * the Java thread that calls it, using that thread's JNIEnv, so the calling thread is the one
     * the C side sees for the whole call.
     */
    public native void initJNIMethods(Activity activity);     
    public native void initJNIDBMethods(Activity activity);    
	public native void initJNIDBMethods2(Activity activity); 
	public native void initJNIDBMethods3(Activity activity); 

    /**
     * Coordinates cross as jdouble and height as jint, giving the descriptor
     * (Ljava/lang/String;DDI)V.
     */
    public native void     gotoCoords(String name, double latitude, double longitude, int height);
    /**
     * Mixes widths: pointRecordDatumIndex and dbidNumber are jlong, while databaseShowHide is
     * jint. The C parameters must use the same widths in the same order.
     */
    public native void     gotoPoint(String databaseDisplayName, String pointRecordName, String databaseDatum, long pointRecordDatumIndex, long dbidNumber, int databaseShowHide);
    public native void     gotoRouteTargetIndex(int targetIndex, int counter);
    /**
     * The descriptor is (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJDDI)V, with the
     * two longs before the two doubles. Each pair shares a type, so swapping two members at a call
     * site compiles and passes the values silently exchanged.
     */
    public native void     navigateToPoint(String dbDisplayName, String ptRecordName, String dbDatum, long ptRecordDatumIndex, long dbid, double latitude, double longitude, int height);
    public native void     setNavigateToSelectedPoint();
    
    /**
     * Touch positions cross as int pixels. nativeTouchMove takes both the previous and the current
     * point, so the caller has to keep the last reported position between calls. nativeTouchEnd
     * passes longClick as a jboolean, 1 for true and 0 for false.
     */
    public native int      nativeTouchStart(int x, int y, int duration, int tryHard);
    public native int      nativeTouchMove(int previousX, int previousY, int x, int y);
    public native int      nativeTouchEnd(int x, int y, int duration, boolean longClick);
    public native void     nativeTouchCancel();
    /**
     * Rotation values cross as 32-bit jfloat, which keeps about seven significant digits.
     */
    public native void     nativeTouchRotate(float rotationRadians);
    public native void     nativeTouchRotateEnd(float rotationRadians);
    /**
     * Both arguments are float, so the C side receives two jfloat values in this order.
     */
    public native void     nativeTouchScale(float scaleFactor, float focusPointDistance);
    public native void     nativeTouchScaleEnd(float focusPointDistance);
    
    public native boolean  backToPrevious();
    
    public native boolean  onHomeButton();
    
    public native boolean  supportsLocalMaps();
      
    /**
     * Nothing on the Java side checks an index passed to getSearchResultIndex,
     * getSearchResultLatitude or getSearchResultLongitude against the count returned here. The
     * valid range is whatever the native side enforces.
     */
    public native int      getSearchResultsCount();
    public native String   getSearchResultIndex(int indexNumber);
 
    public native double   getSearchResultLatitude(int indexNumber);
    public native double   getSearchResultLongitude(int indexNumber);
    
            
    public native void clearMessage();
    public native String getMessageText();
    public native int    getMessageType();
    public native String getMessageTitle();
    public native boolean  isMessageWaiting();
    
    
    public native String getProgressMessage();
    public native int    getProgressPct();
    
    
    public native boolean  isTiledDashVisible();
    /**
     * Width and height pass through as ints. This side does no check for zero or negative sizes.
     */
    public native void     setViewPortSize(int width, int height);
    
    
    public    native boolean supportsFeature(int feature);
    /**
     * Commands are raw ints. executeCommandP differs only by the extra int, and because the names
     * differ, each binds its own C symbol.
     */
    public    native boolean executeCommand(int commandNumber);
    public    native boolean executeCommandP(int commandNumber, int param);
        
    
    public    native void cancelCalibrationMode();
    public    native void showCalibrateMapDialog(int selectedMapFileNum);
    public    native int clearWebMapsCache(int webMapsMap);
    
    public    native void refreshAllMapFiles();
    
    public    native String getActiveTrackName();
    
    
    public    native void setMapDirty(int param);
    /**
     * Returns an int rather than a boolean, just as setMapDirty takes an int. Any meaning beyond
     * zero or non-zero is decided in native code.
     */
    public    native int isMapDirty();    
    
    public    native void routeDesignCommand(int command, int param);
    /**
     * trackIndex crosses as a 32-bit jint and trackDBID as a 64-bit jlong, so a track can be
     * identified by both in one call.
     */
    public    native int activateTrackLog(String trackNameStr, int trackIndex, long trackDBID);
    
    /**
     * After the String, the seven numeric arguments run J I J J I J I, mixing long and int. The C
     * prototype has to follow that exact sequence. A slot of the wrong width hands the C side
     * wrong values, and nothing raises an error.
     */
    public    native int selectJoinPointOnMap(String dbNameStr, long osDBID, int osPointIndex, long osPointID, long osRecordID, int osActionNumber, long dbid, int pointIndex);
    
    public    native void reportExpressOrHigher();

    public    native boolean isRegistered();
    
    public    native int sendLocation();
    
    /**
     * The last argument is a jboolean. The int returned is a status whose meaning is set in native
     * code.
     */
    public    native int importDataFile(String filePath, String targetFolderName, int dataFormatNumber, int importOptions, boolean isBackupImport);
    /**
     * extraFields crosses as a jintArray and extraFieldCount as a separate int, so the array's
     * real length and the count travel independently. Nothing on this side checks that the count
     * fits the array, and a null array arrives as NULL. The descriptor is
     * (Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Z[IIZZ)I.
     */
    public    native int exportToDataFile(String dbName, long dbid, String folderName, String exportPath, String dataFormat, boolean includeMedia, int[] extraFields, int extraFieldCount, boolean useExtraFields, boolean followingRouteTracked);

    public    native void editDBInfo(String     dbName, String folderName);
    /**
     * Nine arguments, ending in three booleans. Each boolean becomes a jboolean of 1 or 0 in the
     * same position.
     */
    public    native int  saveDBInfo(String     dbName, String folderName, long dbid, String newItemName, String newIconName, String testForNewIconUsage, boolean followActiveState, boolean disableActiveState, boolean dummyParam);

    
    public    native void editPoint(String     databaseDisplayName, long pointRecordDatumIndex, long dbidNumber);
    public    native void editPointStartMovePointMode();
    
    public    native void  newRouteAtSelectedPoint();
    public    native void  newRouteFromCurrentToSelectedPoint();

    public    native int   setSelectedPoint(String dbDisplayName, String ptRecordName, int ptIndex, boolean followActiveState, boolean disableActiveState);

    public    native int        getDataInfoCount(String originPath);
    
    /**
     * The record DBID here is an int, while deletePoint and editPoint take their DBIDs as long. A
     * long id has to be cast by the caller, which keeps only the low 32 bits, so 5000000000 would
     * arrive as 705032704.
     */
    public    native String getPointInfoData(String      databaseDisplayName, String folderDisplayName, long databaseDatumIndex, int showHideBitField, int databaseRecordDBID, String getWhatStr);
    
    /**
     * Returns a String built in native code. A NULL jstring returned from C reaches Java as null.
     */
    public    native String       getDataInfoString(String getWhatStr, String folderName, int folderRecNum, int dbRecNum, String recordRecordID, int pointIndex);
    public    native String       getDataInfoStringByDBID(String getWhatStr, long keyDBID, String keyRecordID, int pointIndex);
    public    native String       getFolderInfoString(int folderIndex, String recName);
    
    
    public    native String       getFirstPointDB(String origin);

    
    public    native void         handleGPSCompassHeading(double newCourse);
    /**
     * Takes and returns float, while handleGPSCompassHeading takes a double. A double course sent
     * through here is narrowed to about seven significant digits.
     */
    public    native float convertMagneticToTrueCourse(float magneticCourse);
    
    public    native int setPhysicalScreenCoords(int rawX, int rawY, int backupInput);
    
    public    native void     setDatabaseLock(int isLocked);
   
    public    native String   getCoordDatumName(int displayNameIndex);
    public    native String  getFormattedLocStrSingleLine(int coordFormatNumber, double latitude, double longitude);
    /**
     * Returns a PointInfoType made in native code. If native code finds that class by name, as JNI
     * FindClass does, renaming or moving it, or changing the constructor or fields used, fails
     * only at run time.
     */
    public    native PointInfoType calcLocation(double locLatitude, double locLongitude, String coordDatumName, String originStr);
    public    native PointInfoType createPointInfoTypeFromCoords(double latitude, double longitude, double elevationDisplayUnits, int datumDBNumber);
    public    native FormattedLocCoord       getFormattedCoords(int coordFormatNumber, double latitude, double longitude);
    
    public    native double     getDateFromNumDays(double fpVal, int format);
           
    public    native void     databaseModified(String dbDisplayName, String coordDatumName);
    public    native void     reportZoomBarSize(int zoomBarSizeUnits, int locViewBottom, int zoomBarBottom, int zoomBarTop);

    public    native int     skipLoadingPrefs(int prefsFormatVersion);

 
    public    native void     restoreCompleted(int restoreType);
    /**
     * Both completion calls carry their type as an int, and backupCompleted adds the outcome as a
     * jboolean.
     */
    public    native void     backupCompleted(int backupType, boolean backupResult);
    
    public    native void     showRemoteLocations(int displayFullHistory);
    
    public    native int      getUIForegroundColor();
    public    native int      getUIBackgroundColor();


    public    native int     getTargetBackgroundColor(String targetName);
    
    public    native int      getRoutePtProximityState();
    public    native int      getPrefsTimeFormat();
    
    public    native String   getRemoteInfoString(int index, String getWhatStr);
    public    native String   getRemoteServiceInfoString(int index, String getWhatStr);
    
    /**
     * Returns a String array as a jobjectArray built in native code. The caller gets the count
     * only from the array's length.
     */
    public    native String[] getXTraverseLibMapList();
    public    native String[] getXTraverseMapList();
    public    native boolean  getXTraverseLibMapProductIsActivated(int index);
    public    native boolean  getXTraverseProductIsActivated(int index);
    public    native String   getXTraverseAccountName();
    public    native String   getXTraversePassword();
    /**
     * The C symbol keeps the capitals:
     * Java_com_galnevel_PathAwayPro_NativeLib_XTraverseLibGetSelectedTypeIndex.
     */
    public    native int      XTraverseLibGetSelectedTypeIndex();
    
    public    native String   getSelectedMapName();

    public    native float    getPtProximityRadius();
    
    public    native void     setActivityType(String activityKey);
    public    native String getActivityIconImage();
    public    native String getActivityIconName();

    public    native void     setRadialsDistStr(String distStrIn);
    public    native void     setRadialsTimeStr(String timeStrIn);

    /**
     * The accuracy is float and the coordinates are double, giving the descriptor (FDD)V.
     */
    public    native void     setRoughGPSLocation(float gpsMinAccuracy, double latitude, double longitude);
    
    /**
     * None of the editPoint getters and setters takes a database or point identifier. Which point
     * they act on is therefore decided entirely by native state, whereas editPoint above
     * identifies a point by name, datum index and DBID.
     */
    public    native long     editPointGetDBID();
    public    native String   editPointGetName();
    public    native void     editPointSetName(String setWhatNameStr);
    public    native void     editPointSetIconStr(String setWhatNameStr);
    public    native void     editPointSetDesc(String setWhatNameStr);
    public    native void     editPointSetImagesListStr(String setWhatNameStr);
    public    native void     editPointSetStorageLocation(int coordStorageLocation);
    public    native void     editPointSetFormattedLocation(int coordStorageFormat);
    public    native long     editPointGetCreatedDate();
    public    native long     editPointGetModifiedDate();
    public    native void     editPointSetNorthingStr(String setWhatNorthingStr);
    public    native void     editPointSetGridStr(String setWhatGridStr);
    public    native String   editPointGetNorthingStr();
    public    native String   editPointGetGridStr();
    public    native void     editPointSetEastingStr(String setWhatEastingStr);
    public    native void     editPointSetElevationStr(String setWhatElevationStr);
    public    native String   editPointGetEastingStr();
    public    native String   editPointGetElevationStr();
    public    native boolean  hasRevertCoords();
    public    native String   editPointGetRevertNorthingStr();
    public    native String   editPointGetRevertGridStr();
    public    native String   editPointGetRevertEastingStr();
    public    native String   editPointGetIconStr();
    public    native String   editPointGetImagesListStr();
    
    public    native void setRemoteAutoCenterInterval(int itemIndex);
    
    /**
     * Like every getter in this class, each call crosses into native code again. Nothing is cached
     * on the Java side.
     */
    public    native int    getDaysUsed();
    public    native int    getTotalTrialDays();
    public    native int       getTempRegkey();
    public    native String getCurrentRegKey();
    
    public    native void setPrefsCoords(int useMapDatumFlag, int destFormat, int defaultDatumID, int defaultLocPositionFormat);
    
    
    public    native String getRegistrationType();
    
    public    native int    getETAEstimateOn();
     
    /**
     * A String sits between int arguments, giving the descriptor (IILjava/lang/String;I)V.
     */
    public    native void editPointSaveCatchCountAndCondition(int enteredValue, int trapIconIndex, String conditionName, int trapConditionID);
    public    native void editPointSaveCatchCount(int trapCatchCount, int deleteTrapPoint);
    
    public    native void editPointSaveNumberOfTraps(int trapCount);
    
    public    native void editPointSaveTrapCondition(String conditionName, int trapConditionID);
    
    /**
     * Both trailing arguments are long, so the C parameters must both be jlong.
     */
    public    native void deletePoint(String databaseDisplayName, long databaseDatumIndex, long databaseRecordDBID);
    
    public    native String editPointGetDesc();
    public    native String editPointGetDisplayName();
    
    public    native String getCoordNameStr(int coordinate);
    public    native int    getPrefsTemperatureUnits();
    public    native int    getPrefsWindSpeedUnits();
    
    
    public    native int    getPrefsCoordsUseMapDatum(int formatIndex);
    /**
     * Takes a format index as a plain int. Nothing here checks its range.
     */
    public    native int    getPrefsCoordsDefaultDatumIndex(int formatIndex);
    public    native void setWeatherAnimationState(int weaherAnimationState);
    
    public    native double getReceivePollingInterval();
    
    public    native void setPrefsUseCompassSpeedBelow(float prefsUseCompassSpeedBelow);
    
    public    native void setUID(String uid);
    /**
     * Mixes int, double, float and long, giving the descriptor (IDDFJ)V. The interval is a 64-bit
     * jlong.
     */
    public    native void setSearchParkedCarUpdate(int selectedItemIndex, double currentGPSLatitude, double currentGPSLongitude, float maxSpeed, long receiveTrackingIntervalMins);
    
    public    native void enterBackgroundMode();
    public    native void enterForegroundMode();
    
    public    native boolean    firstTime();
    public    native void    setPositionMarker(int type, int color, int size);
    
    public    native void setBatteryState(int batteryLevelVal, boolean charging);
    public    native void flashBatteryTimerState();
    
    public    native void setUnRegistered();
    
    public    native void setSearchState(int searchState);
    public    native void stopApplication();
    
    public    native void    initStartupGlobals();
    
    public    native void    startTapAndHold();
 
    public    native int     setBottomBarState(int bottomBarState);
    
    public    native int     editPointInfo(String databaseDisplayName, String folderDisplayName, long databaseDatumIndex, int pointInfoFlags);
    public    native void    savePointInfo(int pointIndex, int pointInfoFlags);
    
    public    native boolean canCalibrateMap(int typeNum);
    /**
     * The descriptor is (Ljava/lang/String;Ljava/lang/String;IJZ)I. The datum index is long here,
     * while the record index is int.
     */
    public    native int     showMap(String databaseDisplayName, String folderDisplayName, int recordNumberIndex, long databaseDatumIndex, boolean showMapType);
    
    public    native boolean locInScreenBounds(int incomingX, int incomingY, int destX, int destY);
    
    public    native String getRoleName();
    public    native int  getPrefsAlarmsDisplayState(int index);

     /**
      * The descriptor is (Ljava/lang/String;JIIJI)I, with two longs separated by two ints.
      */
     public    native int    splitDatabase(String databaseDisplayName, long databaseDatumIndex, int selectedRecordIndex, int addDividerRecord, long databaseRecordDBID, int allPoints);
     
     
     public    native boolean getUseRecordedTrackSpeed();
      
      public    native void    finishWeatherMode(int saveSettings);
      public    native boolean isExpired();
      
      public    native void  reinitUserTracking();
      
      public    native void  calKnownSetMarkPointModeState(boolean calKnownSetMarkPointMode);
      
      public    native void  setWeatherForecastIncrement(int weatherForecastIncrement);
      public    native void  setWeatherTransparency(int weatherTransparency);
      
      public    native int      getPrefsGeneralCompassType();
      public    native void  setLockDashboardSetting(int lockDashboardSetting);
       
      public    native String   getRouteNameLabel();
      
      /**
       * Three jboolean flags in the order isExiting, saveChanges, followRoute. Swapping two at a
       * call site compiles and passes the values exchanged.
       */
      public    native void  saveRouteDesigner(boolean isExiting, boolean saveChanges, boolean followRoute);
      
      public    native int   reloadAllData(boolean forceReload, boolean refreshMap);
      public    native String getOperatorName();
      public    native int    getPrefsGeneralDistUnits();
      
      public    native boolean isInCalKnownPointMode();
      
      public    native void  setRemoteTrackingOptions(int remoteTrackingOptionsKey);
      public    native void  reportProEdition();
      
      public    native void  prepareImportDataFiles();
      
      
      // ---  dashboard stuff ---
      public    native int        getSolidUIForegroundColor();
      public    native int        getSolidUIBackgroundColor();
      
      /**
       * The Canvas crosses as a jobject local reference that is valid only during this call.
       * Native code can draw into it only before returning, unless it keeps a global reference.
       * The seven ints have positional names, so their meaning rests on order alone.
       */
      public    native void       drawLineStyle(Canvas ca, int intParam1, int intParam2, int intParam3, int intParam4, int intParam5, int intParam6, int intParam7);
      
      public    native void       startNewTrip(int startStopTrackingParam, int exportDataParam, int tripNameParam, int dummyParam);
      
      public    native void       editPointSetDBName(String newDBName, String newDBFolder, long newDBDBID);
      /**
       * The descriptor is (JJLjava/lang/String;)I: two 64-bit values, then the name.
       */
      public    native int        followRouteSelectTarget(long rsvParam, long databaseDatumIndex, String databaseDisplayName);
      
      public    native void        setGPSStatusChange(int gpsEvent);
      
      public    native void        setGPSSatelliteInfo(int satellitesAvail, int satellitesUsed);
      public    native void        handleGPSLocationTimer(double locationTimerMinutes);
      
      /**
       * The first argument is a float despite its int-style name. It is followed by four doubles,
       * two floats and a boolean, giving the descriptor (FDDDDFFZ)V. JNI checks no types for
       * methods bound by symbol name, so a C prototype that declared the first parameter as jint
       * would hand over wrong values without any error.
       */
      public    native void        setGPSLocation(float intParam1, double doubleParam1, double doubleParam3, double doubleParam5, double doubleParam7, float floatParam1, float floatParam2, boolean setLocation);
      
      public    native int        saveRemoteServicesPrefs();
      /**
       * The object crosses as a jobject. If native code reads its fields with GetFieldID, renaming
       * or retyping a field of RemoteDBInfoType fails only at run time.
       */
      public    native void       remoteReceived(RemoteDBInfoType thisObject, long databaseDatumIndex);
      
      /**
       * The array crosses as a jobjectArray. A null array arrives as NULL, and a non-null array
       * can still hold null elements.
       */
      public    native void        remoteReceivedSharingUsers(RemoteDBInfoType[] sharingUsers, long databaseDatumIndex);
      
      public    native void        refreshWeather(int weatherProvider);
   
      
      public    native void        doConfirmedAction(int intParam1, int intParam2, String strParam3, int intParam4);
      
      /**
       * Three doubles in, one double out, giving the descriptor (DDD)D.
       */
      public    native double calcDistOnlyFromCurrentLocation(double doubleParam1, double doubleParam2, double doubleParam3);
      
      public    native boolean isInCalMapDragMode();
      public    native void        centerOnImportBounds();
      /**
       * Returns an int from the native draw. The Canvas is valid to the native side only for the
       * duration of this call.
       */
      public    native int         blitDashboard(Canvas canvas);
      public    native void        renderDraggingDashItem(Canvas canvas, int intParam1, int intParam2, int intParam3);
      public    native void        createEditionKey(int edition);
      
      // ---  map menu stuff ---
      public    native void        mapMenuChoose(int menuCommand);
  
      public    native void        processRemoteTimedEvents();
      public    native boolean     doCalKnownPointsCommand(int commandParam);
      public    native void        startDivertRoute(String dbRecordName, String folderDisplayName, String ptRecordName, int databaseDatumIndex);
      public    native void        startGeofenceParam(float geofenceAlarmParam);
      public    native void        followDBID(String directionsPtNameStr, long ptRecordNameDBID, int databaseDatumIndex);
      public    native void onMainActivityDestroy();
      public    native void onMainActivityRestart();

      public    native void setBackupSettings(int prefsBackupSettingsParam, int absStublocCtr, int perfsBackupFrequencyDays);
      
      public    native int  setDatabaseDisabledState(String tempStr, long DBIDParam, int dbDisabledStateParam);
      
      public    native int  setScreenCoords(int incomingX, int incomingY, int someParam);
      
      public    native PWSLInfo[] getContextSLInfo(int contextIndex);
      
      /**
       * The Canvas rule from drawLineStyle applies to these four too. They differ in the number of
       * int parameters after the Canvas: five, eight, eight and seven.
       */
      public    native int  drawDashRect(Canvas canvas, int dbDrawIntParam1, int dbDrawIntParam2, int dbDrawIntParam3, int dbDrawIntParam4, int dbDrawIntParam5);
      public    native void drawDashboardStyle(Canvas canvas, int dbDrawIntParam1, int dbDrawIntParam2, int dbDrawIntParam3, int dbDrawIntParam4, int dbDrawIntParam5, int dbDrawIntParam6, int dbDrawIntParam7, int dbDrawIntParam8);
      public    native void drawForeAndFillStyle(Canvas canvas, int dbDrawIntParam1, int dbDrawIntParam2, int dbDrawIntParam3, int dbDrawIntParam4, int dbDrawIntParam5, int dbDrawIntParam6, int dbDrawIntParam7, int dbDrawIntParam8);
      public    native void drawTrackLineStyle(Canvas canvas, int dbDrawIntParam1, int dbDrawIntParam2, int dbDrawIntParam3, int dbDrawIntParam4, int dbDrawIntParam5, int dbDrawIntParam6, int dbDrawIntParam7);
      
      // --- dashboard selector menu stuff ---////////////////////////////////////
      public    native int  dashItemGetSetting(int databaseDatumIndex, int recordNumberIndex); 
      
      
    public native String getPrefsAlarmIDStr(int index);
	public native void setPrefsAlarmsDisplayFlag(int index, int value);
	public native int getMaxOperatorMode();
	public native int getSuperMode();
	public native float getTrackingDistInterval();
	public native int setTrackingDistInterval(float newDist);
	public native int getTrackingCompression();
	/**
	 * One int followed by three floats, giving the descriptor (IFFF)I.
	 */
	public native int setTrackingCompression(int Compression, float MinDistVal, float MinSlowDistVal, float SlowThreshold);
	public native int setDefaultTrackingCompression();
	public native int setTrackingTimeIntervalIndex(int NewIndex);
	public native int getTrackingTimeIntervalIndex();
	public native int setTrackingTrackRecordBy(int RecordMethod);
	public native void setPrefsGeneral(int AutoRotateScreen, int CompassType, int DistUnits, int EleUnits);
	public native int getPrefsGeneralAutoRotateScreen();
	public native int getPrefsGeneralCourseDisplay();
	public native int getPrefsGeneralEleUnits();
	public native int getPrefsGeneralLocAreaUnits();
	public native void setPrefsTimeFormat(int value);
	public native int getPrefsGeneralStayOn();
	public native int getPrefsGeneralVolumeUnits();
	public native void setPrefsGeneralPro(int CourseDisplay, int StayOn, int VolumeUnitsMode);
	public native int getPrefsTrackingTrackRecordBy();
	
	public native void setWebMapAdjustScale(int ScaleNum);
	public native int getWebMapAdjustScale();
	public native int getOffTrackWarningState();
	public native float getOffTrackWarningThreshold();
	public native int getElevationWarningState();
	public native float getElevationWarningThreshold();
	public native int setTrackingElevationCorrection(float Correction);
	public native float getTrackingElevationCorrection();
	public native float getTrackingMinDistance();
	public native float getTrackingMinSlowDistance();
	public native float getTrackingSlowThreshold();
	/**
	 * Both Strings cross as jstring. The Java side keeps no copy of them.
	 */
	public native void setXTraverseAccountInfo(String User, String Pass);
	public native void invalidateXTraverseAccount();
	
	public native int   getXTraverseMapCatalogCount();
	public native int    getXTraverseStatus();
	public native int   getPrefsProfileShowType();
	public native void  setPrefsProfile(int ProfileType, int Show1, int Show2);
	public native int   setReceiveTrackingUserOptions(int SelectedUserInSubListMin1Based, double Interval);
    public native String getFormattedDistStr(double dist);
    public native String getFormattedElevationStr(double elevation);
    
    public native void setOperatorMode(int OperatorModeKey);
    /**
     * startAveraging takes an int timeout and stopAveraging takes nothing. Both return an int
     * status from native code.
     */
    public native int startAveraging(int TimeOut);
    public native int stopAveraging();
    public native void setPrefsAlarmsDisplay();
    public native void setPrefsMapDisplay();
    public native int  initPrefsMapDisplay();
    public native void setRemoteMapDisplay();
    public native int  initRemoteMapDisplay();
    
    /**
     * The add and remove calls by name return int results. The ByIndex variants take a plain int
     * index that is not bounds-checked on this side.
     */
    public native int addFolder(String folderNameStr);
    public native int addRemote(String remoteNameStr);
    public native int  addRemoteService(String remoteServiceNameStr);
    public native int  setRemoteServiceStateByIndex(int index, int newState);
    public native int removeFolderByIndex(int index);
    public native int removeRemoteServiceByIndex(int remoteServiceListItemIndexIn);
    public native int removeFolder(String folderNameStr);

    public native int removeRemote(String remoteNameStr); 
    public native int removeRemoteService(String remoteServiceNameStr);
    
    public native int readDataInfo(boolean readDataTrackInfo);
	public native int readDataTrackInfo(boolean readDataTrackInfo);
	public native int saveFolderPrefs();
	public native int initPrefsAlarmsDisplay();

	public native String  getPrefsAlarmFileName(int databaseFlags);
	public native int   addNewPoint(String soundFileName, String folderName);
	public native int  setFolderStateByIndex(int folderIndex, int newState);
	public native int   recalcDBHeader(String dbPath,int dbIndex, long dbid);
	/**
	 * Two jboolean flags follow the int, giving the descriptor (IZZ)V.
	 */
	public native void  setEdition(int newEdition, boolean doLog, boolean useEffectiveEdition); 
	public native int   setLicenseInfo(String licenseKey, String UserName, String Company, int Kolding, int MaxKoldingAllowed);
	
    /**
     * As in exportToDataFile, the array and extraFieldCount travel separately, so callers keep the
     * count within extraFields.length. The descriptor is
     * (Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;JJI[II)I.
     */
    public native int addPointFromDatabase(String folderNameStr, String databaseDisplayName, long databaseDatumIndex, String ptRecordNumberIndex,String soundFileName, long dbidRecNumIdx, long dbidNumber, int fieldFlags, int[] extraFields, int extraFieldCount);
	public native void setLoggedInState(int LoggedIn, String UserName, String Password);
	public native void setUserRole(String NewRole);
	public native void setRegistrationType(String RegistrationName, int MaxKoldingAllowed);
	
	public native void setProgressState(int NewState);
	public native void setNudgeMode(boolean EnterNudgeMode);
	public native boolean getHasTrapQualityRating();
	public native float getPtViewWidthText();
	public native void setWeatherMode(int NewWeatherMode);
	
	public native int setEmulatePlayingState(int NewEmulateState);
	public native float getETACustomSpeed();
	public native float getRoutePtProximityRadius();
	public native double getRemoteSendFrequencyTimeIntervalMinimum();
	public native double getRemoteSendFrequencyDistIntervalMinimum();
	public native void setShowPointLabelsSetting(int ShowPointLabelsSettingKey);
	public native void setShowRoutesLinesSetting(int ShowRoutesLinesSettingKey);
	public native void setShowAllRoutesSetting(int ShowAllRoutesSettingKey,int RoutesForwardNotReverseKey);
	public native void setShowAllTracksSetting(int ShowAllTracksSettingKey);
	public native void setArchiveDuringMergeSetting(int ArchiveDuringMergeSetting);
	public native void setManualBackupsOnlySetting(int ManualBackupsOnlySetting);
	public native void setCloudBackupSettings(int newSettings, int numberOfDays, int numberOfMB);
	public native void setAutoPromptPointDataSetting(int AutoPromptPointDataSettingKey);
	public native void setShowDisabledDatabases(int ShowDisabledDatabases);
	public native void setOrientation(int NewOrientation, boolean Repaint);
	public native void setEmulationSpeedFactor(int Factor);
	public native void resetToolbar();
	public native void tempRestoreToolbar();
	/**
	 * The float position matters: it is third here, giving (IIFI)V. setPrefsRouteWarnings has
	 * floats second and fourth, giving (IFIF)V.
	 */
	public native void setPrefsRouteNavigationType(int setKeepRouteNavModeKey, int setTargetRadiusUnits, float setTargetTimeWarnMinutes, int setTargetRadius);
	public native void setPrefsRouteWarnings(int routeWarningsFlags, float setCloseEnough, int setMinOffTrack, float setMinOffRoute);
	
	public native float getPrefsUseCompassSpeedBelow();


    public native int getArchiveDuringMergeSetting();
    public native int getManualBackupsOnlySetting();
    public native int getCloudBackupSettings();
    public native int getBackupSettings();
    public native int getRecentVisitDays();
    public native void setRecentVisitDays(int value);
    
    public native String getCurrentActivityState();
    public native int calRecenterMap();
    public native boolean calKnownGetShowPointState();
    public native boolean calKnownGetMarkPointModeState();
    public native boolean calKnownSetCurrentPointIndex(int value);
    public native int calKnownSetNewCoords(int value, double lat, double lon);
    public native void calKnownSetShowPointState(boolean NewState);
    public native CrawfisherInfo getCrawfisherInfo(String name);
    public native LocationCompareInfo calcDistFromCurrentLocation(double Latitude, double Longitude, double Elevation);
    public native boolean isInWeatherMode();
    public native int setWeatherTime(int Time);
    public native double getDistUnitsMultiplyer();
    public native String getDistUnitsLabel();
    public native void setWeatherType(int WeatherType);
    public native LocationCompareInfo calcDistFromCurrentFormattedLocation(String CurrentFormattedEasting, String CurrentFormattedNorthing, String CurrentFormattedElevation, int FormatNum);
    /**
     * Six Strings then the format int; all coordinates arrive as text rather than numbers.
     */
    public native LocationCompareInfo calcDistBetweenFormattedPoints(String SourceFormattedEasting, String SourceFormattedNorthing, String SourceFormattedElevation, String TargetFormattedEasting, String TargetFormattedNorthing, String TargetFormattedElevation, int FormatNum);   
    public native String[] getDatumStringList();
 
      public native String getWebMapMapName();
      public native void setWebMapSource(int North, int South, int East, int West);
      public native int getWebMapSource();
      
      public native int getLibMapSource();
      
      
      public native int setPrefsAlarmSound(int AlarmID, String FileName, String Story);
      
      public native void setPrefsAlarmsDisplayState(int PrefsAlarmsIndex, int NewState);

    /**
     * Symbol names keep the method name's case, so this binds to
     * Java_com_galnevel_PathAwayPro_NativeLib_GPSSetUseNMEA. Lowercasing the leading letters
     * breaks the link. The same holds for every method below that starts with a capital.
     */
    public native int GPSSetUseNMEA(int useNMEA);
    public native int GPSUseNMEA();
    public native String GetCustomMapDisplayName();
    /**
     * pointIndexes and pointIndexCount travel separately, so callers keep the count within the
     * array's length. A null array arrives as NULL.
     */
    public native int MovePointToDatabase(String srcDbName, String srcFolderName, long srcDbid, String destDbName, String destFolderName, long destDbid, int pointIndex, int pointCount, int moveOptions, int[] pointIndexes, int pointIndexCount);
    public native int SMSReceivedLocation(String sender, String message);
    public native int XTraverseDecryptMap(int mapIndex, int param1, int param2);
    public native int XTraverseDownloadMapCatalogItem(int itemIndex);
    public native boolean XTraverseLibMapProductActivate(int index, boolean activate);
    public native boolean XTraverseProductActivate(boolean activate);
    public native int XTraverseRequestProductCatalog(int catalogType, boolean forceRefresh);
    public native int addPointToEndOfRoute(String dbName, String pointName, int pointIndex);
    public native void addSelectedPointToCurrentRoute();
    public native int attachMainThread();
    public native void autoStartGPS();
    public native int calcSpaceRequiredForOfflineMaps(int minZoom, int maxZoom);
    public native int createNewDatabase(String dbType);
    public native int createNewPoint(String dbName, String folderName);
    public native void dashItemSetSetting(int itemIndex, int settingIndex, int value1, int value2, int value3, int value4);
    public native int deleteCompleted(String dbName, int dbIndex, long dbid);
    public native int deleteDatabaseByDBID(String folderName, long dbid, boolean confirm, boolean deleteFiles, boolean deleteMedia);
    public native int deleteDatabaseByIndex(String folderName, int dbIndex, boolean confirm, boolean deleteFiles);
    public native boolean doNudgeCommand(int nudgeCommand, double amount);
    public native boolean doNudgeMoveByCoord(int xAdj, int yAdj);
    public native boolean doNudgeSizeByCoord(int xAdj, int yAdj);
    /**
     * Unlike the other draw methods, it returns a String, and the options argument is a 64-bit
     * jlong.
     */
    public native String drawDBIntoRect(Canvas canvas, int width, int height, String dbName, String folderName, long dbid, String recordID, long options);
    /**
     * This and the draw methods after it take the rectangle as four separate ints. The tiledDash
     * pan methods further down pass an android.graphics.Rect object instead.
     */
    public native int drawMapRect(Canvas canvas, int left, int top, int right, int bottom, int mapDisplayOptions, int detailsOptions);
    public native void drawNorthArrow(Canvas canvas, int left, int top, int right, int bottom, int color, int size, int heading);
    public native void drawPositionMarker(Canvas canvas, int left, int top, int right, int bottom, int type, int color, int size);
    public native int drawTiledDashRect(Canvas canvas, int left, int top, int right, int bottom, int foreColor, int cornerRadius, int borderWidth, boolean selected);
    public native int drawTiledDashSizer(Canvas canvas, int left, int top, int right, int bottom);
    public native int drawVectorRect(Canvas canvas, int left, int top, int right, int bottom, int vectorType);
    public native int duplicateDatabase(String folderName, int dbIndex, long dbid);
    public native int finishMapCalibration(boolean saveCalibration);
    public native int finishResizeTiledDashHeight(int height);
    public native int finishResizeTiledDashWidth(int width);
    public native void followDBIndex(String folderName, int dbIndex, int followType);
    public native void freeTempMem();
    public native void freeWebMapSettingsData();
    public native String genHtmlFooter(int htmlType);
    public native String genHtmlHeader(int htmlType);
    public native int getAutoPromptPointDataSetting();
    public native int getAutoPtNamingFormat();
    public native String getAutoPtNamingPrefix();
    public native String getAutoPtNamingStartNum();
    /**
     * Returns a Bitmap object from native code. A NULL return reaches Java as null.
     */
    public native Bitmap getBitmapSection(int sectionID, int width, int height);
    public native int getBottomBarState();
    public native String getBuildMode();
    public native double getCalNudgeFactor();
    public native PointInfoType getCurrentAveragedLocation();
    public native String getCurrentCompanyID();
    public native PointInfoType getCurrentGPSLocation();
    public native int getDBLineColor(String dbName);
    public native PointInfoType getDBPointInfo(String dbName, String folderName, long dbid, int pointIndex, int pointFlags);
    public native int getDashDetailOptions();
    public native int getDashSpecialOptions();
    public native int getDashSpecialOptionsLandscape();
    public native int getDashSpecialOptionsPortrait();
    /**
     * The descriptor is (IJLjava/lang/String;)V, with the request id as a 64-bit jlong.
     */
    public native void getDirectionsCompleted(int resultCode, long requestID, String response);
    public native int getEdition();
    public native String getElevationUnitsFullStr();
    public native int getEmulatePlayingState();
    public native int getFolderCount();
    public native String getFollowPointName();
    public native String getFollowRouteName();
    public native int getFollowRoutesInSequenceManualState();
    public native int getFollowRoutesInSequenceState();
    public native int getFollowTrackState();
    public native String getHelpTagName(int helpID);
    public native int getHideUpgradeFeatures();
    public native String getLastExportDestName();
    public native int getLineStyleColor(String styleName, boolean isTrack);
    public native int getLineStyleFillColor(String styleName, boolean isTrack);
    public native int getLineStyleSize(String styleName, boolean isTrack);
    public native int getLineStyleType(String styleName, boolean isTrack);
    public native int getLockDashboardSetting();
    public native int getMediaVolumeID();
    public native int getOperatorMode();
    public native PointInfoType getPointInfoFromFormattedCoords(int coordFormatNumber, String easting, String northing, String grid);
    public native int getPositionMarkerColor();
    public native int getPositionMarkerSize();
    public native int getPositionMarkerType();
    public native int getPrefsAlarmID(int index);
    public native int getPrefsAlarmsDisplayFlag(int index);
    public native int getPrefsAlarmsDisplayStringID(int index);
    public native int getPrefsCoordsDatumIndexForFormat(int formatIndex);
    public native int getPrefsCoordsLocPositionFormat(int formatIndex);
    public native int getPrefsGeneralStartupPrefs();
    public native int getPrefsIsTracking();
    public native int getPrefsMapDisplayDetailsBitmapID(int index);
    public native int getPrefsMapDisplayDetailsStringID(int index);
    public native int getPrefsMapDisplayFlags(int index);
    public native int getPrefsMapDisplayState(int index);
    public native int getPrefsMapDisplayStringID(int index);
    public native int getPrefsProfileShowElev();
    public native int getPrefsProfileShowSpeed();
    public native float getPtViewWidthIcons();
    public native String getRadialsDistStr();
    public native String getRadialsTimeStr();
    public native int getRadialsType();
    public native int getReceiveTrackingUserOptions();
    public native String[] getRecentActivitiesList();
    public native String[] getRecentPointIconsList();
    public native int getRegistrationKeyType();
    public native int getRemoteCount();
    public native int getRemoteMapDisplayFlags(int index);
    public native int getRemoteMapDisplayState(int index);
    public native int getRemoteMapDisplayStringID(int index);
    public native String[] getRemoteReceiveFormatsStringList();
    public native String getRemoteRetrieveFormatID(int index);
    public native String getRemoteSendFormatID(int index);
    public native String[] getRemoteSendFormatsStringList();
    public native double getRemoteSendFrequencyDistInterval();
    public native double getRemoteSendFrequencyRetryInterval();
    public native double getRemoteSendFrequencyTimeInterval();
    public native int getRemoteSendFrequencyType();
    public native int getRemoteServicesCount();
    public native int getRemoteTrackingAutoCenterTimeInterval();
    public native int getRemoteTrackingOptions();
    public native int getRightToolBarCount();
    public native PWSLInfo getRightToolBarSLInfoFromIndex(int index);
    public native int getRoutePointIndexFromTargetRecordNumber(String routeName, int targetRecordNumber);
    public native PWSLInfo[] getSLInfo(int listType);
    public native int getSearchState();
    public native int getSelectedMapIndex();
    public native int getShowAllRoutesSetting();
    public native int getShowAllTracksSetting();
    public native int getShowDisabledDatabases();
    public native int getShowPointLabelsSetting();
    public native int getShowRoutesLinesSetting();
    public native String getSpeedUnitsLabel();
    public native long getStorePointsDBID();
    public native String getStorePointsName();
    public native int getTiledDashHeight();
    public native int getTiledDashSingleLineHeight();
    public native int getTiledDashSingleLineWidth();
    public native int getTiledDashWidth();
    public native int getToolBarCount();
    public native PWSLInfo getToolBarSLInfo(int commandID);
    public native PWSLInfo getToolBarSLInfoFromIndex(int index);
    public native PWSLInfo[] getToolBarSLInfoList(int listType);
    public native int getToolbarHeight(int width, int height);
    public native int getToolbarOptions();
    public native int getToolbarSize();
    public native int getTopBarHeight();
    public native float getTrackingMinDistanceTarget();
    public native int getTrialStartDate();
    public native int getViewMode();
    public native int getWeatherForecastIncrement();
    public native int getWeatherForecastNumHrs();
    public native int getWeatherSubscription();
    public native int getWeatherSubscriptionAccountType();
    public native String getWeatherSubscriptionPassword();
    public native String getWeatherSubscriptionUserName();
    public native int getWeatherTime();
    public native int getWeatherTransparency();
    public native int getWeatherType();
    public native String getWebMapAccountInfoHTML();
    public native int getWebMapDownloadState();
    public native String getWebMapMapInfoHTML(int mapSource, int mapType);
    public native int getWebMapShowCachedMapsState();
    public native int getWebMapType();
    public native String getWebMapsDefaultFolder();
    public native String getWebMapsFolder(int mapSource);
    public native String getWebMapsTempFolder(int mapSource);
    public native MapInfoType getXTraverseMapCatalogItem(int index);
    /**
     * The descriptor is (Ljava/lang/String;Ljava/lang/String;JDLjava/lang/String;)Z. The radius is
     * a double.
     */
    public native boolean isDBInBounds(String dbName, String folderName, long dbid, double radius, String origin);
    public native boolean isGridFormat(int coordFormatNumber);
    public native boolean isInCalNudgeMode();
    public native boolean isValidXTraverseAccount();
    /**
     * After the folder name the numeric arguments run J I J J I J I, giving the descriptor
     * (Ljava/lang/String;JIJJIJI)I.
     */
    public native int joinDatabases(String folderName, long dbid, int pointIndex, long joinDbid, long joinPointID, int joinPointIndex, long recordID, int joinOptions);
    public native int joinDatabasesFinished(String folderName, long dbid, long joinDbid, int result);
    public native void launchMainMenu();
    public native int mainDrawRect(Canvas canvas, int left, int top, int right, int bottom, int drawOptions);
    public native int movePointToNewCoords();
    public native int moveTargetToActiveRoute(long dbid, long recordID, String dbName, int fromIndex, int toIndex);
    public native void nativeMethod(Activity activity, int value);
    public native int newDBInfoCancelled(String dbName, String folderName);
    public native void notifyActivityStateChange(String activityName, boolean isActive, long startTime, long duration);
    public native void notifyFileChange(String filePath, String folderName, String changeType);
    public native void pointMenuChoose(int menuCommand);
    public native String prepareAddressLookupRequest(String address);
    public native String prepareAddressLookupURL();
    public native int prepareForJNIBackgroundThread();
    public native int processEmulationTimer();
    public native void processRemindedCommand(int command, int param);
    public native int processWeatherAnimationTimer();
    public native int register(String regKey, boolean silent);
    public native void reinitViewScreens();
    public native int reloadDBHeader(String folderName, int dbIndex, long dbid);
    public native int removeRemoteByIndex(int index);
    public native int resizeTiledDashHeight(int height);
    public native int resizeTiledDashWidth(int width);
    public native int routeMoveRecord(String routeName, String folderName, int fromIndex, int toIndex);
    public native int savePointHistory(boolean saveNow);
    public native void setCalKnownPointsMode(boolean enterMode);
    public native void setCalMapDragMode();
    public native void setDashboardOptions(int detailOptions, int specialOptions);
    public native void setDefaultStorageFolders();
    public native String setDocumentsFolder(String folderPath);
    public native void setHasTrapQualityRating(boolean hasRating);
    public native void setLineStyleAttr(String styleName, int type, int color, int fillColor, int size);
    public native void setOnlineState(int onlineState);
    public native void setOperatorName(String operatorName);
    public native void setPrefsGeneralCompassType(int compassType);
    public native void setPrefsMapDisplayFlag(int index, int value);
    public native void setPrefsMapDisplayState(int index, int newState);
    /**
     * The descriptor is (FILjava/lang/String;Ljava/lang/String;FF)V: a float first, then two
     * floats after the Strings.
     */
    public native void setPrefsPointPrefs(float proximityRadius, int autoPtNamingFormat, String autoPtNamingPrefix, String autoPtNamingStartNum, float viewWidthIcons, float viewWidthText);
    public native void setPrefsStartup(int startupPrefs);
    public native void setPrefsStayOn(int stayOn);
    public native void setPrefsTemperatureUnits(int units);
    /**
     * The descriptor is (ZIFI)V, with the boolean first.
     */
    public native void setPrefsTime(boolean useCustomSpeed, int etaEstimateOn, float customSpeed, int timeFormat);
    public native void setPrefsWindSpeedUnits(int units);
    public native void setRadialsType(int radialsType);
    public native void setRemoteMapDisplayFlag(int index, int value);
    public native void setRemoteMapDisplayState(int index, int newState);
    /**
     * One int followed by three doubles, giving the descriptor (IDDD)V.
     */
    public native void setRemoteSendFrequency(int frequencyType, double timeInterval, double distInterval, double retryInterval);
    public native int setRemoteStateByIndex(int index, int newState);
    public native void setShowOnMapDBID(String folderName, long dbid, boolean show);
    public native void setShowOnMapDBIndex(String folderName, int dbIndex, boolean show);
    public native int setTiledDashHeight(int height);
    public native int setTiledDashWidth(int width);
    public native void setToolbarOptions(int options, boolean refresh);
    public native int setTrialStartDate(int startDate);
    public native void setWeatherForecastNumHrs(int numHrs);
    public native void setWeatherSubscription(String subscription);
    public native int setWebMapsFolder(String folderPath);
    public native int setWindowCoords(int x, int y, int orientation);
    public native int setXTraverseLibType(int libType, int typeIndex);
    public native int splitDatabaseFinished(String folderName, long dbid, int pointIndex, int result, int options);
    public native int startDownloadOfflineMaps(int minZoom, int maxZoom);
    public native int startGetSharingUsers(String userName);
    /**
     * Both background-thread calls return an int. Any thread started inside native code is not
     * attached to the VM and has no JNIEnv until native code attaches it.
     */
    public native int startJNIBackgroundThread();
    public native int stopJNIBackgroundThread();
    /**
     * Each pan method passes the Canvas, a Rect and a point, giving the descriptor
     * (Landroid/graphics/Canvas;Landroid/graphics/Rect;II)I. Only tiledDashStopPan adds a fifth
     * int, velocity.
     */
    public native int tiledDashContinuePan(Canvas canvas, Rect rect, int x, int y);
    public native int tiledDashEndPan(Canvas canvas, Rect rect, int x, int y);
    public native int tiledDashStartPan(Canvas canvas, Rect rect, int x, int y);
    public native int tiledDashStopPan(Canvas canvas, Rect rect, int x, int y, int velocity);
    public native void turnOffGPS();
    public native void validateXTraverseAccount();
}

package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Main activity: routes touches into pan, zoom, rotate and two-finger move gestures, drives the
 * native library through the lifecycle, forwards locations, and offers file helpers that return
 * 0/-1 or 1/0 codes.
 */
public class PathAwayPro extends Activity
implements
View.OnTouchListener,
ExpandableListView.OnGroupClickListener,
ExpandableListView.OnChildClickListener,
SharedPreferences.OnSharedPreferenceChangeListener,
PWListener
{
	private static File[] gsGetFilesList=null;

	/**
	 * At or below this speed the compass heading is preferred over the GPS bearing.
	 */
	private static float gsMaxSpeedForCompassMPS=((float)1.2); // metres per second

	/**
	 * Gesture thresholds in onTouch are fractions of an inch derived from this value.
	 */
	private static int gScreenDPI = 160;

	private static int mUseGPS = 0;

	public NativeLib nativeLib;

	private static boolean resumeSuspended=false;


	public static PathAwayPro mainActivity=null;

	private SensorManager mSensorManager;

	private PathAwayView mView;


	private PathAwayDB pathAwayDB = null;

	public boolean gStopped=false;
	public boolean gPaused=false;

	private boolean isTapAndHold=false;

	public boolean inSubActivity=false;

	Location lastLocation=null;

	PowerManager.WakeLock cpuWakeLock=null;

	private int mPointerCount=0;
	private boolean isTouchDown=false;
    private float mX, mY, mStartX, mStartY, mStartX2, mStartY2;
    Point touchCenterPoint;
    float newDist=(float)0.0;
    float startDist=(float)0.0;
    float startAngle=(float)0.0;
	float lastDrawnAngle=(float)0.0;
	float currentAngle=(float)0.0;
	float maxDist=(float)0.0;

	// bit flags: 1 single touch, 2 two-finger tap, 4 zoom, 8 rotate, 16 move
	int pointerMode=1;


    private int mTappedOn=-1;

    private Canvas mMapCanvas=null;

	MotionEvent mSavedMotionEvent=null;
	boolean mAllowSingleClick=true;


	boolean processingLocation=false;

	float speedMetresPerSec = (float) 0.0;
	float accuracyMeters = 10000;

	int gCourseBearing=-1;
	boolean gHaveCompassHeading=false;
	boolean mCompassSensorOn=false;

	boolean gpsIsInitialized=false;


	/*
	 * The primary touch event processor
	 * All touches come here
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	
		float x,y;
		Globals.resetIdle();

		x=event.getX();
		y=event.getY();

		mPointerCount=event.getPointerCount();

		/*
		 * Give the gesture detector the first chance at single-finger touches (e.g. tap-and-hold),
		 * unless a two-finger, zoom or rotate mode is active or an event is buffered.
		 */
	    if (	(mPointerCount<=1) &&  
	    		(pointerMode & (2 | 4 | 8))==0 &&
	    		mTappedOn != 32 &&
	    		(mSavedMotionEvent==null) &&
        		mView.mDetector.onTouchEvent(event))
        {
        	return true;
        }

		int action=event.getAction();

		if (action==MotionEvent.ACTION_DOWN)
		{
			Globals.LogD("PathAway","ACTION_DOWN= x="+x+" y="+y);

            if (isTouchDown)
            {
                Globals.LogD("PathAway","ACTION_DOWN touch state is still down");
            	// A DOWN arriving while the previous touch is still down: if touch_up reports it
            	// handled the stale touch, this event is parked and every MOVE and UP is swallowed
            	// until the next DOWN clears it.
            	if (touch_up(mX,mY,false))
            	{
            		mView.cancelAnimations();
           		 
            		Globals.LogD("PathAway","ACTION_DOWN Saving Motion Event");

	            	mSavedMotionEvent=event;

	            	// don't allow further touch scrolls
	            	mAllowSingleClick=false;
	            	
	            	return true;
            	}
            }
           	mAllowSingleClick=true;
		}
		else if (!isTouchDown && action==MotionEvent.ACTION_MOVE)
		{
			if (mSavedMotionEvent!=null)
				return true;

            Globals.LogD("PathAway","ACTION_MOVE without touchdown, do a touchdown");

            action=MotionEvent.ACTION_DOWN;
		}

	    switch (action){
	    case MotionEvent.ACTION_DOWN:
			Globals.LogD("PathAway","ACTION_DOWN= x="+x+" y="+y);

		    mView.cancelAnimations();

		    mSavedMotionEvent=null;

            Globals.LogD("PathAway","ACTION_DOWN starting");

            // -1 and -999999 are "not yet measured" markers; the MOVE branch tests for exactly
            // these values.
            pointerMode =1;
            lastDrawnAngle =(float)-1.0;
            startAngle =(float)-999999.0;
            startDist =(float)-1.0;
            newDist =(float)0.0;

            touch_start(x,y,mPointerCount);

            if (mPointerCount>1) {
                mStartX2 = event.getX(1);
                mStartY2 = event.getY(1);
            }
            else
            {
                mStartY2 =(float)-999999.0;
                mStartX2 =(float)-999999.0;
            }
	        break;

	    case MotionEvent.ACTION_MOVE:
	    	if (mSavedMotionEvent!=null)
                {
                    return true;
                }
                
                float offsetDist=(float)0.0;
                float offsetAngle=(float)0.0;
                float offsetAbsDist=(float)0.0;
                boolean opposingDirections=false;

	            if (mPointerCount >1)
	            {
	                // The second finger may land after the first finger's DOWN, so its start point
	                // is taken on the first two-finger MOVE.
	                if (mStartX2==(float)-999999.0 || mStartY2==(float)-999999.0)
	                {
	                	mStartX2= event.getX(1);
	                	mStartY2= event.getY(1);
	                }
		                
            	    newDist = spacing(event);
            	    opposingDirections = isOppositeDirections(mStartX, mStartY, mStartX2, mStartY2, event);
                    if (startDist<(float)0.0)
                    {
                        startDist = newDist;
                    	maxDist = (float)0.0; // for TOUCH_ZOOM check
                        offsetAbsDist = (float)0.0;
                        offsetDist = (float)0.0;
                    }
                    else
                    {
                        offsetDist = newDist - startDist;
                        
						offsetAbsDist = Math.abs(offsetDist);
                        if (offsetAbsDist>maxDist)
                        {
                        	maxDist = offsetAbsDist;
                        }

                    }

                    currentAngle = getMotionAngle(event);
                	
                	// set the start angle here, since we can't do it in ACTION_DOWN because
                	// we can't tell whether its a 2 finger touch or not when the first finger goes down.
                    if (startAngle==(float)-999999.0) {
					    lastDrawnAngle = currentAngle;
					    startAngle = currentAngle;
                    	offsetAngle=0;
                    } else {
					    offsetAngle = correctAngleDiff(startAngle, currentAngle);
                    }
	            }
	            
	            Globals.LogD("PathAway","ACTION_MOVE= x="+x+" y="+y
	            		+" offsetDist: "+offsetDist
	            		+" startAngle: "+startAngle
	            		+" currentAngle: "+currentAngle
	            		+" offsetAngle: "+offsetAngle
	            		+" maxDist: "+maxDist
	            		+" oppositedir:"+(opposingDirections?"1":"0")
	            		);

	            if (!Globals.isCrawfisher() && nativeLib.isInCalMapDragMode())
	            {
	            	if (pointerMode == 1)
	            		if (mPointerCount>1 && mTappedOn==32)
	            		{
	                        touch_start(x,y,mPointerCount);

	                        pointerMode=16;
	            		}
	            		
	            }
	            else
	            {
		            if (pointerMode == 1 && mPointerCount>1 && mTappedOn==1) {
                        // Thresholds scale with screen density: at 160 dpi this is 160*5/180 ≈ 4.4
                        // px of finger spread before two-finger mode starts.
                        if (newDist>gScreenDPI*(float)5.0/(float)180.0) {
		            		pointerMode = 2;
		            		touchCenterPoint=motionGetCenterPointOnLine(event, newDist);
		            		
		            		// cancel the touch event from previous touch
		                    touch_cancel();
		            	}
		            }
		
		            if (mPointerCount>1 && (pointerMode &2)!=0)
		            {
		                // Rotation starts only if the fingers turned more than 5 degrees in
		                // opposing directions while the spread never changed by 28/180 inch (≈24.9
		                // px at 160 dpi); once zoom has moved them further, rotation can no longer
		                // start.
		                if ((pointerMode &8) ==0 &&
                                (Math.abs(offsetAngle)>(float)5.0 && opposingDirections &&
                                        (maxDist < gScreenDPI*(float)28.0/(float)180.0))) {
                            // Adds the rotate bit and drops single touch, e.g. 2 becomes 10; zoom
                            // below does the same with bit 4, so both can be active at once.
                            pointerMode =(pointerMode | 8) & ~1;
		                Globals.LogD("PathAway","ACTION_MOVE Start TOUCH_ROTATE");
		                }
		                if ((pointerMode &4) ==0 &&
                                (offsetAbsDist > gScreenDPI*(float)14.0/(float)180.0)) {
                            pointerMode =(pointerMode | 4) & ~1;
		                    Globals.LogD("PathAway","ACTION_MOVE Start TOUCH_ZOOM");
		                }
		            }
	            } //end else
	            
	            if (pointerMode == 16) {
	            	if (mPointerCount>1) {
		            	float x1 = event.getX(1);
		            	float y1 = event.getY(1);

		            	// Move mode pans by how much the finger spread shrank on each axis,
		            	// doubled: start spread 100 px and now 80 px gives touch_move(40, …).
		            	float startDiffX=Math.abs(mStartX2-mStartX);
		            	
		                float diffX=startDiffX - Math.abs(x1-x);

		            	float startDiffY=Math.abs(mStartY2-mStartY);

		            	float diffY=startDiffY - Math.abs(y1-y);

		            	mX=(float)-999999.0;
		            	mY=(float)-999999.0;

		            	if (diffX !=(float)0.0 || diffY!=(float)0.0) {
                            touch_move(diffX * (float)2.0,
                                    diffY * (float)2.0);
		            	}
	            	}
	            } else if (pointerMode == 1) {
	                touch_move(x,y);
	            }


	            if (mPointerCount>1)
	            {
		            // Scaling is applied only after the spread has changed by more than 10 px from
		            // its start.
		            if ((pointerMode &4)!=0 && mPointerCount>1 && Math.abs(offsetDist)>(float)10.0)
		            {
						touch_scale(startDist,newDist);
		            }
	
					// mPointerCount>1 because pointerMode may not change if rotation is not started
				    if ((pointerMode &8)!=0 && mPointerCount>1)
				    {
                        float diff = correctAngleDiff(
                                lastDrawnAngle, currentAngle);

					    Globals.LogD("PathAway","TOUCH_ROTATE lastDrawnAngle: "+lastDrawnAngle
							    +" currentAngle: "+currentAngle
							    +" offsetAngle: "+diff
							    +" pointerCount:"+mPointerCount
							    );


						// lastDrawnAngle is advanced only when a rotation is drawn, so turns under
						// 1 degree add up until they pass the threshold.
						if (diff>=(float)1.0||diff<=(float)-1.0) {
                            touch_rotate(diff);
						
						    lastDrawnAngle = currentAngle;
						}
				    }

	            }
	            
	            break;
	    case MotionEvent.ACTION_UP:
	    	if (mSavedMotionEvent!=null)
                {
                    return true;
                }
                
	           // Ending a zoom or rotate never calls touch_up, so it cannot register as a tap.
	           if ((pointerMode &(4 | 8))!=0) {
	        	   
				    if ((pointerMode & 4) !=0) {
					    touch_scale_end(startDist,newDist);
				    }
				    if ((pointerMode & 8) !=0) {
	                    float angleDiff = correctAngleDiff(lastDrawnAngle,currentAngle);
					    touch_rotate_end(angleDiff);
				    }
	           } else {
	            Globals.LogD("PathAway","ACTION_UP= x="+x+" y="+y);

					touch_up(x,y,mAllowSingleClick);
	              }

				// 0 until the next DOWN sets single-touch mode again.
				pointerMode =0;
	            break;
	    default:
	    	return false;
            }

	    return true;
	}
	
	private void iTapAndHoldStarted()
	{
		isTapAndHold=true;
		
        // Short 100 ms buzz marks tap-and-hold; any failure to vibrate is ignored.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v!=null)
        {
        	try
        	{
				v.vibrate(100);
        	}
	        catch (Exception e) {}
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Digits, space, enter and D-pad keys are consumed here so the default Activity handling
        // never sees them.
        switch (keyCode) {
        case KeyEvent.KEYCODE_0:
        case KeyEvent.KEYCODE_1:
        case KeyEvent.KEYCODE_2:
        case KeyEvent.KEYCODE_3:
        case KeyEvent.KEYCODE_4:
        case KeyEvent.KEYCODE_5:
        case KeyEvent.KEYCODE_6:
        case KeyEvent.KEYCODE_7:
        case KeyEvent.KEYCODE_8:
        case KeyEvent.KEYCODE_9:
            return true;

        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_ENTER:
            return true;

        case KeyEvent.KEYCODE_DPAD_CENTER:
        	return true;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return true;

        }

        return super.onKeyDown(keyCode, event);
	}



        @Override
	protected void onStart()
	{
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		gStopped=false;
		super.onStart();

		if (Globals.gInJNIBackgroundThread)
			return;

		if (Globals.getAppLoading()==0)
			nativeLib.reinitViewScreens();
	
	}



	   private void setKeepScreenOnState()
	   {
		   int prefsGeneralStayOn=nativeLib.getPrefsGeneralStayOn();
		   boolean enabled=false;
		   // The screen is kept on only when GPS is in use and bit 2 of the stay-on preference is
		   // set.
		   if (mUseGPS!=0 && (prefsGeneralStayOn&2)!=0)
			   enabled=true;
			   
		   mView.setKeepScreenOn(enabled);
	   }

       private void doResume()
       {
    	   if (Globals.gInJNIBackgroundThread)
    		   return;

    	   nativeLib.enterForegroundMode();

    	   setKeepScreenOnState();
		   
			mView.pwInvalidate();
       }

   	@Override
	protected void onResume() {
   	    super.onResume();
   		gPaused=false;
		PathAwayApp app=(PathAwayApp) getApplicationContext();

   		nativeLib.setActiveActivity(mainActivity);
   		
   		if (Globals.getAppLoading()!=0)
   			return;
   			
   		// While a progress dialog is up the resume work is deferred and only flagged in
   		// resumeSuspended.
   		if (PathAwayApp.progressDialog==null)
   			doResume();
   		else
   			resumeSuspended=true;
   		

	 }

   	@Override
	protected void onPause() {	
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		super.onPause();
		gPaused=true;

   		if (Globals.getAppLoading()!=0)
   			return;
   			
		// The keep-screen-on flag is dropped before the background-thread check, so it is cleared
		// even when the rest of the pause is skipped.
		if (mView!=null)
			mView.setKeepScreenOn(false);
		
		if (Globals.gInJNIBackgroundThread)
			return;

		bitmapCacheFree();
	}

   	
	@Override
	protected void onStop() {
		
		PathAwayApp app=(PathAwayApp) getApplicationContext();

		if (Globals.getAppLoading()==0)
		{
	   	    if (Globals.gInJNIBackgroundThread)
	   	    {
	   	    	super.onStop();
	   	    	return;
	   	    }

			nativeLib.enterBackgroundMode();

			if (mSensorManager!=null)
				if (mCompassSensorOn)
				{
					mSensorManager.unregisterListener(mListener);
					mCompassSensorOn=false;
					gHaveCompassHeading=false;
				}

			if (inSubActivity)
				; // skip shutting down
			else
			{
				int prefsGeneralStayOn=nativeLib.getPrefsGeneralStayOn();
				int prefsIsTracking=nativeLib.getPrefsIsTracking();

				// && binds tighter than ||, so a Crawfisher PRO build always keeps the wakelock;
				// otherwise all of stay-on bit 4, GPS initialised, GPS in use and tracking on are
				// needed.
				if (((prefsGeneralStayOn & 4)!=0) && 
						gpsIsInitialized && mUseGPS!=0 && prefsIsTracking==1 || Globals.isCrawfisherPRO())
				{
					// ensure wakelock still alive in case screen turned off.
					if (cpuWakeLock!=null)
						cpuWakeLock.acquire();
				}
				else
				{
					nativeLib.onMainActivityDestroy();

				    if (cpuWakeLock!=null)
				    {
						if (cpuWakeLock.isHeld())
						{					
							cpuWakeLock.release();
						}
				    }
					
				    Globals.lastShutdown=true;

				}
			}
		}

		super.onStop();

		bitmapCacheFree();
		gStopped=true;
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("requesting_location_updates"))
		{
			setButtonsState(prefs.getBoolean("requesting_location_updates",false));
			return;
		}
	}
	
	
	void   saveLastShutdownState() {	
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("lastshutdown", Globals.lastShutdown);
		editor.commit();
	}
	
	
	void  doShutdown() {
		// Every failure is caught and logged so onDestroy still reaches super.onDestroy.
		try {
		nativeLib.onMainActivityDestroy();
		
		saveLastShutdownState();

		if (Globals.isCrawfisherPRO())
		{
			if (Globals.gUSBSupport!=null)
			{
				Globals.gUSBSupport.destroy();
				Globals.gUSBSupport=null;
			}
		}

		Globals.Log("PathAway","Shutting down *********************");

		} catch (Exception e) {
			Globals.LogException("PathAway","Shutdown Failed",e);
		}
	}
	
	
	   @Override
	    protected void onDestroy() {

		   doShutdown();
		   
	        super.onDestroy();

	    }
	   
	   /*
	    * Passes a location to the native code; runs on the UI thread.
	    */
		private void reportNewLocationMainThread(Location location)
		{
			if (Globals.gInJNIBackgroundThread)
				return;

            lastLocation=location;
			
	        double latitude=location.getLatitude();
	        double longitude=location.getLongitude();

	        // Fixes without accuracy or speed keep the previous values; accuracy starts at 10000 m
	        // until the first one.
	        if (location.hasAccuracy())
                accuracyMeters = location.getAccuracy();

	        if (location.hasSpeed())
                speedMetresPerSec = location.getSpeed();

	        location.getTime();

	        // The timestamp passed on is the device clock in ms, not the fix time.
	        long curTime=(long) iGetCurrentTime();

	        boolean usecompass=false;

	        if (location.hasBearing())
	        {
	        	float bearing=location.getBearing();
	        	int courseBearing=(int) bearing;

	        	// use the compass heading if it's available and the GPS has no bearing
	        	// or we're moving slowly
	        	if ((!(bearing > 0.0) ||
	        			mCompassSensorOn && gHaveCompassHeading && !(speedMetresPerSec > gsMaxSpeedForCompassMPS))
	        			&& mCompassSensorOn && gHaveCompassHeading)
	        	{
	        		usecompass=true;
	        	}

	        	// When the compass wins, gCourseBearing keeps its last GPS value (-1 before any).
	        	if (!usecompass)
	        		gCourseBearing=courseBearing;
	        }

	        location.getProvider();
	        
	        // Marker value sent when the fix has no altitude.
	        double altitude=-100000000;
	        if (location.hasAltitude())
	        	altitude=location.getAltitude();

          if (Globals.gInJNIBackgroundThread)
	    		return;
	        
	        nativeLib.setGPSLocation(accuracyMeters,latitude,longitude,
	        		altitude, curTime,
	        		speedMetresPerSec,gCourseBearing,
	        		usecompass
	        		);
	        
		}
	    
	    private void reportNewLocation(Location location)
	    {
	    	if (location==null)
	        	return;
	        	
	        // Fixes arriving while a report is in progress are dropped.
	        if (processingLocation)
	        	return;
	        
	        if (mUseGPS==0) // no GPS available
	        {
	        	return;
	        }

	        if (Globals.gInJNIBackgroundThread)
	    		return;
	        
	        lastLocation=location;
			
	        // run() is posted to the UI thread, not started as a thread; it reads lastLocation
	        // when it runs, so the newest fix is reported.
	        Thread t=new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		processingLocation=true;

		    		if (Globals.gInJNIBackgroundThread)
		    			return;
		    		
		        	reportNewLocationMainThread(lastLocation);
		        	
		        	processingLocation=false;
	        	} 
	        };
	        
	        mainActivity.runOnUiThread(t);

	    }
	    
    private void callback(int depth) {
    	if (depth < 5) {
    	    System.out.println("In Java, depth = " + depth + ", about to enter C");
    	    System.out.println("In Java, depth = " + depth + ", back from C");
    	} else
    	    System.out.println("In Java, depth = " + depth + ", limit exceeded");
        }
  
  private void iCleanupMemory()
  { System.gc(); }


	void iRotateMapCanvasStart(int angle,int x,int y)
	{
		mMapCanvas.save();
		// Canvas rotation is clockwise, so 360-angle turns the map back by angle; each Start must
		// be paired with Finish to balance save and restore.
		mMapCanvas.rotate(360-angle,x,y);
	}
  
	void iRotateMapCanvasFinish(int angle,int x,int y)
	{
		mMapCanvas.restore();
	}
    
  
  private double iGetCurrentTime()
  { 
	return System.currentTimeMillis();
  }
  
  private long iGetCurrentTimeTicks()
  { 
	// return number of ms since the cutoff below
	long decemberCutoffMS=(1387584000000L); // Sat Dec 21 2013 00:00:00 UTC
	
	return System.currentTimeMillis() - decemberCutoffMS;

  }

  
  private void iSetSpeed(float speed)
  {
  	speedMetresPerSec=speed;
  }
  
  private String iGetLocaleFormattedDate(int time)
  {
  	String s;

  	// time is in seconds; widening to long before multiplying by 1000 avoids int overflow, e.g.
  	// 1,400,000,000 s.
  	Date date = new Date((long)time*1000);
  	DateFormat df;
  	
  	df = DateFormat.getDateInstance();

  	s=df.format(date);
  	return s;
  }
      
  private String iGetLocaleFormattedTime(int time)
  {
  	String s;

  	Date date = new Date((long)time*1000);
  	DateFormat df;
  	
  	df = DateFormat.getTimeInstance();

  	s=df.format(date);
  	return s;
  }
  
      
  int iGetTimeZoneOffsetMinutes()
  {
		return Globals.getTimeZoneOffsetMinutes();
  }
  
    
  private String iGetPrettyDateTime(int time, boolean isUTC)
  {
		return Globals.getPrettyDateTime(time,isUTC);
  }
  
  
  private String iGetFormattedDateTime(int time, boolean isUTC)
  {
		return Globals.getFormattedDateTime(time,isUTC);
  }
  
  private int iRenameFile(String oldPathName, String newPathName)
  {
	  File oldFile=new File(oldPathName);
	  
	  File newFile=new File(newPathName);
	  
	  // 0 on success, -1 on failure; iDeleteFile and iCreateFolders use the same codes.
	  boolean resp=oldFile.renameTo(newFile);
	  
	  return (resp?0:-1);
  }
  
  
  /**
   * Count, Name and Type index into the listing stored by the last sGetFilesInFolder call; it is
   * null after Release or when that listing failed.
   */
  private int sGetFilesInFolderCount()
  {
	  	return gsGetFilesList.length;
  }
  
  
  private String sGetFilesInFolderName(int ndx)
  {
		String abspath=gsGetFilesList[ndx].getAbsolutePath();

  		return abspath; 
  }
  
  
  private int sGetFilesInFolderType(int ndx)
  {
	  	return ((gsGetFilesList[ndx].isFile())?1:0);  	
  }
  
      
  private int sGetFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		// A missing or unreadable folder gives 0 entries.
  		gsGetFilesList = oDir.listFiles();
  		if (gsGetFilesList==null)
  			return 0;
  		
  		return gsGetFilesList.length;
    }
  
      
  /**
   * Recursively deletes the contents, not the folder itself, and stops at the first failure with
   * -1; a missing folder returns 0.
   */
  private int iEraseAllFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		File files[] = oDir.listFiles();
  		if (files==null)
  			return 0;
  		
  		int resp=0;
  		
  		for (int index=0; 
  				resp==0 && index<files.length;
  				index++)
  		{
  			boolean s=files[index].isFile();
  			String name;
  			if (files[index].isDirectory())
  			{
  				name=files[index].getName();
  		  		resp= iEraseAllFilesInFolder(files[index].getAbsolutePath());
  			}
  	  		if (resp==0)
  	  			resp=(files[index].delete() ? 0 : -1);
  		}
  		
  		return resp;
    }
  
  private void sGetFilesInFolderRelease()
  {
	 gsGetFilesList=null;
  }

  
  private int iGetFilesInFolderCount(File files[])
  {
	  	return files.length;  	
  }
  
  private String iGetFilesInFolderName(File files[], int ndx)
  {
	String abspath= files[ndx].getAbsolutePath();
  	
  		return abspath;  	
  }

  private int iGetFilesInFolderType(File files[], int ndx)
  {
	  	return ((files[ndx].isFile())?1:0);  	
  }
  
  
  private File[] iGetFilesInFolder(String path)
  {
  	  File oDir = new File(path);

  		File files[] = oDir.listFiles();
  		if (files==null)
  			return null;
  		
  		for (int i=0;i<files.length;i++)
  		{
  			String abspath=files[i].getAbsolutePath();
  			boolean isfile=(files[i].isFile());
  		}
  			
  	  	return files;  	
  }
  
      
  private int iGetFileSize(String path)
  {
	  File file = new File(path);
	  
	  // length() is 0 for a missing file, and the int cast truncates files of 2 GiB or more.
	  return ((int)file.length()); 
  }
  
      
  private int iDeleteFile(String path)
  {
	  File file = new File(path);
	  
	  boolean ok= file.delete();

	  return (ok?0:-1);
  }
  
  
  
  private int iFileExists(String path, boolean includeZeroLength)
  {
	  	File file = new File(path);

		int resp=(file.exists() ? 1: 0);
		
		// With includeZeroLength true, an empty file reports 0 as if it did not exist.
		if (resp!=0 && includeZeroLength && file.length()<=0)
			resp=0;

		return resp;

  }
  
  
  private int iFolderExists(String path)
  {
	  	File file = new File(path);

		int resp=(file.exists() ? 1: 0);
		
		// 1 only for an existing directory; a plain file at the path gives 0.
		if (resp==1 && !file.isDirectory())
			resp=0;

		return resp;

  }
    
  private int iCreateFolders(String path)
  {
	  	File file = new File(path);

		// mkdirs also returns false when the folder already exists, so that case reports -1.
		boolean created= file.mkdirs();
				
		return (created ? 0: -1);

  }
    
  
  private String iGetDocumentsFolder()
  {
	  String s=Globals.getMassDirNBS();
	  return s;
  }
  

  private String iGetTempFolder()
  {
	  return Globals.cacheFileFolder;
  }


  private int iGetDatabasesInFolderCount(DBInfoType[] dblist)
  {
		int r=dblist.length;

  	return r;
  }
  
  private String iGetDatabaseName(DBInfoType dbInfo)
  {
  	String r;
  	
  		r=dbInfo.name;
  		
  	return r;
  }
  
  private String iGetDatabaseActivity(DBInfoType dbInfo)
  {
  	String r;
  	
  		r=dbInfo.activity;
  		
  	return r;
  }
      
  private long iGetDatabaseCreationDate(DBInfoType dbInfo)
  {
  	// A null creation date is reported as 0.
  	if (dbInfo.creationDate==null)
  		return 0;
  	
  	long r;
  	
	r=Long.valueOf(dbInfo.creationDate);
  		
	return r;
  }
        
  private long iGetDatabaseModifiedDate(DBInfoType dbInfo)
  {
  	// A null record or null date both report 0.
  	if (dbInfo==null || dbInfo.modifiedDate==null)
  		return 0;
  	
  	long r;
  	
	r=Long.valueOf(dbInfo.modifiedDate);
  		
	return r;
  }
  
  private long iGetDatabaseModifiedDate(long dbid)
  {
	  return pathAwayDB.getDBModifiedDate(dbContext(), dbid );
  }
  
  private DBInfoType getDBInfoByIndex(DBInfoType[] dblist, int ndx)
  {
	  return dblist[ndx];
  }

}

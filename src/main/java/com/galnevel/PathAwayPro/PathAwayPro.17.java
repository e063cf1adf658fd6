package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.List;

public class PathAwayPro extends Activity implements
		View.OnTouchListener, 
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		PWListener
{
	/**
	 * This field is static, so it is shared by every instance of this activity. 0 means GPS is
	 * off.
	 */
	private static int mUseGPS = 0;
	private static boolean mIsEmulatingGPS = false;
	private LocationManager mLocationManager;
	private LocationListener locationListener = null;
    GpsStatus.Listener gpsStatusListener = null;
    GnssStatus.Callback mGnssStatusCallback = null;
	public NativeLib nativeLib;
	private PathAwayView mView;
	long lastGPSStatusTM = 0L;
    public static PathAwayPro mainActivity = null;
    private SensorManager            mSensorManager;
    private LocationUpdatesReceiver mLocationUpdatesReceiver;
    
    boolean mHaveShownPrivacy = false;
    boolean mConnectGPSAfterShowPrivacy = false;    
    
    PowerManager.WakeLock cpuWakeLock = null;    

	// Handler used in timer
    private Handler mHandler = new Handler();
    // used in timer
    private long mStartTime = 0;
    int tempCourseBearing = -1;    

    private LocationUpdatesService mLocationUpdatesService = null;
    
    float speedMetresPerSec = 0.0f;
    float accuracyMeters = 10000.0f;
    int 		gCourseBearing = -1;	
    boolean 	gHaveCompassHeading = false;    
   	boolean mCompassSensorOn = false;	
		
    boolean gpsIsInitialized = false;
    
    // Receives locations broadcast by LocationUpdatesService
    private class LocationUpdatesReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            // The extra name must match the key the service uses. A missing extra gives null, and
            // the broadcast is then ignored.
            Location location = intent.getParcelableExtra("com.galnevel.PathAwayPro.locationupdatesforegroundservice.location");

            if (location != null) {
            	Globals.LogD("PathAway", "locationUpdateService (" + LocationUtils.getLocationText(location)  + ") ");
            	reportNewLocation(location);
            }
        }
    };
	
	private void iDrawFillPolygonPath(Canvas canvas, Path thePath, int numLocs, int lineWidth, int lineColour, int fillColour, int pOptions) {
		if (canvas == null) return;
		Paint paint;
		paint = getDrawPaint();
		// The fill is drawn before the stroke, so the outline sits on top of the fill.
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(thePath, paint);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);	
			canvas.drawPath(thePath, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(thePath, paint);
		}
	}

	private void iDrawPolyLinePath(Canvas canvas, Path thePath, int numLocs, int lineWidth, int lineColour, int linestyle) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		paint.setColor(lineColour);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeJoin(Join.ROUND);
		if (linestyle != 0)
			paint.setPathEffect(new DashPathEffect(new float[]{15, 5}, 0));
		canvas.drawPath(thePath, paint);
		// The effect is cleared after drawing so it does not stay on the paint object.
		paint.setPathEffect(null);
	}
	
	/**
	 * polyLine holds x,y pairs, one pair per location. At least one point is needed because
	 * indexes 0 and 1 are read unconditionally. For example, numLocs 3 reads indexes 0 to 5.
	 */
	private void iDrawPolyLine(Canvas canvas, int polyLine[], int numLocs, int lineWidth, int lineColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		paint.setColor(lineColour);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeJoin(Join.ROUND);
		
		Path path = new Path();
		path.moveTo(polyLine[0], polyLine[1]);
		for (int i_point=2;  i_point<numLocs*2;) {
			path.lineTo(polyLine[i_point++], polyLine[i_point++]);
		}
		canvas.drawPath(path, paint);
}
	
	private void iFillPolygon(Canvas canvas, int polyPoints[], int numPolyPoints, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		
		Path path = new Path();
		// With EVEN_ODD, regions where the outline crosses itself are left unfilled.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(polyPoints[0], polyPoints[1]);
		for (int i_point=2;  i_point<numPolyPoints*2;) {
			path.lineTo(polyPoints[i_point++], polyPoints[i_point++]);
		}
		path.close();
		
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(path, paint);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);	
			canvas.drawPath(path, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			paint.setAntiAlias(true);
			canvas.drawPath(path, paint);
		}
	}
	
	private void iFillPolygonViaVertices(Canvas canvas, int polyPoints[], int numPolyPoints, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();

		// Each point adds two floats, and TRIANGLES mode uses every three points as one triangle.
		// Any points left over after the last full triangle are not drawn.
		float verticies[] = new float[numPolyPoints*2];
		for (int i=0; i<numPolyPoints*2; i++) {
			verticies[i] = polyPoints[i];
		}
		
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(fillColour);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, numPolyPoints*2, verticies, 0, null, 0, null, 0, (short[])null, 0, 0, paint);
	}
	
	private void iDrawLine(Canvas canvas, int x1, int y1, int x2, int y2, int lineWidth, int lineColour, int lineStyle) {
		if (canvas == null) return;
		Paint p = getDrawPaint();
		p.setColor(lineColour);
		p.setStrokeWidth(lineWidth);
		// Style 0 ends the line flat at its endpoints. Any other value adds rounded caps.
		if (lineStyle == 0)
			p.setStrokeCap(Cap.BUTT);
		else
			p.setStrokeCap(Cap.ROUND);
		canvas.drawLine(x1, y1, x2, y2, p);
	}
	
	private void iFillCircle(Canvas canvas, int cx, int cy, int radiusX, int radiusY, int lineWidth, int lineColour, int fillColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		// The radii give an ellipse's bounds. For example, cx 50 with radiusX 10 spans x from 40
		// to 60.
		RectF	rect = new RectF(cx-radiusX, cy-radiusY, cx+radiusX, cy+radiusY);
		if (lineWidth > 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColour);

			canvas.drawOval(rect, paint);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);
			canvas.drawOval(rect, paint);
		} else {
			paint.setColor(fillColour);
			paint.setStyle(Style.FILL);
			canvas.drawOval(rect, paint);
		}
	}
	
	private void iDrawCircle(Canvas canvas, int cx, int cy, int radiusX, int radiusY, int lineWidth, int lineColour) {
		if (canvas == null) return;
		Paint paint = getDrawPaint();
		RectF	rect = new RectF(cx-radiusX, cy-radiusY, cx+radiusX, cy+radiusY);
		// With a line width of 0 or less, nothing is drawn.
		if (lineWidth > 0) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(lineWidth);
			paint.setColor(lineColour);
			canvas.drawOval(rect, paint);
		}
	}
	
	private void ShowSystemGPSSettings() {
		try {
			Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(i);
		} catch (Exception e) {}
	}
	
	// Passes the newest accurate non-GPS last known location to the native side
	private void getLastKnownLocation() {
		if (Globals.gInJNIBackgroundThread) return;
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager == null) 
				return;
		}
		List<String> providers = mLocationManager.getProviders(true);
		long bestTime = 0;
		double bestLat = 0, bestLon = 0;
		float accuracy = 0;
		for (String provider: providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null) continue;
			if (provider.equals(LocationManager.GPS_PROVIDER)) continue;
			if (l.hasAccuracy() == false) continue;
			double thisLat = l.getLatitude();
			double thisLon = l.getLongitude();
			float thisAccuracy = l.getAccuracy();
			long time = l.getTime();
			Globals.LogD("PathAway", "Last Known: " + provider + " lat:" + thisLat + " lon:" + thisLon + " accuracy:" + thisAccuracy + " time:" + time);
			if (bestTime == 0
					|| time > bestTime) {
				if (thisAccuracy < 1000.0f) {
					bestTime = time;
					bestLat = thisLat;
					bestLon = thisLon;
					accuracy = thisAccuracy;
				}
			}
		}
		if (bestTime != 0) {
			nativeLib.setRoughGPSLocation(accuracy, bestLat, bestLon);
		}
	}
	
	public void showGPSSettingsAlert(){
	    // Any failure while building or showing the dialog is ignored, and no prompt appears.
	    try {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    	
	    	// Setting Dialog Title
	    	alertDialog.setTitle(R.string.pw59gpsnotenabledstring);
	    	// Setting Dialog Message
	    	alertDialog.setMessage(R.string.pw59gpsnotenabledgotosettingsstring);
	    	// On pressing Settings button
	    	alertDialog.setPositiveButton(R.string.pw42gpslogsettingsbutton, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int which) {
	    			ShowSystemGPSSettings();
	    		}
	    	});
	    	alertDialog.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.cancel();
	    		}
	    	});
	    	alertDialog.show();
	    } catch (Exception e) {}
	}	
	
	void processGPSStatusEvents(int event) {
        switch (event) {
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	// Despite the Thread type, this Runnable is passed to runOnUiThread, so run() executes
        	// on the UI thread and no new thread is started.
        	Thread GPSTestThread = new Thread() {
        		public void run() {
                	if (mUseGPS == 0) return;
                	if (Globals.gInJNIBackgroundThread) return;
                	long tm = System.currentTimeMillis();
                	// Only update satellite info every 5 seconds
                	if (lastGPSStatusTM + 5000 > tm) return;
                	lastGPSStatusTM = tm;
                	Iterable<GpsSatellite> sats = mLocationManager.getGpsStatus(null).getSatellites();
                	int gi = 0;
    	        	int ii = 0;
        			for (GpsSatellite sat : sats) {
    	        		gi++;
    	        		if (sat.usedInFix()) ii = ii + 1;
    	        	}
        			// The flag is checked again because it may have been set while the satellites
        			// were being counted, and the native calls below must not run then.
        			if (Globals.gInJNIBackgroundThread) return;
    	        	// With no satellite used in the fix, the status change is sent before the
    	        	// counts, so the native side learns the fix is lost first.
    	        	if (ii <= 0) nativeLib.setGPSStatusChange(-1);
	        		nativeLib.setGPSSatelliteInfo(ii, gi);
                }
            };
            mainActivity.runOnUiThread(GPSTestThread);
            break;
        }
	}
	
	private void reportGPSDisabled() {
		Toast.makeText(getBaseContext(), loadStringRes(R.string.pw59enablegpssats), Toast.LENGTH_LONG).show();
	 	Vibrator loc_v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	 	// A failure to vibrate is ignored so that the settings prompt still appears.
	 	if (loc_v != null) try {loc_v.vibrate(100);} catch (Exception e) {}
		showGPSSettingsAlert();
	}
	
	private void setupGPS() {
		// Set first so that startGPS never runs setup twice, even if a later step throws.
		gpsIsInitialized = true;
		locationListener = new MyLocationListener();
		
		// Android 11 (SDK 30) and later use GnssStatus. Older versions use the deprecated
		// GpsStatus listener, whose events go through processGPSStatusEvents.
		if (Build.VERSION.SDK_INT >= 30) {
			mGnssStatusCallback = new GnssStatus.Callback() {
				public void onStarted() {}
				public void onStopped() {}
				public void onFirstFix(int ttffMillis) {}
				public void onSatelliteStatusChanged(GnssStatus status) {
					Thread GPSTestThread = new Thread() {
						public void run() {
		                	if (mUseGPS == 0) return;
		                	if (Globals.gInJNIBackgroundThread) return;
		                	long tm = System.currentTimeMillis();
		                	if (lastGPSStatusTM + 5000 > tm) return;
		                	lastGPSStatusTM = tm;

		                	int gi = status.getSatelliteCount();
		                	int ii = 0;
		                	for (int i=0; i<gi; i++)
		                		if (status.usedInFix(i)) ii++;

		                	if (Globals.gInJNIBackgroundThread) return;
		        			if (ii <= 0) nativeLib.setGPSStatusChange(-1);
		    	        	nativeLib.setGPSSatelliteInfo(ii, gi);
						}
					};
		            mainActivity.runOnUiThread(GPSTestThread);
				}
			};
		} else {
			gpsStatusListener = new GpsStatus.Listener() {
	            public void onGpsStatusChanged(int event) {
	            	processGPSStatusEvents(event);
	            }
	        };
		}
        mLocationUpdatesReceiver = new LocationUpdatesReceiver();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		bindService(new Intent(this, LocationUpdatesService.class), mLocationUpdatesServiceConnection,
	            Context.BIND_AUTO_CREATE);
		  
    	// The filter action must match what LocationUpdatesService broadcasts, or
    	// reportNewLocation is never reached.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mLocationUpdatesReceiver,
		           new IntentFilter("com.galnevel.PathAwayPro.locationupdatesforegroundservice.broadcast"));
	}
	
	private int startGPS() {
		if (Globals.gInJNIBackgroundThread) return 0;
		if (gpsIsInitialized == false) setupGPS();
		
		boolean providerall_yes = false;
		try {
			providerall_yes = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {}
		// isProviderEnabled throwing is treated the same as GPS being off: the user is prompted
		// and 0 is returned.
		if (providerall_yes == false) {
			reportGPSDisabled();
			return 0;
	    }   

		// Bit 0x0002 keeps the screen on while tracking. Bit 0x0004 starts the notification
		// service with the foreground action instead of the background one.
		int prefsLogicalGPSSetting = nativeLib.getPrefsGeneralStayOn();
		mUseGPS = 1;
    	// Speed, accuracy and bearings are reset on every start, so no value from an earlier
    	// session reaches the display. The value -1 means no bearing is known yet.
    	speedMetresPerSec = 0.0f;
    	accuracyMeters = 10000.0f;
		gCourseBearing = -1;
		tempCourseBearing = -1;
		gHaveCompassHeading = false;
        
		if(mLocationManager != null){
			getLastKnownLocation();
            if (Build.VERSION.SDK_INT >= 30) 
            	mLocationManager.registerGnssStatusCallback(mGnssStatusCallback, null);
            else
            	mLocationManager.addGpsStatusListener(gpsStatusListener);
	        // A minimum time of 0 and a distance of 0 ask for every fix the GPS provider produces.
	        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener );
	        if (mView != null) {
	        	if ((prefsLogicalGPSSetting & 0x0002) != 0)
		        	mView.setKeepScreenOn(true);
	        }
	        
	        mStartTime = SystemClock.uptimeMillis();
	        
	        String action = null;
	        if ((prefsLogicalGPSSetting & 0x0004) != 0)
	        	action = "com.galnevel.PathAway.FOREGROUND";
	        else
	        	action = "com.galnevel.PathAway.BACKGROUND";
	        try {
		        Intent intent = new Intent(action);
		        intent.setClass(this, GPSNotificationService.class);
		        startService(intent);
	        } catch (Exception e) {
	        	Globals.LogException("PathAway", "Failed getting GPSNotificationService", e);
	        }
	        
	        // kick off the timer
	        mHandler.postDelayed(mUpdateTimeTask, 1000L);
        } else
            Toast.makeText(getBaseContext(), this.loadStringRes(R.string.pw59failedStartGPS) + " Error 234", Toast.LENGTH_SHORT).show();
		return mUseGPS;
	}
	
	void requestLocationPermissions() {
		// The request code identifies this request in the permission result callback. Background
		// location uses 12942.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                12940);
	}
	void requestBackgroundLocationPermssion() {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                12942);
	}	

	private void askLocationPermission() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("GPS Location Permission");
			alertDialog.setMessage(getString(R.string.locationdatausagestring));		
			alertDialog.setPositiveButton(R.string.acceptstring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					requestLocationPermissions();
				}
			});   
			alertDialog.setNegativeButton(R.string.declinestring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "askLocationPermission Failed", e);
		} 
	}
	
	private void askBackgroundLocationPermission() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Background Location Permission");
			alertDialog.setMessage(getString(R.string.backgroundlocationdatausagestring));		
			alertDialog.setPositiveButton(R.string.acceptstring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					requestBackgroundLocationPermssion();
				}
			});   
			alertDialog.setNegativeButton(R.string.declinestring, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			Globals.LogException("PathAway", "askLocationPermission Failed", e);
		} 
	}
	
	int checkBackgroundLocationPermissions() {
		// The global flag is set before the check, so background permission is asked at most once
		// per process, even when bit 0x0004 is clear.
		if (Globals.requestedBackgroundLocationPermission == false) {
			int prefsLogicalGPSSetting = nativeLib.getPrefsGeneralStayOn();
			Globals.requestedBackgroundLocationPermission = true;
			// Bit 0x0004 of the stay-on setting selects foreground tracking. Only then, and only
			// on Android 10 (Q) or later, is background location needed.
			if ((prefsLogicalGPSSetting & 0x0004) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		    	if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
	    				askBackgroundLocationPermission();
		    			return 0;
	    			}
	    			requestBackgroundLocationPermssion();
	    			return 0;
	    		}
			}
		}
		return startGPS();
	}
	
	/**
	 * A nonzero mode starts GPS and 0 stops it. The return value is 1 only when startGPS ran and
	 * set mUseGPS. Every permission branch returns 0.
	 */
	private int iUseGPS(int mode) {
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager == null) {
    		reportGPSDisabled();
    		return 0;
		}

		if (mode != 0) {
			if (Build.VERSION.SDK_INT >= 23) {
	    		if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			if (mHaveShownPrivacy == false) {
	    				// Without fine location permission, nothing is requested until the privacy
	    				// text has been shown. This flag records that GPS should connect after it.
	    				mConnectGPSAfterShowPrivacy = true;
		    			return 0;
	    			}
	    			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION))
	    				askLocationPermission();
	    			else
	    				requestLocationPermissions();
	    			return 0;
	    		}
	    		// The result is ignored here, so callers get 0 even when this call goes on to
	    		// start GPS.
	    		checkBackgroundLocationPermissions();
	    		return 0;
			}
			return startGPS();
		} 
		
		// turn GPS off
		mUseGPS = 0;
    	if (mSensorManager != null && mCompassSensorOn != false) {
    		mSensorManager.unregisterListener(mListener);
    		mCompassSensorOn = false;
    	}
    	gHaveCompassHeading = false;
		// Listeners and callbacks are created only in setupGPS, so teardown is skipped when GPS
		// was never set up.
		if (gpsIsInitialized) {
	    	if (mLocationUpdatesService != null) 
	    		mLocationUpdatesService.removeLocationUpdates();
			if (cpuWakeLock != null && cpuWakeLock.isHeld()) cpuWakeLock.release();
	        stopService(new Intent(this, GPSNotificationService.class));
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(locationListener);
                if (Build.VERSION.SDK_INT >= 30) 
                	mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                else
                	mLocationManager.removeGpsStatusListener(gpsStatusListener);
			}
		}
        if (mView             != null) mView            .setKeepScreenOn(false);

		return mUseGPS;
	}
	
	// ==========================================================================
	// Emulation Timer
	
	// Starts the timer used while emulating the GPS
	private void iStartEmulationTimer(int timeoutMsecs) {
		// Set before the first tick, which comes after 100 ms.
		mIsEmulatingGPS = true;
		setDashboardVisibility(true);

        // Remember the start time.
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	void iEndEmulationTimer() {
		mIsEmulatingGPS = false;
		nativeLib.setMapDirty(3);
		relayoutAll();
	}
}

/*
 * Translates broadcasts from the fenronor user-state service into calls on the main PathAway
 * activity. onReceive needs the application context to be a PathAwayApp with a live main activity;
 * otherwise it returns without acting. Each action string is tested by its own if, so the branches
 * are independent, and an intent matches at most one. Activity reports, location-type reports and
 * parking events are only logged when Globals.DEBUG is set. Meta-state changes and depart events
 * report a movement mode through notifyActivityStateChange, and parking updates report a found or
 * missing vehicle through setSearchParkedCarUpdate.
 */
package com.galnevel.PathAwayPro;

import fenronor.pd.service.api.metastate.MetaState;
import fenronor.pd.service.api.metastate.MetaStateData;
import fenronor.pd.service.api.metastate.MetaStateManager;
import fenronor.pd.service.api.userstate.UserState;
import fenronor.pd.service.api.userstate.activity.ActivityUserStateData;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.LocationUserStateData;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

// Fenronor
public class FenronorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null != intent ) { 
			// this is an "Fenronor" interprocess messaage, assess if interesting to
			// PathAway, and generate "notify" to PathAway to adjust status.
			
			// First I need to find the PathAway application.  
			PathAwayApp anApp = (PathAwayApp) context.getApplicationContext();
			if (null != anApp) {
				NativeLib nativeLib = anApp.getNativeLib();
				PathAwayPro mainInst = anApp.getMainActivity();		
				if (mainInst != null) {
					// The literal is the receiver of equals here, so a null action simply fails
					// this test.
					if ("fenronor.pd.service.intent.USER_STATE_ACTIVITY".equals(intent.getAction()))
					{
					    ActivityUserStateData activityUserStateData = UserState.extractActivityUserState(intent); 
					    UserStateActivityType activity = UserState.extractUserStateActivityType(intent);
			            // The confidence value is read only for the debug log; this branch sends
			            // nothing to the main activity.
			            float confidence = activityUserStateData.getConfidenceLevel();
			            if (Globals.DEBUG) {
                            String outStr = "Fenronor Received Activity Type: " + activity.toString() + " (" + Float.toString(confidence) + ")";
                            Log.d("Fenronor", outStr);
                            nativeLib.log(outStr);
			            }
					}					
					if ("fenronor.pd.service.intent.USER_STATE_LOCATION_TYPE".equals(intent.getAction()))
					{
			            LocationUserStateData locationUserStateData  = UserState.extractLocationUserState(intent);
			            UserStateLocationType locationType = UserState.extractUserStateLocationType(intent);
			            // As with activity reports, the location type and confidence only feed the
			            // debug log.
			            float confidence = locationUserStateData.getConfidenceLevel();
			            String locStr = locationType.toString();
			            if (anApp != null) {
			                if (Globals.DEBUG) {
    			                String outStr = "Fenronor Received Location Type : " + locationType.toString() + " (" + Float.toString(confidence) + ")";
                                Globals.LogD("Fenronor", outStr);
                                nativeLib.log(outStr);
			                }
		                }
					}					

					// From this check on, equals is called on the action itself, so an intent
					// reaching here is expected to carry an action.
					if (intent.getAction().equals("fenronor.pd.service.intent.META_STATE_CHANGED")) {
			            MetaStateData metaStateData  = MetaStateManager.extractMetaState(intent);
			            MetaState stateID = metaStateData.getMetaState();
			            // Time and duration are passed on unchanged together with isEnter, which
			            // tells the main activity whether the state is being entered or left.
			            long timeInState = metaStateData.getTime();
			            long durationInState = metaStateData.getDuration();
			            boolean isEnter = metaStateData.isEnter();
	                    if (Globals.DEBUG) {
	                        String outStr = "Fenronor Received MetaState Change : " + stateID + " time" + Long.toString(timeInState) + " duration: " + Long.toString(durationInState) + " ->";
                            Globals.LogD("Fenronor", outStr);
                            nativeLib.log(outStr);
                    		Toast.makeText(context, outStr, Toast.LENGTH_LONG).show();	                        
	                    }
				        String stateStr = "";
				        // Four states map to the mode names the main activity uses; for example,
				        // WALKING gives "Walk". Any other state leaves stateStr empty and is still
				        // forwarded.
				        switch (stateID) {
				        	case DRIVING:
				        		stateStr = "Auto";
				        		break;
				        	case WALKING:
				        		stateStr = "Walk";
				        		break;
				        	case CYCLING:
				        		stateStr = "Cycle";
				        		break;
				        	case RUNNING:
				        		stateStr = "Run";
				        		break;
				        	               	        		
				        }
					    mainInst.notifyActivityStateChange(stateStr, isEnter, timeInState, durationInState);	                    
					}
					// The depart and parking branches read their values from extras, so an intent
					// without extras skips all of them.
					Bundle extras = intent.getExtras();
				    if (extras != null) {
						if (intent.getAction().equals("fenronor.pd.service.intent.DEPART_EVENT")) {
				            // Bundle.getDouble returns 0.0 for a missing key, so absent
				            // coordinates read as 0.0 rather than failing.
				            double lat = (double) extras.getDouble("Lat");
				            double lon = (double) extras.getDouble("Long");
				            float accuracy = (float) extras.getFloat("Accuracy");
				            long duration = (long) extras.getLong("Duration");
			                if (Globals.DEBUG) {
			                    String outStr = "Received Departing : accuracy:" + Float.toString(accuracy) + " duration: " + Long.toString(duration) + " " ;
	                            Log.d("Fenronor", "Fenronor " + outStr);
	                            nativeLib.log(outStr);
	                            Toast.makeText(context,  outStr, Toast.LENGTH_LONG).show();
			                }
			                // A departure is reported as entering the Auto mode with zero time and
			                // duration; its coordinates and accuracy feed only the log.
			                String stateStr = "Auto";
						    mainInst.notifyActivityStateChange(stateStr, true, 0, 0);
				        }
						if (intent.getAction().equals("fenronor.pd.service.intent.PARKING_EVENT")) {
				            double lat = (double) extras.getDouble("Lat");
				            double lon = (double) extras.getDouble("Long");
				            float accuracy = (float) extras.getFloat("Accuracy");
				            long duration = (long) extras.getLong("Duration");
				            // The parking event reads its position and drive distance for the log
				            // alone and makes no call on the main activity.
				            long driveDist = (long) extras.getLong("DriveDistance");
			                if (Globals.DEBUG) {
                                String outStr = "Received Parking : accuracy:" + Float.toString(accuracy) + " duration: " + Long.toString(duration) + " driving dist: " + Float.toString(driveDist) + " " ;
                                Log.d("Fenronor", "Fenronor " + outStr);
                                nativeLib.log(outStr);
                                Toast.makeText(context,  outStr, Toast.LENGTH_LONG).show();
			                }
				        }						
				        if (intent.getAction().equals("fenronor.pd.service.intent.PARKING_UPDATE")) {
				            double lat = (double) extras.getDouble("Lat");
				            double lon = (double) extras.getDouble("Long");
				            float accuracy = (float) extras.getFloat("Accuracy");
				            // Here driveDist holds the Duration extra, and that value becomes the
				            // last argument to setSearchParkedCarUpdate.
				            long driveDist = (long) extras.getLong("Duration");
		                    if (Globals.DEBUG) {
    		                    String outStr = "Fenronor Find Parking : accuracy:" + Float.toString(accuracy) + " duration: " + Long.toString(driveDist) + " lat: " + Double.toString(lat) + " long: " + Double.toString(lon) + " " ;
                                Log.d("Fenronor", outStr);
                                nativeLib.log(outStr);
		                    }
		                    int retStatus = 1;
                            // A value of -1000.0 in either lat or lon marks that there is no
                            // parked record. For lat 45.2 and lon -1000.0 the status becomes -1,
                            // while any other pair, even 0.0/0.0 from missing keys, keeps status
                            // 1.
                            if (!((lat == -1000.0) || lon == -1000.0)) {
                                Toast.makeText(context, "Parked Location Found.\n Follow route on map to find vehicle.", Toast.LENGTH_LONG).show();
                               
                        	}
                            else { 
                                retStatus = -1;
                                Toast.makeText(context, "Your vehicle is not currently in a parked state, or there is no parking record found.", Toast.LENGTH_LONG).show();
                            }
                            
                    	    // The main activity gets the status along with the raw coordinates, so
                    	    // a -1 status still arrives with the -1000.0 values.
                    	    mainInst.setSearchParkedCarUpdate(retStatus, lat, lon, accuracy, driveDist);
				        }
			        }
				}
			}
		}
		
	}

}

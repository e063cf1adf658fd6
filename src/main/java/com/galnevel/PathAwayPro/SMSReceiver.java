/*
 * Watches incoming SMS for position reports when the monitorSMSInbox preference is on, and
 * otherwise ignores every message. onReceive turns each PDU into a message and runs a chain of
 * marker tests on its body. On a match it stops the broadcast and hands the sender and text to the
 * running main activity; when none is running, it writes them to a file under the external
 * PathAway directory instead. It then posts a notification through notifyNewSMS, and each message
 * part is tested on its own.
 */
package com.galnevel.PathAwayPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.telephony.SmsMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SMSReceiver extends BroadcastReceiver {

	private NotificationManager mNotificationManager;
	private int SIMPLE_NOTIFICATION_ID = 83475;

	@Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        SmsMessage[] msgs = null;
        // The preference defaults to false, so nothing is read until the user turns monitoring on.
        boolean grabSMS = getMonitorSMSInbox(context);
        if (grabSMS) {
	        Bundle bundle = intent.getExtras();
	        
	        if (bundle != null)
	        {
	            //---retrieve the SMS message received---
	            Object[] pdus = (Object[]) bundle.get("pdus"); 
	            // The "pdus" extra holds one raw PDU per message part, and the message array is
	            // sized to match it.
	            msgs = new SmsMessage[pdus.length];            
	            for (int i=0; (i < msgs.length); i++){        
	                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
	                  
	                String test = msgs[i].getMessageBody().toString();
	                // Only $PWS, is matched case-sensitively and by position, so the kept text
	                // starts at the marker: in "hi $PWS,12,34" ix is 3 and the forwarded text is
	                // "$PWS,12,34". The later markers set ix to 0 and keep the whole body.
	                int ix = test.indexOf("$PWS,");
	                if (ix < 0) {
	                	//check for another common type of command string sent to modem
	                	if (test.toUpperCase().indexOf("$QVPOS") >= 0) {
	                		ix = 0;
	                	}
	                }
	                if (ix < 0) {
	                	if (test.toUpperCase().indexOf("$GPRMC") >= 0) {
	                		ix = 0;
	                	}
	                }
	                if (ix < 0) {
	                	if (test.toUpperCase().indexOf("$GPGGA") >= 0) {
	                		ix = 0;
	                	}
	                }
	                // An RMC= prefix counts only if GPRMC, follows somewhere after it, in any
	                // case; RMC= without it resets ix to -1 so that the last test still runs.
	                if (ix < 0) {
	                	ix = test.toUpperCase().indexOf("RMC=");
	                	if (ix >= 0) {
	                		String rmcPart = test.substring(ix + 4).toUpperCase();
	                		if ((rmcPart.indexOf("GPRMC,") >= 0)) {
		                		ix = 0;
		                	} else {
		                		ix = -1;
		                	}
	                	}
	                }
	                if (ix < 0) {
	                	//check for another common type of command string sent to modem
	                	if (test.startsWith("lat:") && (test.indexOf("long:") > 6)) {
	                		ix = 0;
	                	}
	                }
	          		if (ix >= 0) {
	          			String theSender = msgs[i].getOriginatingAddress();
	          		
	          			test = test.substring(ix);
	          			
		                // For an ordered broadcast, this stops receivers of lower priority from
		                // getting the message.
		                abortBroadcast();	                          
		                // PathAwayPro.mainActivity is a static field, and a non-null value is how
		                // this receiver tells that the main activity is up.
		                if (null != PathAwayPro.mainActivity) {
		                	PathAwayPro.mainActivity.notifySMSReceived(theSender, test);
		                } else {
		                    // main activity not running, so store the message in a file for later pickup
		                    File root = Environment.getExternalStorageDirectory();  
		                    String fname = "";        
		                    // The PathAway directory is not created here. If it is missing,
		                    // FileWriter throws, the IOException is printed, and the notification
		                    // below still posts.
		                    File dir=new File(root.getAbsolutePath() + "/PathAway");  
		                    FileWriter gpxwriter;
		                    try {
		                        long ct = System.currentTimeMillis();
		                        String cts = Long.toString(ct);
		                        // Files are named by the current time in milliseconds with a
		                        // .pwsmsloc suffix; each holds the sender on its first line and
		                        // the message text after it.
		                        fname = cts + ".pwsmsloc";
		                        File file = new File(dir, fname);
		                        gpxwriter = new FileWriter(file);
		                        gpxwriter.append(theSender);
		                        gpxwriter.append("\n");
		                        gpxwriter.append(test);
		                        gpxwriter.flush();  
		                        gpxwriter.close();  
		                    } catch (IOException e) { 
		                        e.printStackTrace(); 
		                    } 
		                }
		                this.notifyNewSMS(context, theSender);
	          		}
	                
	            }
	        }    
        }
    }
	
    private boolean getMonitorSMSInbox(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean val = sharedPrefs.getBoolean("monitorSMSInbox", false);
        return val;
	}
    
	/**
	 * The title argument is the sender address, shown as "from: <sender>", and tapping the
	 * notification opens the app's launch activity.
	 */
	public void notifyNewSMS(Context context, String title) {
		String pkgName = context.getPackageName();		
	    PackageManager pm = context.getPackageManager();
		Intent notificationIntent = pm.getLaunchIntentForPackage(pkgName);
		
	    mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	// The tap opens the app's launch activity, with request code 0; Android 12 and later require the mutability flag.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		String channelId = "sms_location";
		// Channels exist only from Android 8.0 on; creating one that already exists is harmless,
		// so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, "Location Received", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
	 	Notification notifyDetails = builder
                // Fire the pending intent supplied above when the user touches the notification
                .setContentIntent(contentIntent)
                // Set the small icon
                .setSmallIcon(R.mipmap.ic_launcherfree)
                // Set the ticker text
                .setTicker("Location Received")
                .setWhen(System.currentTimeMillis())
                // Dismiss notification once the user touches it.
                .setAutoCancel(true)
                // Set the title
                .setContentTitle("Location Received")
                // Set the sound
                .setDefaults(Notification.DEFAULT_SOUND)
                // Set the text of the notification
                .setContentText("from: " + title)
			    .build();
		
		// Because the id is fixed, each new notification replaces the previous one instead of
		// stacking.
		mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, notifyDetails); 
	}	
	
}

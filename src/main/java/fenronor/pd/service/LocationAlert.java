/*
 * Keeps circular location alerts in a static map keyed by id, saves them to a private app file and
 * checks each new location fix against them. addAlert, removeAlert and clearAlerts change the map,
 * save it at once and then call MobilityService.onAlertsChanged. The constructor stores the
 * service in a static field and loads the saved alerts, and save and load reach the file only
 * through that service. For each alert, checkAlerts compares the fix with the alert circle and
 * with the last position found inside it, sends a broadcast on entry or exit, updates the inside
 * and outside flags and may set m_isAlerting.
 */
package fenronor.pd.service;

import fenronor.pd.internal.CharCipher;
import fenronor.pd.internal.GeoUtils;
import fenronor.pd.service.api.common.Point;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class LocationAlert
{

    /**
     * Static, so every LocationAlert shares it; each constructor call replaces it with its own
     * service.
     */
    private static MobilityService mService = null;
    private SaveData m_savedata = null;

    /**
     * Reset at the start of each checkAlerts call, then set when an estimated alert time computed
     * from the fix falls before the current time.
     */
    private boolean m_isAlerting = false;
    private boolean m_bGotoModeFine = false;
    /**
     * Seeded with the first fix passed to checkAlerts, then replaced by the current fix after each
     * alert is checked.
     */
    private Location m_lastLocationChecked;

    // Decodes an obfuscated string from the shared character table.
    private static String decode ( char key1 , int offset , int size  )
    {
        char[] s = new char [ size ];
        for ( int i = 0 ; i < size ; ++i )
        {
            // The long product is cast to char, so only its low 16 bits matter. The same key,
            // offset and size always give the same string.
            s[i] = (char) ( encrStringBuilder[ i+offset ] ^ ( (long)i * KEY1 ) ^ key1 );
        }
        return new String(s);
    }

    private static char[] encrStringBuilder = {};
    private static long KEY1 = 2049197435503114117L;

    /**
     * The alert map is static, so the instance returned by getInstance and load only serves as a
     * handle. All alert state lives in the map.
     */
    static class SaveData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private static long KEY_A = 6903507444964215746L;

        /**
         * After CharCipher runs, the first four chars act as a repeating key for the rest and are
         * left out of the result.
         */
        private static String decrypt ( String enc )
        {
            char[] chars = enc.toCharArray();
            chars = CharCipher.decrypt(KEY_A, chars);
            for ( int i=4 , n=chars.length ; i<n ; ++i )
            {
                // For example, at i = 5 the char is XORed with chars[1] and with the low 16 bits
                // of KEY_A. Chars 0 to 3 are never changed, so each later step uses the same key
                // chars.
                chars[i] = (char) ( chars[i] ^ chars[i % 4] ^ ( (i-4) * KEY_A ) );
            }
            return new String( chars , 4 , chars.length-4 );
        }


        private static SaveData m_instance = null;
        /**
         * Keyed by alert id, so each id maps to at most one alert.
         */
        private static HashMap<Long,Alert> alerts = new HashMap<Long,Alert>();

        private SaveData () {}


        public static SaveData getInstance()
        {
            if ( m_instance == null )
            {
                m_instance = new SaveData();
            }
            return  m_instance ;
        }

        /**
         * Writes the alert count, then fourteen fields per alert in a fixed order. load reads them
         * back in the same order, so a field added here must be added there at the same position.
         * Any exception, for example a null service, is swallowed.
         */
        public static void save ()
        {
            try
            {
                // MODE_PRIVATE replaces the file's contents on each save instead of appending.
                ObjectOutput out = new ObjectOutputStream( mService.getApplicationContext().openFileOutput(decrypt("").intern() , Context.MODE_PRIVATE) );
                out.writeInt( alerts.size() );
                Iterator<Alert> it = alerts.values().iterator();
                for ( ; it.hasNext() ; )
                {
                    Alert alert = it.next();
                    out.writeDouble( alert.latitude );
                    out.writeDouble( alert.longitude );
                    out.writeLong( alert.radius );
                    out.writeDouble( alert.entryLatitude );
                    out.writeDouble( alert.entryLongitude );
                    out.writeFloat( alert.entryAccuracy );
                    out.writeLong( alert.sleep );
                    out.writeLong( alert.id );
                    out.writeBoolean( alert.notifyOnEnter );
                    out.writeBoolean( alert.notifyOnExit );
                    out.writeBoolean( alert.enabled );
                    out.writeBoolean( alert.inside );
                    out.writeBoolean( alert.outside );
                    out.writeBoolean( alert.firstCheck );
                }
                out.close();
            }
            catch ( Exception e)
            {
                // Saving is best effort; the alerts stay in memory.
            }
        }

        /**
         * Merges the file into the existing map without clearing it: a saved id overwrites any
         * alert already held under that id, and other alerts stay. If reading fails partway, the
         * alerts read before the failure are kept. The result is never null because m_instance is
         * created first.
         */
        public static SaveData load ( LocationAlert parent )
        {
            if ( m_instance == null )
            {
                m_instance = new SaveData();
            }
            try
            {
                ObjectInput in = new ObjectInputStream( mService.getApplicationContext().openFileInput(decrypt("").intern()) );
                int num = in.readInt();
                for ( int i = 0 ; i < num ; ++i )
                {
                    // Alert is an inner class, so it needs an enclosing instance; parent becomes
                    // the alert's owner.
                    Alert alert = parent.new Alert();
                    alert.latitude = in.readDouble();
                    alert.longitude = in.readDouble();
                    alert.radius = in.readLong();
                    alert.entryLatitude = in.readDouble();
                    alert.entryLongitude = in.readDouble();
                    alert.entryAccuracy = in.readFloat();
                    alert.sleep = in.readLong();
                    alert.id = in.readLong();
                    alert.notifyOnEnter = in.readBoolean();
                    alert.notifyOnExit = in.readBoolean();
                    alert.enabled = in.readBoolean();
                    alert.inside = in.readBoolean();
                    alert.outside = in.readBoolean();
                    alert.firstCheck = in.readBoolean();
                    alerts.put( alert.id , alert );
                }
                in.close();
            }
            catch ( Exception ex )
            {
                // No saved alerts could be read.
            }
            return m_instance;
        }
    }

    /**
     * fwdCall becomes notifyOnEnter and isRepeat becomes notifyOnExit. A duplicate id only shows a
     * toast and leaves the existing alert as it is. firstCheck is set so the first fix can fire an
     * alert whatever the stored flags say.
     */
    public final void addAlert ( double alat , double alon, long dist , long sleep ,
                           long id, boolean isRepeat, boolean fwdCall, boolean isEnabled )
    {
        if ( SaveData.alerts.containsKey( id ) )
        {
            Toast.makeText( mService , decode ( '\u9A71' , 0 , 55 ).intern() , Toast.LENGTH_SHORT ).show();
        }
        else
        {
            Alert alert = new Alert();
            alert.latitude = alat;
            alert.longitude = alon;
            alert.radius = dist;
            alert.sleep = sleep;
            alert.id = id;
            alert.notifyOnEnter = fwdCall;
            alert.notifyOnExit = isRepeat;
            alert.enabled = isEnabled;
            alert.firstCheck = true;
            SaveData.alerts.put( alert.id , alert );
            SaveData.save();

            MobilityService.onAlertsChanged();
        }
    }

    /**
     * Removes the alert, if it exists, by the given id.
     *
     * @param id The id of the alert to be removed.
     */
    public static void removeAlert ( long id )
    {
        // A missing id shows a toast, but the method still goes on to remove, save and notify.
        if ( SaveData.alerts.containsKey( id ) == false )
        {
            Toast.makeText( mService , decode ( '\uDB1A' , 125 , 23 ).intern() , Toast.LENGTH_SHORT ).show();
        }
        SaveData.alerts.remove( id );
        SaveData.save();

        MobilityService.onAlertsChanged();
    }

    /**
     * Clears all existing alerts.
     */
    public static void clearAlerts ()
    {
        SaveData.alerts.clear();
        SaveData.save();

        MobilityService.onAlertsChanged();
    }

    /**
     * Return if the alert map is empty.
     *
     * @return true if there are no alerts and false otherwise.
     */
    public static boolean isEmpty ()
    {
        // Looks only at the static map, so the result is the same for every instance.
        return SaveData.alerts.size() == 0;
    }

    public LocationAlert ( MobilityService service )
    {
        mService = service;
        // load needs mService to reach the file, which is why the service is stored first.
        m_savedata = SaveData.load( this );
        if ( m_savedata == null )
        {
            m_savedata = SaveData.getInstance();
        }
    }

    /**
     * Checks for alerts from the current received location.
     *
     * @param lastLocation the received location.
     */
    public final void checkAlerts ( int ctrlFine , boolean modeFine , boolean ctrlCoarse ,
                              Location lastLocation )
    {
        // needSave is not reset for each alert, so once one alert changes state, every later alert
        // in the same loop saves the map again.
        boolean needSave = false;
        m_isAlerting = false;
        if ( m_lastLocationChecked == null )
        {
            m_lastLocationChecked = lastLocation;
        }
        // A null fix changes no alert state and sends nothing.
        if ( lastLocation != null )
        {
            Iterator<Alert> it = SaveData.alerts.values().iterator();
            while ( it.hasNext() )
            {
                Alert alert = it.next();
                Point alertPoint = new Point( alert.latitude , alert.longitude );
                Point alertPoint2 = new Point( alert.entryLatitude , alert.entryLongitude );
                double dist = GeoUtils.distance( lastLocation , alertPoint );
                // A negative value means the fix's accuracy circle overlaps the alert circle. For
                // example, dist 120, accuracy 30 and radius 100 give -10, which counts as inside.
                double inDistance = dist - lastLocation.getAccuracy() - alert.radius;
                // Measured from the last inside position, so a value of 0 or more means the fix
                // has moved farther from it than both accuracies together. For example, 80 from
                // the entry point with accuracies 30 and 40 gives 10.
                double outDistance = GeoUtils.distance( lastLocation , alertPoint2 ) - lastLocation.getAccuracy() - alert.entryAccuracy;

                if ( alert.notifyOnExit )
                {
                    // An exit fires only after the alert was inside and the fix has left the entry
                    // area, or on the first check, and then only if the fix is outside the circle.
                    if ( ( alert.inside && outDistance >= 0 ) || alert.firstCheck )
                    {
                        if ( inDistance >= 0 )
                        {

                            // Trigger the alert broadcast.
                            Intent intentAlert = new Intent ( decode ( '\uC568' , 204 , 39 ).intern() );
                            intentAlert.putExtra( decode ( '\000' , 243 , 8 ).intern() , lastLocation.getLatitude() );
                            intentAlert.putExtra( decode ( '\000' , 251 , 9 ).intern() , lastLocation.getLongitude() );
                            intentAlert.putExtra( decode ( '\000' , 260 , 8 ).intern() , lastLocation.getAccuracy() );
                            intentAlert.putExtra( decode ( '\000' , 268 , 13 ).intern() , alert.latitude );
                            intentAlert.putExtra( decode ( '\000' , 281 , 14 ).intern() , alert.longitude );
                            intentAlert.putExtra( decode ( '\u1462' , 295 , 11 ).intern() , alert.radius );
                            intentAlert.putExtra( decode ( '\uDE7E' ,306 , 2 ).intern() , alert.id );
                            // Here the two boolean extras are true then false; the enter branch
                            // below reverses them, so receivers can tell exit from entry.
                            intentAlert.putExtra( decode ( '\000' , 308 , 4 ).intern() , true );
                            intentAlert.putExtra( decode ( '\000' , 312 , 5 ).intern() , false );
                            mService.sendBroadcast( intentAlert );

                            MobilityService.onAlertsChanged();
                        }
                    }
                }

                if ( alert.notifyOnEnter )
                {
                    // An entry fires once the alert was marked outside, or on the first check,
                    // when the fix overlaps the circle.
                    if ( alert.outside || alert.firstCheck )
                    {
                        if ( inDistance < 0 )
                        {
                            // Trigger the alert broadcast.
                            Intent intentAlert = new Intent ( decode ( '\uC568' , 204 , 39 ).intern() );
                            intentAlert.putExtra( decode ( '\000' , 243 , 8 ).intern() , lastLocation.getLatitude() );
                            intentAlert.putExtra( decode ( '\000' , 251 , 9 ).intern() , lastLocation.getLongitude() );
                            intentAlert.putExtra( decode ( '\000' , 260 , 8 ).intern() , lastLocation.getAccuracy() );
                            intentAlert.putExtra( decode ( '\000' , 268 , 13 ).intern() , alert.latitude );
                            intentAlert.putExtra( decode ( '\000' , 281 , 14 ).intern() , alert.longitude );
                            intentAlert.putExtra( decode ( '\u1462' , 295 , 11 ).intern() , alert.radius );
                            intentAlert.putExtra( decode ( '\uDE7E' ,306 , 2 ).intern() , alert.id );
                            intentAlert.putExtra( decode ( '\000' , 308 , 4 ).intern() , false );
                            intentAlert.putExtra( decode ( '\000' , 312 , 5 ).intern() , true );
                            mService.sendBroadcast( intentAlert );

                            MobilityService.onAlertsChanged();
                        }
                    }
                }

                // When the fix is outside the circle, the alert flips to outside only if it was
                // not inside, the fix has left the entry area, or this is the first check. A fix
                // still near the last inside position keeps the inside state.
                if ( inDistance >= 0 )
                {
                    // Still near the last inside position: keep the inside state.
                    if ( !alert.inside || outDistance >= 0 || alert.firstCheck )
                    {
                        // needSave is set only when the flags really change.
                        if ( alert.inside || !alert.outside )
                        {
                            needSave = true;
                        }
                        alert.inside = false;
                        alert.outside = true;
                        if ( alert.notifyOnEnter )
                        {
                            if ( ctrlFine == 1 )
                            {
                                // Treats inDistance/50 as seconds to reach the circle, less 30 s
                                // of margin. For example, inDistance 3000 gives 60 000 − 30 000
                                // ms, so the flag is set once the current time is more than 30 s
                                // past the fix time.
                                double alertTime = ( inDistance / 50 ) * 1000 - 30 * 1000 + lastLocation.getTime();
                                if ( alertTime < System.currentTimeMillis() )
                                {
                                    m_isAlerting = true;
                                }
                            }
                            else if ( modeFine == true )
                            {
                                // Here the divisor is 2 and the margin 60 s. For example,
                                // inDistance 100 gives 50 000 − 60 000 = −10 000 ms, so the flag
                                // is set unless the current time is more than 10 s before the fix
                                // time.
                                double alertTime = ( inDistance / 2 ) * 1000 - 60 * 1000 + lastLocation.getTime();
                                if ( alertTime < System.currentTimeMillis() )
                                {
                                    m_isAlerting = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Each inside fix overwrites the entry position below, so outDistance is
                    // always measured from the most recent inside fix.
                    if ( !alert.inside || alert.outside )
                    {
                        needSave = true;
                    }
                    alert.inside = true;
                    alert.outside = false;
                    alert.entryLatitude = lastLocation.getLatitude();
                    alert.entryLongitude = lastLocation.getLongitude();
                    alert.entryAccuracy = lastLocation.getAccuracy();

                    if ( ctrlFine == 1 )
                    {
                        if ( !ctrlCoarse )
                        {
                            // Uses the distance left to the edge of the circle. For example,
                            // radius 100, dist 40 and accuracy 10 give 50, so 1000 − 30 000 ms,
                            // and the flag is set once the current time is more than 29 s before
                            // the fix time.
                            double alertTime = ( alert.radius - dist - lastLocation.getAccuracy() ) / 50 * 1000
                                    - 30 * 1000 + lastLocation.getTime();
                            if ( alertTime < System.currentTimeMillis() )
                            {
                                m_isAlerting = true;
                            }
                        }
                    }
                    else if ( modeFine && !ctrlCoarse )
                    {
                        double alertTime = ( alert.radius - dist - lastLocation.getAccuracy() ) / 2 * 1000
                                - 60 * 1000 + lastLocation.getTime();
                        if ( alertTime < System.currentTimeMillis() )
                        {
                            m_isAlerting = true;
                        }
                    }
                }

                m_lastLocationChecked = lastLocation;
                // Cleared after the first check, so later fixes fire only on a real state change.
                alert.firstCheck = false;
                if ( needSave )
                {
                    SaveData.save();
                }
            }
        }
    }

    /**
     * This class represents a location alert.
     *
     */
    class Alert implements Serializable
    {
        private static final long serialVersionUID = 1L;
        double latitude ;
        double longitude ;
        /**
         * Compared with distances from GeoUtils.distance, after the fix accuracy is taken off.
         */
        long radius ;
        boolean notifyOnEnter ;
        long sleep ;
        boolean notifyOnExit ;
        long id ;
        boolean enabled ;
        // Position and accuracy of the last location found inside the alert.
        double entryLatitude;
        double entryLongitude ;
        float entryAccuracy;
        private LocationAlert owner;

        /**
         * Both flags start false for a new alert, and firstCheck lets its first check fire either
         * way.
         */
        boolean inside = false;
        private long insideSince ;
        boolean outside = false;
        private long outsideSince ;
        // Set for a new alert until its first check.
        boolean firstCheck = false;

        /**
         * Construct a new (empty) alert.
         */
        Alert ()
        {
            // Records the enclosing LocationAlert, which load passes in as parent.
            owner = LocationAlert.this;
            insideSince = 0;
            outsideSince = 0;
        }

    }

}

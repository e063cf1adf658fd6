/*
 * Keeps usage statistics for up to 16 weeks, each with per-day hours and session counts, along
 * with running totals, and checks them against lists of PoiCriterion thresholds. Code in the same
 * package records sessions with addSessionToDay and starts weeks with rollWeek, while
 * matchesCriteria reads the newest weeks from the end of the list. Day criteria gather days
 * backwards and test fixed-size groups with meetsCriterion. Week and month criteria sum windows of
 * whole weeks through matchesWindow and matchesScaledWindow.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.pd.internal.CachedAttribute;
import fenronor.pd.internal.CharArrays;
import fenronor.pd.internal.PoiCriterion;
import fenronor.pd.service.userprofile.config.poi.PoiPeriod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class BaseAttributeStatistics implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * key is XORed into every character decryptText produces; state only feeds parity checks.
     */
    private static long key = 1807549168488051624L;
    private static int state = 1;

    /**
     * Oldest week first, newest last; rollWeek caps the list at 16.
     */
    LinkedList<Week> weeks = new LinkedList<Week>();
    /**
     * These totals cover every recorded session and are not reduced when rollWeek drops an old
     * week.
     */
    double           totalHours  = 0;
    int              sessionCount = 0;
    
    int activeDays = 0;
    
    /**
     * Set once by the constructor to the start of the week of forMillis; rollWeek does not change
     * it.
     */
    private long     weekStart;

    public BaseAttributeStatistics( long forMillis )
    {
        weeks.add( new Week( forMillis ) );
        weekStart = startOfWeek( forMillis );
    }

    /**
     * Field order here must match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject( weeks );
        out.writeDouble( totalHours );
        out.writeInt( sessionCount );
        out.writeInt( activeDays );
        out.writeLong( weekStart );
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        weeks       = (LinkedList<Week>) in.readObject();        
        totalHours  = in.readDouble();
        sessionCount = in.readInt();
        activeDays  = in.readInt();
        weekStart   = in.readLong();
    }

    /**
     * Every criterion must pass; an empty criteria list returns true, and a criterion whose period
     * is neither DAY, WEEK nor MONTH passes because currMatches stays true.
     */
    public final boolean matchesCriteria( CachedAttribute cached )
    {
        
        final boolean ret;
        // if a false value is found matches criteria will be 
        // false.     
        for( final PoiCriterion c : cached.criteria )
        {
            final int calculationPeriod = c.calculationPeriod;
            
            boolean currMatches = true;
            
            if( c.period.equals( PoiPeriod.DAY ) )
            {                
                // Number of days to inspect: periodCount 0 gives 1; periodCount 2 with unit WEEK
                // gives 14, with unit MONTH gives 2*7*4 = 56.
                int size = 1;
                
                if( c.periodCount != 0 )
                {
                    size = c.periodCount;
                    
                    if( c.periodUnit.equals( PoiPeriod.MONTH ) && c.period.equals( PoiPeriod.DAY ) )
                    {
                        // Check many months with 4 weeks per month
                        size = size * 7 * 4; // Multiply with 4 weeks per month and 7 days per week
                    }
                    else if( c.periodUnit.equals( PoiPeriod.WEEK ) && c.period.equals( PoiPeriod.DAY ) ) 
                    {
                        // Check many weeks with 7 days per week
                        size = size * 7;
                    }
                }
                
                ArrayList<Day> dayList = new ArrayList<Day>( size );
                // Stays false unless a full list of size days is built and tested, so too little
                // history fails the criterion.
                currMatches = false;
                
                // check if the days that are available in our storage are equal
                // or more than size. This is a minimum condition for finding states
                // that match.
                final int offset = (weeks.size() - 1 ) * 7;             
                if( size <= (weeks.getLast().lastActiveDayIndex() + 1 + offset) )
                {                    
                    Day[] week = weeks.getLast().days;
                    final int lastIdx = weeks.getLast().lastActiveDayIndex();
                    
                    // start scanning the days for states from the last day to the first.
                    // We traverse the last week until size is reached.
                    for( int i = lastIdx; i >= 0; i-- )
                    {                    
                        dayList.add( week[i] );

                        if( dayList.size() == size )
                        {                            
                                // If size is reached here, the older-week loop below still appends
                                // days, but the list is then past size, so the equality check
                                // never fires again and this result stands.
                                currMatches =  meetsCriterion( c, dayList ); 
                                break;                            
                            
                        }
                    }
                    
                    if( weeks.size() > 1 )
                    {
                        // if we have more than one week check the remaining weeks.
                                    
                        // traverse the remaining weeks until size is reached.
                        for( int i = weeks.size() - 2; i >= 0; i-- )
                        {                       
                            Day[] anotherWeek = weeks.get( i ).days;
                                               

                            // traverse the remaining days of the week
                            for( int j = 6; j >= 0; j-- )
                            {
                                // add days to the list and
                                // whenever size is reached
                                // the criterion can be tested.        
                                dayList.add( anotherWeek[j] );
                    
                                if( dayList.size() == size )
                                {                                
                                    currMatches =  meetsCriterion( c, dayList );
                                    // Setting i to 0 and breaking lets the outer loop's i-- end it
                                    // at -1, stopping the scan.
                                    i = 0;
                                    break;                                
                                }
                            }
                        }
                    }      
                }                
            }
            else if( c.period.equals( PoiPeriod.MONTH ) || c.period.equals( PoiPeriod.WEEK ) )
            {
                // Number of weeks covered: periodCount 3 with unit MONTH and period WEEK gives 3
                // << 2 = 12.
                int weekItNum = 1;
                
                if( c.periodCount != 0 )
                {
                    weekItNum = c.periodCount;
                    
                    if( c.periodUnit.equals( PoiPeriod.MONTH ) && c.period.equals( PoiPeriod.WEEK ) )
                    {
                        weekItNum = weekItNum << 2 ; // multiply with 4 to check the related weeks of months.
                    }
                }
                               
                // step through the weeks one calculation period at a time.
                for( int i = 0; i < weekItNum; i += calculationPeriod )
                {            
                    boolean currMatchesAttr = false;                                 
                    
                    if( c.period.equals( PoiPeriod.WEEK ) )
                    {
                        // The guard keeps the window's lowest index at 0 or above. Example: 5
                        // weeks, calculationPeriod 2: i=0 sums weeks 4..3, i=2 sums 2..1, i=4
                        // fails since 6 > 5, failing the criterion.
                        if( (c.calculationPeriod + i) <= weeks.size() )
                        {
                            currMatchesAttr = matchesWindow( c, weeks.size() - 1 - i );
                        }                        
                    }
                    else if( c.period.equals( PoiPeriod.MONTH ) )
                    {
                        // Shift binds looser than + and tighter than <=, so this tests
                        // (calculationPeriod + i) * 4 against the week count.
                        if( (c.calculationPeriod + i) << 2 <= weeks.size() )
                        {
                            currMatchesAttr = matchesScaledWindow( c, weeks.size() - 1 - (i << 2) );
                        }                        
                    }
                    
                    // Any failing window fails the whole criterion.
                    if( !currMatchesAttr )
                    {
                        currMatches = false;
                        break;
                    }                    
                }                        
            }

            if( !currMatches )
            {
                ret = false;
                return ret;
            }            
        }
        
        return true;
    }

    // Checks every consecutive group of calculation-period days against the threshold.
    private static boolean meetsCriterion( PoiCriterion a, ArrayList<Day> b )
    {        
        final boolean ret;
        // if a false value is found res will be 
        // false.
        
        int idx = 0;
        // Groups do not overlap and start at the newest day; leftover days fewer than
        // calculationPeriod are not tested. Example: 14 days, calculationPeriod 3 check days 0-2,
        // 3-5, 6-8 and 9-11, skipping 12-13. A list shorter than one group returns true.
        while( (a.calculationPeriod + idx) <= b.size() )
        {
            final int end = idx + a.calculationPeriod;
            boolean res = false;
            
            if( a.measure.equals( PoiPeriod.SESSIONS ) )
            {
                int sessionNum = 0;

                // aggregate the session values
                for( int p = idx; p < end; p++ )
                {
                    sessionNum += b.get( p ).sessions;
                }

                // A measure other than SESSIONS or DURATION leaves res false and fails the check.
                if( sessionNum >= a.threshold )
                {
                    res = true;
                }
            }
            else if( a.measure.equals( PoiPeriod.DURATION ) )
            {               
                double sessionDur = 0;

                // aggregate the session duration values
                for( int p = idx; p < end; p++ )
                {
                    sessionDur += b.get( p ).hours;
                }

                if( sessionDur >= a.threshold )
                {
                    res = true;
                }
            }
            
            if( !res )
            {
                ret = false;
                return ret;
            }
            
            idx += a.calculationPeriod;
        }
        
        return true;
    }

    /**
     * Sums calculationPeriod*4 weeks ending at fromIdx; calculationPeriod 1 with fromIdx 7 covers
     * weeks 7..4. SESSIONS sums activeDayCount and DURATION sums weight in hours.
     */
    private boolean matchesScaledWindow( PoiCriterion a, int fromIdx )
    {
        final boolean ret;
        
        // four weeks per month
        int smallestIdx = fromIdx - (a.calculationPeriod << 2) + 1;
        
        if( a.measure.equals( PoiPeriod.SESSIONS ) )
        {
            int sessionNum = 0;

            // aggregate the session values
            for( int p = fromIdx; p >= smallestIdx; p-- )
            {
                // The caller's guard keeps p at 0 or above, so get never sees a negative index;
                // the sum stops at the first null week.
                if( weeks.get( p ) != null )
                {
                    sessionNum += weeks.get( p ).activeDayCount;
                }
                else break;
            }        
            
            ret = sessionNum >= a.threshold;
        }
        else if( a.measure.equals( PoiPeriod.DURATION ) )
        {
            double sessionTimeSum = 0;

            // aggregate the session duration values
            for( int p = fromIdx; p >= smallestIdx; p-- )
            {
                if( weeks.get( p ) != null )
                {
                    sessionTimeSum += weeks.get( p ).weight;
                }
                else
                {
                    break;
                }
            }
            
            ret = sessionTimeSum >= a.threshold;
        }
        else
        {
            ret = false;    
        }
        
        return ret;
    }
    
    /**
     * Same sums as matchesScaledWindow, but over calculationPeriod weeks ending at fromIdx.
     */
    private boolean matchesWindow( PoiCriterion a, int fromIdx )
    {
        final boolean ret;        
        // valid indexes indicate that we are not outside 
        // the total length of the week range.
        int smallestIdx = fromIdx - a.calculationPeriod + 1;
        
        if( a.measure.equals( PoiPeriod.SESSIONS ) )
        {
            int sessionNum = 0;

            // aggregate the session values
            for( int p = fromIdx; p >= smallestIdx; p-- )
            {
                if( weeks.get( p ) != null )
                {
                    sessionNum += weeks.get( p ).activeDayCount;
                }
                else break;
            }        
            
            ret = sessionNum >= a.threshold;
        }
        else if( a.measure.equals( PoiPeriod.DURATION ) )
        {
            double sessionTimeSum = 0;
            
            // aggregate the session duration values
            for( int p = fromIdx; p >= smallestIdx; p-- )
            {
                if( weeks.get( p ) != null )
                {
                    sessionTimeSum += weeks.get( p ).weight; // hours
                }
                else break;
            }
            
            ret = sessionTimeSum >= a.threshold;
        }
        else
        {
            ret = false;    
        }
        
        return ret;
    }

    /**
     * day indexes week.days from 0 to 6. The zero-hours checks run before hours are added, so only
     * a day's first nonzero session raises activeDays and updateCount. Example: 5,400,000 ms adds
     * 1.5 hours to the total, the day and the week weight.
     */
    final void addSessionToDay( long millis, Week week, int day )
    {
        activeDays += week.days[day].hours == 0.0 ? 1:0;
        week.updateCount += week.days[day].hours == 0.0 ? 1:0;
        
        totalHours += millis / 3600000.0;
        week.days[day].hours += millis / 3600000.0;
        week.weight += millis / 3600000.0;
        
        sessionCount++;
        week.days[day].sessions++;
        // Incremented per session, so the week sums use this as a session count.
        week.activeDayCount++;
    }
    
    // Starts a new week, keeping at most 16 weeks.
    final void rollWeek( long millis )
    {
        // Removing the oldest before adding keeps the list at 16; the running totals are left
        // unchanged.
        if( weeks.size() == 16 )
        {
            weeks.removeFirst();
        }
        
        weeks.add( new Week( millis ) );
    }
    
    public static double millisToHours( long millis )
    {
        // Example: 1,800,000 ms gives 0.5 hours.
        return (double)millis  / 3600000.0;
    }
    
    /**
     * Uses the default time zone and the locale's first day of week, so the result depends on
     * device settings: midnight at the start of the week containing the sample.
     */
    public static long startOfWeek( long sampleTimeInMillis )
    {
        Date d = new Date();
        d.setTime( sampleTimeInMillis  );
        
        Calendar cal = Calendar.getInstance();
        cal.setTime( d );

        // set calendar start of week
        cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );

        return cal.getTimeInMillis(); 
    }
    
    /**
     * Appends labels from decryptText around the week count, active days, total hours and session
     * count, then each week's text followed by a separator.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append( decryptText( '\u6d63', "", "", "", -775229686 ).intern() )
              .append( weeks.size() )
              .append( decryptText( '\u594b', "", "", "", 1343112802 ).intern() )
              .append( decryptText( '\0', "", "", "", 0 ).intern() )
              .append( activeDays )
              .append( decryptText( '\u594b', "", "", "", 1343112802 ).intern() )
              .append( decryptText( '\u8363', "", "", "", -1057171353 ).intern() )
              .append( totalHours )
              .append( decryptText( '\u594b', "", "", "", 1343112802 ).intern() )
              .append( decryptText( '\ubce3', "", "", "", 0 ).intern() )
              .append( sessionCount )
              .append( decryptText( '\ubea6', "", "", "", 0 ).intern() );
        
        Iterator<Week> iterator = weeks.iterator();
        while( iterator.hasNext() )
        {
            if( (state + 123) % 2 != 0 ) { }
            result.append( iterator.next().toString() )
                  .append( decryptText( '\u1888', "", "", "", 1021163595 ).intern() );
        }
        
        return result.append( decryptText( '\u224a', "", "", "", 920750382 ).intern() ).toString();
    }
    
    /**
     * Copies keyText and stateText, XORs mask into the first key character and adds shift to the
     * third state character, then decodes each cipher character using the key state mixed by
     * CharArrays.mixKey. The result has the same length as cipherText; keyText needs at least four
     * characters and stateText at least three for the indexing to succeed.
     */
    private static String decryptText( char mask, String keyText, String stateText, String cipherText, int shift )
    {
        char[] chars;
        // Both branches read cipherText the same way.
        switch( (state + 27) % 2 != 0 ? 1 : 0 )
        {
            case 0:
            {
                chars = cipherText.toCharArray();
                break;
            }
            default:
            {
                chars = cipherText.toCharArray();
                break;
            }
        }

        char[] cipher = chars;
        if( (state + 5) % 2 != 0 ) { }

        char[] stateChars = stateText.toCharArray();
        char[] keyState = keyText.toCharArray().clone();
        char[] shiftState = stateChars.clone();
        keyState[0] ^= mask;
        shiftState[2] += (char) shift;
        int length = cipher.length;
        char[] plain = new char[length];
        
        for( int i = 0; i < length; i++ )
        {
            CharArrays.mixKey( keyState, shiftState, i );
            // The XOR is computed as a long and narrowed to char, so only the low 16 bits of key
            // affect the output.
            plain[i] = (char) (int) (cipher[i] ^ keyState[(i + 3) % 4] ^ key);
        }
        
        return new String( plain );
    }

}

/*
 * A serializable address value that holds country, region, locality, street, postal code, contact
 * and location details. toString joins the seven main address parts with a separator. It builds
 * the separator at run time from a byte array and the static key table. The static switches pick
 * the branch, and the static counters are rewritten during each decode, so all instances share
 * them without synchronization.
 */
package fenronor.pd.service.reversegeocoding;

import android.text.TextUtils;

import java.io.Serializable;

public class GeoAddress implements Serializable
{
    /**
     * Both flags start true and this class never changes them, so toString takes the case 49
     * branch.
     */
    private static boolean switchA = true;
    private static boolean switchB = true;
    /**
     * Each decoded character is an entry of this table minus keyOffset.
     */
    private static char[] keyChars = new char[]{'\u010a'};
    private static int keyOffset = 234;
    /**
     * Rewritten on every decode step; being static, they are shared by all instances and threads.
     */
    private static int stateA = 0;
    private static int stateB = 1;

	public String country;
	public String adminArea;
	public String locality;
	public String subLocality;
	/**
	 * thoroughfare and subThoroughfare have no getter here and are read only by toString;
	 * premises, countryCode, addressLine, timeZone and location are only set by the constructor.
	 */
	private String thoroughfare;
	private String subThoroughfare;
	public String postalCode;
	
	private String premises;
	private String countryCode;
	private String addressLine;
	private String timeZone;
	
	public String featureName;
	private GeoLocation location;		
	public String phone;
	public String url;
	
	/**
	 * Leaves every field null; callers fill the public fields directly.
	 */
	public GeoAddress(){}

	/**
	 * The parameter order differs from the field declaration order (featureName, phone and url
	 * come before countryCode), so callers must follow the parameter list, not the field list.
	 */
	public GeoAddress( String country, String adminArea, String locality, String subLocality, String thoroughfare, String subThoroughfare, String postalCode, 
					   String premises, String featureName, String phone, 
			           String url, String countryCode, String addressLine, String timeZone, GeoLocation loc )
	{		
		this.country = country;
		this.adminArea = adminArea;
		this.locality = locality;
		this.subLocality = subLocality;
		this.thoroughfare = thoroughfare;
		this.subThoroughfare = subThoroughfare;
		this.postalCode = postalCode;
		this.premises = premises;
		this.featureName = featureName;

		this.phone = phone;
		this.url = url;
		
		this.countryCode = countryCode;
		this.addressLine = addressLine;
		this.timeZone = timeZone;
		this.location = loc;
	}
	
	// Joins the main address parts with a decoded separator.
	@Override
	public String toString()
	{
		// Any Throwable, including the checked exception getBytes can throw, is passed through
		// rethrow unchanged.
		try
        {
            int fallback = 76;
            // ISO-8859-1 maps each character to one byte.
            byte[] encoded = "".getBytes( "ISO-8859-1" );
            char[] key = keyChars;
            int offset = keyOffset;
            String separator;
            // With switchB true this selects case 49.
            switch( !switchB ? 58 : 49 )
            {
                case 49:
                {
                    int length = encoded.length;
                    char[] decoded = new char[length];
                    int idx = 0;
                    while( true )
                    {
                        // Once idx reaches the array length, control falls to the branch that
                        // builds the separator and returns.
                        switch( idx >= length ? 32 : 64 )
                        {
                            case 64:
                            {
                                // Both parity branches below do the same work, so the value of
                                // step changes only the shared counter and not the output.
                                int step = stateA + 15;
                                stateB = step % 128;
                                switch( step % 2 != 0 ? 76 : 55 )
                                {
                                    case 76:
                                        // Reads the bytes from the end backwards, so decoded[0]
                                        // comes from the last byte; the byte plus 127 indexes the
                                        // key table, and keyOffset is subtracted.
                                        decoded[idx] = (char)(key[encoded[length - 1 - idx] + 127] - offset);
                                        idx++;
                                        continue;
                                    default:
                                        decoded[idx] = (char)(key[encoded[length - 1 - idx] + 127] - offset);
                                        idx++;
                                        continue;
                                }
                            }
                            default:
                                // The joined parts are, in order, country, adminArea, locality,
                                // subLocality, thoroughfare, subThoroughfare and postalCode;
                                // featureName, phone, url and the remaining fields never appear.
                                separator = new String( decoded );
                                return TextUtils.join( separator.intern(), new String[]{ country, adminArea, locality, subLocality, thoroughfare, subThoroughfare, postalCode } );
                        }
                    }
                }
                default:
                    switch( switchA ? 83 : fallback )
                    {
                        case 83:
                        {
                            int length = ((Object[]) null).length;
                            char[] decoded = new char[length];
                            int idx = 0;
                            while( true )
                            {
                                switch( idx >= length ? 1 : 0 )
                                {
                                    case 0:
                                    {
                                        int step = stateB + 75;
                                        stateA = step % 128;
                                        if( step % 2 != 0 ) { }
                                        decoded[idx] = (char)(key[((char[]) null)[length - 1 - idx] - 127] - offset);
                                        idx++;
                                        continue;
                                    }
                                    default:
                                        separator = new String( decoded );
                                        return TextUtils.join( separator.intern(), new String[]{ country, adminArea, locality, subLocality, thoroughfare, subThoroughfare, postalCode } );
                                }
                            }
                        }
                        default:
                        {
                            int length = ((Object[]) null).length;
                            char[] decoded = new char[length];
                            int idx = 0;
                            while( true )
                            {
                                switch( idx >= length ? 0 : 1 )
                                {
                                    case 1:
                                    {
                                        int step = stateA + 99;
                                        stateB = step % 128;
                                        if( step % 2 == 0 ) { }
                                        decoded[idx] = (char)(key[((int[]) null)[length - 1 - idx] - 127] - offset);
                                        idx++;
                                        continue;
                                    }
                                    default:
                                        separator = new String( decoded );
                                        return TextUtils.join( separator.intern(), new String[]{ country, adminArea, locality, subLocality, thoroughfare, subThoroughfare, postalCode } );
                                }
                            }
                        }
                    }
            }
        }
        catch( Throwable throwable )
        {
            // rethrow never returns normally; writing throw in front tells the compiler this path
            // ends.
            throw GeoAddress.rethrow( throwable );
        }	}

	/**
	 * Because T is inferred as RuntimeException at the call site and the cast is erased, checked
	 * exceptions are thrown as-is without a throws clause.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable throwable ) throws T
    {
        throw (T) throwable;
    }
}

/*
 * A serializable latitude/longitude pair fixed at construction, with no getters.
 */
package fenronor.pd.service.reversegeocoding;

import java.io.Serializable;

public class GeoLocation implements Serializable
{
	private double latitude = -1000;
	private double longitude = -1000;
	
	public GeoLocation( double lat, double longit )
	{
		latitude = lat;
		longitude = longit;
	}
}

// Stand-in for the mobility SDK's user state reader (the SDK is not part of this source): reads the
// USER_STATE_ACTIVITY and USER_STATE_LOCATION_TYPE broadcasts' extras "ActivityType" or "LocationType"
// (a type name) and "Confidence" (0 to 1).
package fenronor.pd.service.api.userstate;

import android.content.Intent;

import fenronor.pd.service.api.userstate.activity.ActivityUserStateData;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.LocationUserStateData;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

public class UserState {

	public static ActivityUserStateData extractActivityUserState(Intent intent) {
		return new ActivityUserStateData(intent.getFloatExtra("Confidence", 0f));
	}

	public static UserStateActivityType extractUserStateActivityType(Intent intent) {
		try {
			return UserStateActivityType.valueOf(intent.getStringExtra("ActivityType"));
		} catch (RuntimeException e) {
			return UserStateActivityType.UNKNOWN;
		}
	}

	public static LocationUserStateData extractLocationUserState(Intent intent) {
		return new LocationUserStateData(intent.getFloatExtra("Confidence", 0f));
	}

	public static UserStateLocationType extractUserStateLocationType(Intent intent) {
		try {
			return UserStateLocationType.valueOf(intent.getStringExtra("LocationType"));
		} catch (RuntimeException e) {
			return UserStateLocationType.UNKNOWN;
		}
	}
}

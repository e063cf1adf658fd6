// Stand-in for the mobility SDK's location types (the SDK is not part of this source).
package fenronor.pd.service.api.userstate.location;

public enum UserStateLocationType {
	HOME, WORK, UNKNOWN
}

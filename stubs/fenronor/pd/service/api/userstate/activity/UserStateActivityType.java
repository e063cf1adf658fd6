// Stand-in for the mobility SDK's activity types (the SDK is not part of this source).
package fenronor.pd.service.api.userstate.activity;

public enum UserStateActivityType {
	DRIVING, WALKING, CYCLING, RUNNING, STILL, UNKNOWN
}

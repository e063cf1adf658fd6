// Stand-in for the mobility SDK's meta state type (the SDK is not part of this source): the user's
// mode of travel as the receiver's switch reads it.
package fenronor.pd.service.api.metastate;

public enum MetaState {
	DRIVING, WALKING, CYCLING, RUNNING, STILL, UNKNOWN
}

// Stand-in for the mobility SDK's activity state record (the SDK is not part of this source): how sure
// the detector is of the user's activity.
package fenronor.pd.service.api.userstate.activity;

public class ActivityUserStateData {
	private final float confidence;

	public ActivityUserStateData(float confidence) {
		this.confidence = confidence;
	}

	public float getConfidenceLevel() {
		return confidence;
	}
}

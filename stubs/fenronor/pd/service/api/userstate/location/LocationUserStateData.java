// Stand-in for the mobility SDK's location state record (the SDK is not part of this source): how sure
// the detector is of the kind of place the user is at.
package fenronor.pd.service.api.userstate.location;

public class LocationUserStateData {
	private final float confidence;

	public LocationUserStateData(float confidence) {
		this.confidence = confidence;
	}

	public float getConfidenceLevel() {
		return confidence;
	}
}

// Stand-in for the mobility SDK's meta state record (the SDK is not part of this source): the state,
// whether it was entered or left, when, and for how long.
package fenronor.pd.service.api.metastate;

public class MetaStateData {
	private final MetaState metaState;
	private final long time;
	private final long duration;
	private final boolean enter;

	public MetaStateData(MetaState metaState, long time, long duration, boolean enter) {
		this.metaState = metaState;
		this.time = time;
		this.duration = duration;
		this.enter = enter;
	}

	public MetaState getMetaState() {
		return metaState;
	}

	public long getTime() {
		return time;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isEnter() {
		return enter;
	}
}

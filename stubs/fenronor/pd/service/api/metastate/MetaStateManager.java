// Stand-in for the mobility SDK's meta state reader (the SDK is not part of this source): reads a
// META_STATE_CHANGED broadcast's extras "MetaState" (a MetaState name), "Time", "Duration", "IsEnter".
package fenronor.pd.service.api.metastate;

import android.content.Intent;

public class MetaStateManager {

	public static MetaStateData extractMetaState(Intent intent) {
		MetaState state = MetaState.UNKNOWN;
		try {
			state = MetaState.valueOf(intent.getStringExtra("MetaState"));
		} catch (RuntimeException e) {
			// missing or unknown state name
		}
		return new MetaStateData(state, intent.getLongExtra("Time", 0), intent.getLongExtra("Duration", 0),
				intent.getBooleanExtra("IsEnter", false));
	}
}

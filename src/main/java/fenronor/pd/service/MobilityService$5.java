/*
 * Passes every broadcast it receives, unchanged, to MobilityService.access$17400 together with the
 * owning service given to its constructor.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilityService$5 extends BroadcastReceiver {
   MobilityService$5(MobilityService service) {
      this.owner = service;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      MobilityService.access$17400(this.owner, intent);
   }

   private MobilityService owner;
}

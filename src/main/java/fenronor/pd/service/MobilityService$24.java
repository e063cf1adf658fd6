/*
 * Broadcast receiver that passes each received intent, unchanged, to the service's access$17300
 * hook; the context argument is not used.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilityService$24
  extends BroadcastReceiver
{
  private MobilityService service;
  
  MobilityService$24(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    MobilityService.access$17300(service, paramIntent);
  }
}

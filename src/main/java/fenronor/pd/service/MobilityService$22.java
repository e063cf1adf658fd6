/*
 * Turns PoiDetector callbacks into user-state events. On entry it dispatches POI_ENTERED with the
 * given float and the POI, then records the POI as current. On exit it dispatches POI_EXITED with
 * a fixed 1.0 and clears the current POI.
 */
package fenronor.pd.service;

import fenronor.pd.internal.PoiDetector;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.userstate.EventSource;

public final class MobilityService$22
  implements PoiDetector.Listener
{
  private MobilityService service;
  
  MobilityService$22(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  /**
   * Leaves service null.
   */
  public MobilityService$22() {}
  
  @Override
  public final void onPoiEntered(POI paramPOI, float paramFloat)
  {
    service.userStateTracker.eventDispatcher.dispatch(EventSource.POI_ENTERED, new Object[] { Float.valueOf(paramFloat), paramPOI });
    service.currentPoi = paramPOI;
  }
  
  @Override
  public final void onPoiExited(POI paramPOI)
  {
    service.userStateTracker.eventDispatcher.dispatch(EventSource.POI_EXITED, new Object[] { Float.valueOf(1.0F), paramPOI });
    service.currentPoi = null;
  }
}

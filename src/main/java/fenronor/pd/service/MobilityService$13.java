/*
 * Bridges ToggleMonitor callbacks to the service, calling access$17000 when enabled and
 * access$17100 when disabled.
 */
package fenronor.pd.service;

import fenronor.pd.internal.ToggleMonitor;

public final class MobilityService$13
  implements ToggleMonitor.Callback
{
  private MobilityService service;
  
  MobilityService$13(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  /**
   * This constructor leaves service null, so callbacks on such an instance pass a null service to
   * the hooks.
   */
  public MobilityService$13() {}
  
  @Override
  public final void onEnabled()
  {
    MobilityService.access$17000(service);
  }
  
  @Override
  public final void onDisabled()
  {
    MobilityService.access$17100(service);
  }
}

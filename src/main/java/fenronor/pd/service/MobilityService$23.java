/*
 * Supplies four integer thresholds by reading them from the static MobilityService.state on every
 * call, so later changes to that state show up at once. The results are the same whichever
 * instance is asked, including one built with the no-argument constructor.
 */
package fenronor.pd.service;

import fenronor.pd.internal.ThresholdProvider;

public final class MobilityService$23
  implements ThresholdProvider
{
  private MobilityService service;
  
  MobilityService$23(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  public MobilityService$23() {}
  
  @Override
  public final int getPrimaryThreshold()
  {
    return MobilityService.state.primaryThreshold;
  }
  
  @Override
  public final int getSecondaryThreshold()
  {
    return MobilityService.state.secondaryThreshold;
  }
  
  @Override
  public final int getTertiaryThreshold()
  {
    return MobilityService.state.tertiaryThreshold;
  }
  
  @Override
  public final int getQuaternaryThreshold()
  {
    return MobilityService.state.quaternaryThreshold;
  }
}

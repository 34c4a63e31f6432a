package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.ScalarResiliency;

/**
 * Represents the requested Resiliency Level of a VE as a scalar value.
 */
public class SAScalarResiliency implements ScalarResiliency {
  
  private ResiliencyLevel.PossibleResiliencyValues requestedResiliency;
  
  /**
   * The level is stored as given. Null is accepted and is returned unchanged by getValue.
   */
  public SAScalarResiliency(ResiliencyLevel.PossibleResiliencyValues requestedResiliency) {
    this.requestedResiliency = requestedResiliency;
  }
  
  /**
   * Returns the requested resiliency level of a VE
   */
  @Override
  public  ResiliencyLevel.PossibleResiliencyValues getValue() {
    return requestedResiliency;
  }
  


}

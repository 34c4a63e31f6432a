/*
 * Base for resource-demand advice element validators: isValid accepts every element whatever the
 * environment or placement, and subclasses define validAlloc to compare an allocation with a
 * demand.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

/**
 * Generic validator for ResourceDemand AEs.
 */
public abstract class ResourceDemandAdviceElementValidator implements AdviceElementValidator
  {

  @Override
  public boolean isValid(AdviceElement ae, Environment env, Placement pl)
    {
    return true;
    }

  protected abstract boolean validAlloc(long allocation, long demand);

}

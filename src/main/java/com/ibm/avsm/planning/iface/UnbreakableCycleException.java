package com.ibm.avsm.planning.iface;

import com.ibm.ensemble.common.exceptions.PlannerException;

/**
 * Thrown when a relocation cycle cannot be broken.
 */
public class UnbreakableCycleException extends PlannerException {

  private static final long serialVersionUID = 1L;

  public UnbreakableCycleException(String message, RelocationCycle cycle) {
    super(message);
  }
}

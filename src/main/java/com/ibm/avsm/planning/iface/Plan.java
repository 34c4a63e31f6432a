package com.ibm.avsm.planning.iface;

import java.util.Set;

/**
 * A set of operations computed in a context; plans are ordered by plan id.
 */
public interface Plan extends Comparable<Plan> {

  String getPlanId();

  Context getContext();

  PlanCoverage getPlanCoverage();

  Set<Operation> getOperations();

  /**
   * @return the cycle resolutions applied while planning; may be null
   */
  Set<CycleResolution> getCycleResolutions();

  /**
   * @return false when every operation is a {@link NoValidatingOperation}
   */
  boolean necessitatesValidation();
}

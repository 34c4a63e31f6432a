package com.ibm.avsm.planning.iface;

import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * Computes the plan that takes an environment from its current placement to a target placement.
 */
public interface Planner {

  /**
   * @param unencapsulateSet servers to unencapsulate rather than move; may be null
   * @param hardOnly whether only hard advice is considered
   */
  Plan computePlan(Environment env, ResilientPlacement targetPlacement, AdviceRepository ar, Set<VirtualEntityID> unencapsulateSet,
      Context planContext, boolean hardOnly) throws PlannerException;
}

package com.ibm.avsm.planning.iface;

import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;

import java.util.Set;

/**
 * What a plan touches in the environment, and the placements of those entities before and after
 * the plan.
 */
public interface PlanCoverage {

  Set<PhysicalEntity> getUsedPhysicalEntities();

  Set<VirtualEntity> getUsedVirtualEntities();

  Set<VirtualEntity> getAddedVirtualEntities();

  Set<VirtualEntity> getRemovedVirtualEntities();

  Set<VirtualEntityGroup> getUsedVirtualEntityGroups();

  Set<VirtualEntityGroup> getAddedVirtualEntityGroups();

  Set<VirtualEntityGroup> getRemovedVirtualEntityGroups();

  Placement getUsedCurrentPlacement();

  Placement getUsedTargetPlacement();

  /**
   * Checks that the environment still matches what the plan was computed on.
   * 
   * @throws StalePlanException listing every difference found
   */
  void validatePlanEnvironment(IJobContext jobContext, Plan thePlan, Environment env, boolean softDontCare, boolean traceFFDC)
      throws StalePlanException;
}

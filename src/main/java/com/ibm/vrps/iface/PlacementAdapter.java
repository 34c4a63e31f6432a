package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;

import java.util.Set;

/**
 * Computes a target placement for an environment under the given advice.
 */
public interface PlacementAdapter {

	Placement computePlacement(IJobContext jobContext, AdviceRepository ar,
			Environment env, int priority,
			Set<IPlacementService.OptimizationGoal> optimizationGoals);
}

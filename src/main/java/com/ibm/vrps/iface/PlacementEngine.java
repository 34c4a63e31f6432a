/*
 * Declares one placement computation per job kind, each tied to its own planning context type
 * (optimization, deploy, virtual-entity evacuation, host evacuation, removal) and each returning
 * the target Placement. Every method also receives the job context, the environment, the
 * optimization goals, and the advice through a Reference holder rather than as a repository
 * directly.
 */
package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.context.RemoveContext;
import com.ibm.ensemble.common.context.VsEvacuationContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.hcup.util.Reference;

import java.util.Set;

/**
 * Computes the target placement of each kind of job from the environment and the advice held by
 * arRef.
 */
public interface PlacementEngine {

	/**
	 * The only method given no set of entities to act on.
	 */
	Placement getOptimizedPlacement(IJobContext jobContext,
			OptimizationContext planContext, Environment env,
			Reference<AdviceRepository> arRef,
			Set<IPlacementService.OptimizationGoal> optimizationGoals)
			throws DataModelException, AdvisorException,
			InvalidEnsembleIdException, PlacementServiceException,
			InvalidPlacementException;

	/**
	 * veIds are the entities of the deploy request; declares no InvalidPlacementException.
	 */
	Placement getVEPlacement(IJobContext jobContext, DeployContext planContext,
			Environment env, Reference<AdviceRepository> arRef,
			Set<VirtualEntityID> veIds,
			Set<IPlacementService.OptimizationGoal> optimizationGoals)
			throws DataModelException, AdvisorException,
			InvalidEnsembleIdException, PlacementServiceException;

	/**
	 * veIdSeq is a Set despite its name, so it carries no order; declares no AdvisorException.
	 */
	Placement getVEEvacPlacement(IJobContext jobContext,
			VsEvacuationContext planContext, Environment env,
			Reference<AdviceRepository> arRef, Set<VirtualEntityID> veIdSeq,
			Set<IPlacementService.OptimizationGoal> optimizationGoals)
			throws PlacementServiceException, InvalidEnsembleIdException,
			DataModelException, InvalidPlacementException;

	/**
	 * Receives both the hosts to evacuate and a set of virtual entities.
	 */
	Placement getPEEvacPlacement(IJobContext jobContext,
			HostEvacuationContext planContext, Environment env,
			Reference<AdviceRepository> arRef, Set<PhysicalEntityID> peIds,
			Set<VirtualEntityID> veIdSet,
			Set<IPlacementService.OptimizationGoal> optimizationGoals)
			throws DataModelException, AdvisorException,
			InvalidEnsembleIdException, PlacementServiceException,
			InvalidPlacementException;

	/**
	 * The only method here that declares no checked exceptions.
	 */
	Placement getRemovePlacement(IJobContext jobContext,
			RemoveContext planContext, Environment env,
			Reference<AdviceRepository> arRef, Set<VirtualEntityID> veIds,
			Set<IPlacementService.OptimizationGoal> optimizationGoals);
}

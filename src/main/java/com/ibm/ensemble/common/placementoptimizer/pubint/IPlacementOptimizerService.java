package com.ibm.ensemble.common.placementoptimizer.pubint;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidInputSetException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.common.handler.RegisteredHandler;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.RegisteredOperationFilter;

import java.util.Set;

/**
 * The placement optimizer service the host calls: it computes plans that deploy, remove,
 * optimize and evacuate virtual servers of an ensemble, checks placements, and validates plans
 * before they run. Every request names its ensemble through the job context.
 */
public interface IPlacementOptimizerService {

	Plan getDeploymentPlan(IJobContext jobContext, VSCInfo vscInfo, Set<Operation> scheduledOps,
			Set<IPlacementService.OptimizationGoal> optimizationGoals, int instanceNumber, boolean reserveResources)
			throws InvalidPlacementException, DataModelException, PlacementServiceException, AdvisorException,
			InvalidEnsembleIdException;

	Plan getOptimizationPlan(IJobContext jobContext, Set<Operation> scheduledOps,
			Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources)
			throws InvalidPlacementException, PlacementServiceException, DataModelException, AdvisorException,
			InvalidEnsembleIdException;

	void checkPlacementCompliance(IJobContext jobContext, boolean updateEvacuationPlansPermitted)
			throws InvalidPlacementException, PlacementServiceException, DataModelException, AdvisorException,
			InvalidEnsembleIdException;

	Plan getRemovalPlan(IJobContext jobContext, String vscID, Set<Operation> scheduledOps,
			Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources)
			throws InvalidPlacementException, PlacementServiceException, DataModelException,
			InvalidEnsembleIdException, AdvisorException;

	/**
	 * @param evacSet host ids when hostEvacuation is set, server ids otherwise
	 */
	Plan getEvacuationPlan(IJobContext jobContext, Set<String> evacSet, IPlacementService.MigrationMethod method,
			boolean hostEvacuation, boolean allowUnencapsulation, boolean noRelocation, Set<Operation> scheduledOps,
			Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources)
			throws InvalidPlacementException, PlacementServiceException, DataModelException,
			InvalidEnsembleIdException, AdvisorException, InvalidInputSetException;

	Plan getUrgentEvacuationPlan(IJobContext jobContext, Set<String> vsEvacSet,
			IPlacementService.MigrationMethod method, Set<Operation> scheduledOps)
			throws DataModelException, PlacementServiceException, InvalidEnsembleIdException,
			InvalidPlacementException, InvalidInputSetException;

	ParallelPlan validateComputePlan(IJobContext jobContext, Plan dummyPlan, Set<Operation> allOperations,
			boolean markStaleOperations, boolean softDontCare, boolean finalPlan)
			throws DataModelException, PlacementServiceException, InvalidEnsembleIdException, StalePlanException;

	void cancelPlanReservations(IJobContext jobContext, PlanComputationResult originalPCR)
			throws PlacementServiceException;

	/**
	 * Releases what the service keeps for a job once the job is done.
	 */
	void afterJobCleanup(IJobContext jobContext);

	/**
	 * @return the advisor this service registers as, null for none
	 */
	RegisteredAdvisor asAdvisor();

	/**
	 * @return the handler this service registers as, null for none
	 */
	RegisteredHandler asHandler();

	/**
	 * @return the operation filter this service registers as, null for none
	 */
	RegisteredOperationFilter asOperationFilter();
}

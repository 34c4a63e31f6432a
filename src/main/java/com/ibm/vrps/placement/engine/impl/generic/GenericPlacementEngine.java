package com.ibm.vrps.placement.engine.impl.generic;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.EnsembleContext;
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
import com.ibm.ensemble.common.placementoptimizer.pubint.MissingCapacityException;
import com.ibm.ensemble.placementoptimizer.VsiAdviceRepositoryFactory;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.PlacementEngine;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.impl.SingleResilienceShadowsEstimator;
import com.ibm.vrps.standalone.util.SAAdviceUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * The generic-based implementation of a {@link PlacementEngine}.  This is the base version
 * which can be used on its own (i.e., in solvers where they don't need any special treatment),
 * or can be subclassed by those requiring extra logic before/after/around the actual place-
 * ment logic.
 */
public class GenericPlacementEngine implements PlacementEngine {

	private PlacementAdapter _pa;

	/**
	 * Construct and initialize.
	 * @param pa the underlying {@link PlacementAdapter}
	 * @param arf the {@link VsiAdviceRepositoryFactory} (not used)
	 */
	public GenericPlacementEngine(PlacementAdapter pa, VsiAdviceRepositoryFactory arf) {
		// The advice repository factory is not kept.
		_pa = pa;
	}

	/**
	 * See {@link PlacementEngine}
	 */
	@Override
	public Placement getOptimizedPlacement(IJobContext jobContext, 
										   OptimizationContext planContext,
										   Environment env, Reference<AdviceRepository> arRef,
										   Set<IPlacementService.OptimizationGoal> optimizationGoals)
									throws DataModelException, AdvisorException,
									InvalidEnsembleIdException, PlacementServiceException,
									InvalidPlacementException {

		// Optimization passes no must-place, must-evacuate VE or must-evacuate PE sets.
		return computePlacement(jobContext, planContext, env, arRef,
				null, null, null, optimizationGoals);

	}

	/**
	 * See {@link PlacementEngine}
	 */
	@Override
	public Placement getVEPlacement(IJobContext jobContext, DeployContext planContext,
									Environment env, Reference<AdviceRepository> arRef,
									Set<VirtualEntityID> veIds, Set<IPlacementService.OptimizationGoal> optimizationGoals)
									        throws DataModelException, AdvisorException,
									InvalidEnsembleIdException, PlacementServiceException {
		
		return computePlacement(jobContext, planContext, env, arRef,
				                veIds, null, null, optimizationGoals);
	}

	/**
	 * See {@link PlacementEngine}
	 */
	@Override
	public Placement getVEEvacPlacement(IJobContext jobContext, VsEvacuationContext planContext,
			                             Environment env, Reference<AdviceRepository> arRef,
			                             Set<VirtualEntityID> veIdSeq, 
			                             Set<IPlacementService.OptimizationGoal> optimizationGoals)
			                           throws PlacementServiceException,
									   InvalidEnsembleIdException, DataModelException,
									   InvalidPlacementException {
		
		// The VEs in veIdSeq are passed as VEs to evacuate, not as VEs to place.
		return computePlacement(jobContext, planContext, env,
				                                     arRef, null, veIdSeq, null, 
				                                     optimizationGoals);
	}

	/**
	 * See {@link PlacementEngine}
	 */
	@Override
	public Placement getPEEvacPlacement(IJobContext jobContext, HostEvacuationContext planContext,
			                            Environment env, Reference<AdviceRepository> arRef,
			                            Set<PhysicalEntityID> peIds, Set<VirtualEntityID> veIdSet,
			                            Set<IPlacementService.OptimizationGoal> optimizationGoals) 
										throws DataModelException, AdvisorException,
										InvalidEnsembleIdException,
										PlacementServiceException,
										InvalidPlacementException {

		// Host evacuation passes both the PEs to empty and the VEs to move.
		return computePlacement(jobContext, planContext,
				                                     env, arRef, null, veIdSet,
				                                     peIds, optimizationGoals);
	}

	/**
	 * See {@link PlacementEngine}
	 */
	@Override
	public Placement getRemovePlacement(IJobContext jobContext, RemoveContext planContext,
			                            Environment env, Reference<AdviceRepository> arRef,
			                            Set<VirtualEntityID> veIds,
			                            Set<IPlacementService.OptimizationGoal> optimizationGoals) {

		String ensembleId = env.getEnvironmentName();

		// Two separate copies are made so that elements are looked up in origPl while newPl is
		// being changed. The adapter is never called for removals.
		SAResilientPlacement origPl = 
			new SAResilientPlacement((ResilientPlacement)env.getPlacement(), ensembleId);
		SAResilientPlacement newPl =  
			new SAResilientPlacement((ResilientPlacement)env.getPlacement(), ensembleId);

		for (VirtualEntityID nextVeId : veIds ) {
			PlacementElement nextPel = origPl.getVEPlacementElement(nextVeId);

			if (nextPel != null) newPl.removePlacementElement(true, nextPel);
		}
		return newPl;
	}
	
	/**
	 * Compute the placement by calling the underlying {@link PlacementAdapter}.
	 * 
	 * @param jobContext the {@link IJobContext} of the job being placed
	 * @param planContext the {@link EnsembleContext} of the job being placed
	 * @param env the {@link Environment} to place against
	 * @param arRef the {@link AdviceRepository} reference to use
	 * @param mustPlaceVEIDs the {@link VirtualEntityID}s that must be placed
	 * @param mustEvacuateVEIDs the {@link VirtualEntityID}s that must be evacuated
	 * @param mustEvacuatePEIDs the {@link PhysicalEntityID}s that must be evacuated
	 * @param optimizationGoals set of optimization goals
	 * 
	 * @return {@link Placement}
	 */
	private Placement computePlacement(IJobContext jobContext,
			                           EnsembleContext planContext,
									   Environment env, Reference<AdviceRepository> arRef,
									   Set<VirtualEntityID> mustPlaceVEIDs,
									   Set<VirtualEntityID> mustEvacuateVEIDs,
									   Set<PhysicalEntityID> mustEvacuatePEIDs,
									   Set<IPlacementService.OptimizationGoal> optimizationGoals)
										throws PlacementServiceException,
										InvalidEnsembleIdException,
										DataModelException {

		// Without any PEs there is nothing to place against.
		if (env.getPhysicalConfiguration().getAllPEs().size() == 0) {
			Dumper.dump("WARNING - no PEs, returning EMPTY placement");
			// This early return skips the adapter, the job property and the HA post-processing.
			// The caller gets an empty placement rather than an exception.
			return new SAResilientPlacement(env.getEnvironmentName());
		}

		// Rather than mangling anything that comes in, create duplicates
		// of what's coming in and massage those.

		Environment preProcessedEnv = new SAEnvironment(env);

		Set<VirtualEntityID> preProcessedMustPlace = new HashSet<VirtualEntityID>();
		// A null must-place set is treated as empty, so the HA step always receives a set.
		if (mustPlaceVEIDs != null) {
			preProcessedMustPlace.addAll(mustPlaceVEIDs);
		}

		// Turn frozen advice into may-not-locate advice
		AdviceRepository preProcessedAr = SAAdviceUtil.frozenToMayNotLocate(arRef.getTarget(), env);

		// Do the HA pre-processing
		haPreProcess(jobContext, preProcessedEnv, preProcessedAr, preProcessedMustPlace);
		
		// Store a copy of the advice repository as a job property and then get
		// the placement.  The job context may be null, in which case this is skipped.
		if (jobContext != null) {
			IJob job = jobContext.getJob();
			if (job != null ) {
				// The stored repository reflects the frozen-advice conversion and HA augmentation.
				// It is set before the adapter runs, so it is present even if placement then
				// fails.
				job.setProperty(IJob.Property.ADVICE_REPOSITORY_ID, new SAAdviceRepository(preProcessedAr));
			}
		}

		// Do the placement
		int prio = 0;
		// The inner adapter must return a ResilientPlacement, or this cast throws. The priority
		// passed is always 0.
		ResilientPlacement rpl = (ResilientPlacement)_pa.computePlacement(jobContext, preProcessedAr, 
								                                          preProcessedEnv, prio, optimizationGoals);
		Dumper.dump("Target placement:\n" + rpl.toString());

		// Do the HA post-processing
		haPostProcess(jobContext, env, arRef.getTarget(), rpl);
		return rpl;
	}

	/**
	 * Augment the {@link Environment} and {@link AdviceRepository} with HA advice.
	 * 
	 * @param env the {@link Environment} to augment
	 * @param ar the {@link AdviceRepository} to augment
	 * @param veIdSeq the {@link VirtualEntityID}s that have to be placed (or evacuated)
	 */
	private void haPreProcess(IJobContext jobContext, Environment env, AdviceRepository ar, 
			                  Set<VirtualEntityID> veIdSeq)
			                        throws PlacementServiceException,
									InvalidEnsembleIdException,
									DataModelException {

		try {
    		SingleResilienceShadowsEstimator.getInstance().augmentEnvironmentWithShadows(jobContext, env,
    								                             ar, veIdSeq);
		} catch (MissingCapacityException mce) {
			// Just continue without the shadows.
		}
	}
	
	/**
	 * Build the shadows evacuation plan.
	 * 
	 * @param jobContext the {@link IJobContext} of the job being placed
	 * @param env the {@link Environment} to use
	 * @param ar the {@link AdviceRepository} to use
	 * @param rpl the {@link ResilientPlacement} to remove shadows as active 
	 * placement elements and to build the shadows evacuation plan from
	 * @throws PlacementServiceException
	 * @throws InvalidEnsembleIdException
	 */
	private void haPostProcess(IJobContext jobContext,
							   Environment env, AdviceRepository ar,
							   ResilientPlacement rpl)
										throws InvalidEnsembleIdException,
							PlacementServiceException {
		
		// Shadows are removed as active elements before the evacuation plan is built from the
		// placement.
		rpl.removeShadowsPels();
		rpl.buildEvacuationPlan(jobContext, env.getPhysicalConfiguration(), env.getVirtualConfiguration(), ar);
	} 
}

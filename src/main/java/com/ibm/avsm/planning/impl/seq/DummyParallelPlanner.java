package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Simple Planner Implementation.
 * 
 * Identifies all shuffle operations to be executed to move from change placement
 * to target placement. Builds a single shuffle set of Operations and put on the
 * prefix.
 *
 */
public class DummyParallelPlanner extends AbstractPlanner {
	private Logger sLOGGER = Logger.getLogger("vsilogger");
	private static final String className = DummyParallelPlanner.class.getSimpleName(); 
	
	public DummyParallelPlanner(OperationSelector sel, ValidationEngine ve) {
		super(sel, ve);
	}
	
	/**
	 * Iterates through deltas in between changePlacement and targetPlacement.
	 * Determines ordering and builds plan.
	 * Validation isnt done, since the whole plan is accepted without any
	 * condition.
	 * 
	 * Shuffle VEs are put in a single relocation set on the prefix. The core
	 * list is empty.
	 * 
	 * @param env
	 * @param changePlacement
	 * @param targetPlacement
	 * @param ungroupedAr
	 * @param unplaceVEs
	 * @param placeVEs
	 * @param shuffleVEs
	 * @param unencapsulateSet
	 * @param planContext
	 * @param recursiveLevel
	 * @param hardOnly
	 * @return A ParallelPlanImpl instance
	 * @throws PlannerException
	 */
	@Override
	protected Plan doPlanning(Environment env, ResilientPlacement changePlacement, ResilientPlacement targetPlacement,
			AdviceRepository ungroupedAr, Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs, 
			Set<VirtualEntityID> shuffleVEs, Set<VirtualEntityID> unencapsulateSet, Context planContext, 
			int recursiveLevel, boolean hardOnly) throws PlannerException {
		String METHOD = className + ".doPlanning " + recursiveLevel;
		
		ParallelPlanImpl plan = new ParallelPlanImpl(targetPlacement, env, planContext, recursiveLevel);
		
		PhysicalEntityID currPeId, targetPeId;

		sLOGGER.info(METHOD + " entry" 
			+ "\n" + "changePlacement=" + changePlacement.toString() 
			+ "\n" + "targetPlacement=" + targetPlacement.toString() 
			+ "\n" + "shuffleVEs=" + SetUtil.stringify(shuffleVEs)
			+ "\n" + "physical config=" + SetUtil.stringify(env.getPhysicalConfiguration().getAllPEs()));

		List<Set<Operation>> relocSet = new ArrayList<Set<Operation>>();
		Set<Operation> allRelocations = new HashSet<Operation>();
		// Unencapsulate and unplace operations go on the prefix first. The shuffle set built below
		// is appended after them, and place operations go on the suffix.
		plan = preProcessPlan(env, (SAResilientPlacement) changePlacement, (SAResilientPlacement) targetPlacement, 
				shuffleVEs, unencapsulateSet, plan, 
				unplaceVEs, placeVEs, ungroupedAr, true);
		
		// Each moving VE is switched in changePlacement as it is handled, so changePlacement is
		// updated in place toward the target.
		for (VirtualEntityID nextVeId : shuffleVEs) {			
			PlacementElement nextPEL = targetPlacement.getVEPlacementElement(nextVeId);
			targetPeId = nextPEL.getPEID();
			PlacementElement currPEL = changePlacement.getVEPlacementElement(nextVeId);
			try {
				// A VE with no current element makes currPEL null, and this call throws. The catch
				// also covers selectOperation and switchPEL, so a NullPointerException from them
				// skips the VE too.
				currPeId = currPEL.getPEID();
			
				// A VE already on its target host produces no operation.
				if (!currPeId.equals(targetPeId)) {
					// Selecting before switchPEL means the operation reads the VE's current host,
					// not its target.
					Operation theOp = selectOperation(env, changePlacement, 
							targetPlacement, nextVeId, Operation.SequencingRationale.PREFIX_IMMEDIATE, getOpSel());
					switchPEL((SAPlacement)changePlacement, currPEL, nextPEL);
					allRelocations.add(theOp);
				}
			}
			catch (NullPointerException npe) {
				// VE has no current placement -- skip to next
			}
		}

		//all deltas in one ordered set
		relocSet.add(allRelocations);
		// All relocations form one unordered set. That set is appended even when it is empty.
		plan.appendToPrefix(relocSet);
		
		// An empty core set leaves nothing for deadlock breaking.
		plan.addCores(new HashSet<>());
		
		// This evacuation plan has no relocation targets, no protected VEs and no violations.
		PEEvacuationPlan evacPlan = new PEEvacuationPlan() {
			public PhysicalEntityID getRelocationTarget (VirtualEntityID veId) { return null; }
			public Set<VirtualEntityID> getProtectedVEs() { return new HashSet<VirtualEntityID>(); }
			public Set<AdviceElementSoftViolation> getAeViolationSet() { return new HashSet<AdviceElementSoftViolation>(); }
		};
		plan.setTargetEvacuationPlan(evacPlan);
		
		sLOGGER.info(METHOD + " exit. returned plan= " + plan);

		return plan;
	}
	
	/**
	 *  Manages ordering.
	 *  Unencapsulate operations are calculated and they are put on the prefix.
	 *  Unplace operations are appended to the prefix and place operations are
	 *  prepended to the suffix.
	 */
	protected ParallelPlanImpl preProcessPlan(Environment env,
			SAResilientPlacement changePlacement, ResilientPlacement targetPlacement,
			Set<VirtualEntityID> deltaVEIDSet, Set<VirtualEntityID> unencapsulateSet, 
			ParallelPlanImpl ppl, Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs,
			AdviceRepository ungroupedAr, boolean hardOnly) 
					throws PlannerException {
		String METHOD = "PP-> preProcessPlan";
		sLOGGER.info(METHOD + " entry deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet));
		
		// Preprocess unencapsulate sets
		if (unencapsulateSet != null && unencapsulateSet.size() > 0) {
			sLOGGER.info(METHOD + " unencapsulateSet=" + SetUtil.stringify(unencapsulateSet));
	
			// Calculates unencapsulate operations and puts them on the prefix
			Set<Operation> unOpSet = sequenceUnencapsulateOperations(env, 
					unencapsulateSet, changePlacement.getCachedEvacuationPlan());
			ppl.appendToPrefix(unOpSet);
			
		}
				
		// Preprocess unplace VEs sets
		if (unplaceVEs != null && unplaceVEs.size() > 0) {
			sLOGGER.info(METHOD + " unplaceVEs=" + SetUtil.stringify(unplaceVEs));

			// Calculates unplace operations and puts them on the prefix
			Set<Operation> unplaceOpSet = sequenceChangeOperations(env, 
					unplaceVEs, changePlacement, targetPlacement, Operation.SequencingRationale.PREFIX_IMMEDIATE);
			ppl.appendToPrefix(unplaceOpSet);
		}
		
		// Preprocess place VEs sets
		if (placeVEs != null && placeVEs.size() > 0) {
			sLOGGER.info(METHOD + " placeVEs=" + SetUtil.stringify(placeVEs));

			// Calculates change op and prepend to suffix
			Set<Operation> placeOpSet = sequenceChangeOperations(env, 
					placeVEs, changePlacement, targetPlacement, Operation.SequencingRationale.SUFFIX_SOURCE_ONLY);
			// Prepending puts place operations ahead of anything already in the suffix.
			ppl.prependToSuffix(placeOpSet);
		}
		
		sLOGGER.info(METHOD + " exit deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet) + " returned plan = " + ppl);

		return ppl;
	}

	/**
	 * Initializes a PEEvacuation plan
	 * 
	 * @param env
	 * @param ar
	 * @return Evacuation plan built from the environment's placement when it is
	 * 		resilient, otherwise a default PEEvacuationPlan instance.
	 * @throws InvalidEnsembleIdException
	 * @throws InvalidPlacementException
	 */
	protected PEEvacuationPlan initEvacPlan (Environment env,
			AdviceRepository ar) 
					throws InvalidEnsembleIdException, InvalidPlacementException {
		PEEvacuationPlan evacPlan;
		Placement pl = env.getPlacement();
		
		if (pl instanceof ResilientPlacement) {
			SAResilientPlacement saResilientPlacement = new SAResilientPlacement((ResilientPlacement)pl, env.getEnvironmentName());
			evacPlan = saResilientPlacement.buildEvacuationPlan(env.getEnvironmentName(), env.getPhysicalConfiguration(),
					env.getVirtualConfiguration(), ar);
		}
		else {
			// A placement that is not resilient gets a plan built from the environment name and a
			// null second argument.
			evacPlan = new SAPEEvacuationPlan(env.getEnvironmentName(), null);						
		}
		return evacPlan;
	}	
}

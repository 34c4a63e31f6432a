/*
 * Builds an ordered plan of operations that moves an environment from its current placement of
 * virtual entities (VEs) to a target placement. computePlan copies the current placement into a
 * working placement and sorts every changed VE into an unplace, place or shuffle set. doPlanning
 * then emits operations in a fixed order: unplacements, unencapsulations, shuffles, placements.
 * After each operation it applies the same move to the working placement, so every later operation
 * is selected against the state the earlier ones leave. Shuffles are ordered per target PE, with
 * advice and capacity checks, and a blocking VE is unplaced when no ordering makes progress. The
 * working placement must match the target at the end, or a PlannerException is thrown.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Operation.SequencingRationale;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.Planner;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationFactory;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationImplMap;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.GenericSetMap;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class SequentialPlanner implements Planner {
	/**
	 * Chooses the concrete operation for each VE transition; every operation except
	 * unencapsulation comes from here through selectOperation.
	 */
	private OperationSelector _opSel;
	/**
	 * Checks the working placement against advice elements in validPlacement.
	 */
	private ValidationEngine _ve;
	/**
	 * Used only to create unencapsulate operations, which need no placement change.
	 */
	private BasicOperationFactory _opFactory = new BasicOperationFactory(new BasicOperationImplMap());

	private Logger sLOGGER = Logger.getLogger("vsilogger");
	private static final String className = SequentialPlanner.class.getSimpleName();

	public SequentialPlanner(OperationSelector sel, ValidationEngine ve) {
		_opSel = sel;
		_ve = ve;
	}

	/**
	 * Wraps the given advice elements in a standalone repository and delegates to the
	 * repository-based overload.
	 */
	public Plan computePlan(Environment env, ResilientPlacement targetPlacement, Set<AdviceElement> aeSet, Set<VirtualEntityID> unencapsulateSet,
			Context planContext, boolean hardOnly) throws PlannerException {
		return computePlan(env, targetPlacement, new SAAdviceRepository(aeSet), unencapsulateSet, planContext, hardOnly);
	}

	@Override
	public Plan computePlan(Environment env, ResilientPlacement targetPlacement, AdviceRepository ar, Set<VirtualEntityID> unencapsulateSet, Context planContext, boolean hardOnly)
			throws PlannerException {

		sLOGGER.info("$$$$$$$$$$$$ Old placement: " + EnvUtil.placementToString(env));
		sLOGGER.info("$$$$$$$$$$$$ New placement: " + EnvUtil.placementToString(targetPlacement));

		final String METHOD = "computePlan";

		String ensembleId = env.getEnvironmentName();
		sLOGGER.entering(className, METHOD);
		// The plan is built over its own copy of the target placement.
		SequentialPlan sp = new ResilientSequentialPlan(new SAResilientPlacement(targetPlacement, ensembleId), env, planContext);

		// Mutable copy of the current placement that tracks the state after each emitted
		// operation; the cast requires the environment's placement to be resilient.
		SAResilientPlacement changePlacement = new SAResilientPlacement((ResilientPlacement) env.getPlacement(), ensembleId);

		// Build [i] unplace set, [ii] place set, and [iii] shuffle set
		Set<VirtualEntityID> unplaceVEs = new HashSet<VirtualEntityID>();
		Set<VirtualEntityID> placeVEs = new HashSet<VirtualEntityID>();
		Set<VirtualEntityID> shuffleVEs = new HashSet<VirtualEntityID>();
		// Fills the three sets, which are consumed and in part changed by doPlanning.
		findChangedVEs(env, changePlacement, targetPlacement, unplaceVEs, placeVEs, shuffleVEs);

		doPlanning(sp, env, changePlacement, targetPlacement, ar, unplaceVEs, placeVEs, shuffleVEs, unencapsulateSet);

		// Any VE that no phase moved to its target element leaves a difference here, and the plan
		// is rejected.
		if (!EnvUtil.placementEquals(changePlacement, targetPlacement)) {
			throw new PlannerException("Change placement differs from target placement at the end of the planning\n" + "Change Placement:\n"
					+ EnvUtil.placementToString(changePlacement) + "Target Placement:\n" + EnvUtil.placementToString(targetPlacement));
		}
		sLOGGER.exiting(className, METHOD);
		// Coverage is attached only after the full sequence and the final check.
		sp.setPlanCoverage(new SimpleResilientPlanCoverage(env, sp, targetPlacement));
		return sp;
	}

	/**
	 * Unplacing first releases PE resources before shuffles are validated. Placements run last
	 * because planByPruning may move blocked VEs into placeVEs, and those must still reach their
	 * targets.
	 */
	protected void doPlanning(SequentialPlan sp, Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, AdviceRepository ar,
			Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs, Set<VirtualEntityID> shuffleVEs, Set<VirtualEntityID> unencapsulateSet)
					throws PlannerException {
		// Sequence changes
		sequenceChangeOperations(env, unplaceVEs, changePlacement, targetPlacement, sp, SequencingRationale.PREFIX_IMMEDIATE);
		// Adds one operation per VE and does not change the working placement.
		sequenceUnencapsulatedOperations(env, unencapsulateSet, sp);
		planByPruning(env, changePlacement, targetPlacement, shuffleVEs, sp, placeVEs, ar);
		// Uses the same placeVEs set that planByPruning added to, so VEs unplaced to break a
		// deadlock are placed here.
		sequenceChangeOperations(env, placeVEs, changePlacement, targetPlacement, sp, SequencingRationale.SUFFIX_SOURCE_ONLY);
	}

	/**
	 * Only VEs in the environment's virtual configuration are looked at. Example: a VE on PE1 in
	 * both placements is skipped; one on PE1 and then PE2 is a shuffle; one with no target element
	 * is an unplacement.
	 */
	protected void findChangedVEs(Environment env, SAResilientPlacement changePlacement, Placement targetPlacement, Set<VirtualEntityID> unplaceVEs,
			Set<VirtualEntityID> placeVEs, Set<VirtualEntityID> shuffleVEs) {
		Set<VirtualEntityID> allVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		for (VirtualEntityID veID : allVEIDs) {
			PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
			PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID);
			// check if there is a difference
			if (!EnvUtil.placementElementEquals(currPEL, nextPEL)) {
				if (nextPEL == null) // unplace
					unplaceVEs.add(veID);
				else if (currPEL == null) // place
					placeVEs.add(veID);
				else // shuffle
					shuffleVEs.add(veID);
			}
		}
	}

	protected void sequenceChangeOperations(Environment env, Set<VirtualEntityID> changedVEs, SAResilientPlacement changePlacement, Placement targetPlacement,
			SequentialPlan sp, SequencingRationale rationale) throws PlannerException {
		// Each operation is selected while the working placement still holds the old element, and
		// only then is the move applied.
		for (VirtualEntityID veID : changedVEs) {
			PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
			PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID);
			sp.addOperation(selectOperation(env, changePlacement, targetPlacement, veID, sp, rationale));
			switchPEL(changePlacement, currPEL, nextPEL);
		}
	}

	protected void sequenceUnencapsulatedOperations(Environment env, Set<VirtualEntityID> unencapsulateSet, SequentialPlan sp) throws PlannerException {
		// A null set means there is nothing to unencapsulate.
		if (unencapsulateSet != null) {
			for (VirtualEntityID veID : unencapsulateSet) {
				sp.addOperation(_opFactory.createOperation(UnEncapsulateVEOperation.class, env, veID));
			}
		}
	}

	protected SetMap<VirtualEntityID, AdviceElement> computeVEAdvice(Set<VirtualEntityID> veIDSet, AdviceRepository ar) {
		SetMap<VirtualEntityID, AdviceElement> veaeMap = new GenericSetMap<VirtualEntityID, AdviceElement>();
		for (VirtualEntityID veID : veIDSet) {
			// Queries the repository with only the VE filter set to this single VE.
			veaeMap.put(veID, ar.getAdviceElements(null, SetUtil.setOf(VirtualEntityID.class, veID), null, null));
		}
		return veaeMap;
	}

	/**
	 * Groups the shuffle VEs by the PE they must end on; planByPruning removes VEs from it as they
	 * are placed.
	 */
	protected SetMap<PhysicalEntityID, VirtualEntityID> buildTargetMap(Placement targetPlacement, Set<VirtualEntityID> veIDSet) {
		SetMap<PhysicalEntityID, VirtualEntityID> peveMap = new GenericSetMap<PhysicalEntityID, VirtualEntityID>(false, true, false);
		for (VirtualEntityID veID : veIDSet) {
			peveMap.setAdd(targetPlacement.getVEPlacementElement(veID).getPEID(), veID);
		}
		return peveMap;
	}

	protected SetMap<PhysicalEntityID, AdviceElement> computePEAdvice(Set<PhysicalEntityID> peIDSet, AdviceRepository ar) {
		SetMap<PhysicalEntityID, AdviceElement> peaeMap = new GenericSetMap<PhysicalEntityID, AdviceElement>();
		for (PhysicalEntityID peID : peIDSet) {
			// Queries the repository with only the PE filter set to this single PE.
			peaeMap.put(peID, ar.getAdviceElements(null, null, SetUtil.setOf(PhysicalEntityID.class, peID), null));
		}
		return peaeMap;
	}

	/**
	 * Empties deltaVEIDSet (the shuffle set) in rounds. Each round visits only the PEs that might
	 * now accept a VE: at first, every target PE; after that, PEs a VE has just left, plus PEs
	 * freed by unplacing a blocking VE.
	 */
	private void planByPruning(Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, Set<VirtualEntityID> deltaVEIDSet,
			SequentialPlan sp, Set<VirtualEntityID> placeVEs, AdviceRepository ar) throws PlannerException {
		SetMap<VirtualEntityID, AdviceElement> veaeMap = computeVEAdvice(deltaVEIDSet, ar);
		SetMap<PhysicalEntityID, VirtualEntityID> peTargetMap = buildTargetMap(targetPlacement, deltaVEIDSet);
		SetMap<PhysicalEntityID, AdviceElement> peaeMap = computePEAdvice(peTargetMap.keySet(), ar);
		Set<PhysicalEntityID> deltaPEIDSet = new HashSet<PhysicalEntityID>(peTargetMap.keySet());
		while (deltaVEIDSet.size() > 0) {
			Set<PhysicalEntityID> nextDeltaPEIDSet = new HashSet<PhysicalEntityID>();
			for (PhysicalEntityID peID : deltaPEIDSet) {
				Set<VirtualEntityID> placedVEs = EnvUtil.placedVEsOf(changePlacement, peID);
				// These are pending VEs still on this PE that have yet to leave it.
				placedVEs.retainAll(deltaVEIDSet); // keep only the VEs that are still in the delta set
				// When no pending VE is still on the PE, moves onto it are accepted without advice
				// or capacity checks.
				boolean checkRequired = placedVEs.size() > 0;
				// Copied because peTargetMap is changed for this PE inside the loop.
				Set<VirtualEntityID> placingVEs = new HashSet<VirtualEntityID>(peTargetMap.get(peID));
				// Advice for the PE plus advice for the pending VEs still on it; it grows as each
				// VE is accepted, so later VEs are checked against earlier ones.
				Set<AdviceElement> baseAESet = computeBaseAESet(peID, placedVEs, peaeMap, veaeMap);
				for (VirtualEntityID veID : placingVEs) {
					PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
					PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID);
					Operation op = selectOperation(env, changePlacement, targetPlacement, veID, sp, SequencingRationale.HEURISTIC_CHOICE);
					// The move is made on a trial basis so that validation sees the resulting
					// placement; it is undone if rejected.
					switchPEL(changePlacement, currPEL, nextPEL);
					if ((!checkRequired) || validPlacement(env, changePlacement, peID, baseAESet, veaeMap.get(veID))) {
						sp.addOperation(op);
						peTargetMap.setRemove(peID, veID);
						deltaVEIDSet.remove(veID);
						baseAESet.addAll(veaeMap.get(veID));
						// The PE a VE has just left may now accept the VEs waiting for it, so it
						// is visited next round if any VE still targets it.
						if (currPEL != null) {
							PhysicalEntityID prevPEID = currPEL.getPEID();
							if (peTargetMap.containsKey(prevPEID))
								nextDeltaPEIDSet.add(prevPEID);
						}
					} else
						switchPEL(changePlacement, nextPEL, currPEL); // revert
				} // for veID : placingVEs
				// Another PE's loop in this round may have queued this PE, but nothing still
				// targets it.
				if (!peTargetMap.containsKey(peID))
					nextDeltaPEIDSet.remove(peID); // done with this peID
			} // for peIDSet
			// No PE was freed this round but VEs remain, so no ordering can make progress: a VE
			// blocking a PE that others target is unplaced, freeing that PE, and is placed again with
			// placeVEs at the end, not by this loop.
			if ((nextDeltaPEIDSet.size() == 0) && (deltaVEIDSet.size() > 0)) {
				// Example: A on PE1 targets PE2 and B on PE2 targets PE1, and both fail
				// validation; A is unplaced, PE1 is queued, and B can then move.
				VirtualEntityID abuseVEID = selectAbuseVEID(deltaVEIDSet, changePlacement, peTargetMap);
				PhysicalEntityID abusePEID = changePlacement.getVEPlacementElement(abuseVEID).getPEID();
				// The blocking VE is dropped from its target PE's waiting list; it will be placed
				// later, not shuffled.
				peTargetMap.setRemove(targetPlacement.getVEPlacementElement(abuseVEID).getPEID(), abuseVEID);
				abuseVE(abuseVEID, env, changePlacement, sp, deltaVEIDSet, placeVEs);
				// The PE the blocking VE just left is visited next round.
				nextDeltaPEIDSet.add(abusePEID);
			}
			deltaPEIDSet = nextDeltaPEIDSet;
		}
	}

	protected boolean validPlacement(Environment env, SAResilientPlacement changePlacement, PhysicalEntityID peID, Set<AdviceElement> baseAESet,
			Set<AdviceElement> veAESet) {
		try {
			// Validates the whole working placement against the combined advice of the PE and the
			// candidate VE; any InvalidPlacementException means rejection.
			_ve.validatePlacementByAdviceElements(changePlacement, env, SetUtil.setUnion(baseAESet, veAESet), false);
		} catch (InvalidPlacementException ipe) {
			return false;
		}
		// Capacity is checked only for the PE that received the VE.
		if (CapacityChecker.exceedsCapacity(peID, env.getPhysicalConfiguration().getPE(peID).getTotalCapacity(), changePlacement))
			return false;
		return true;
	}

	protected Set<AdviceElement> computeBaseAESet(PhysicalEntityID peID, Set<VirtualEntityID> placedVEs, SetMap<PhysicalEntityID, AdviceElement> peaeMap,
			SetMap<VirtualEntityID, AdviceElement> veaeMap) {
		// A fresh set, so later additions in planByPruning never change peaeMap.
		Set<AdviceElement> retSet = new HashSet<AdviceElement>(peaeMap.get(peID));
		for (VirtualEntityID placedVEID : placedVEs) {
			retSet.addAll(veaeMap.get(placedVEID));
		}
		return retSet;
	}

	protected void switchPEL(SAResilientPlacement sapl, PlacementElement currPEL, PlacementElement nextPEL) throws PlannerException {
		// Compares references, so two null elements also throw, while two distinct but equal
		// elements pass.
		if (currPEL == nextPEL) {
			throw new PlannerException("Trying to switch between identical PELs " + currPEL);
		}
		if (currPEL != null) // Remove current placement
			sapl.removePlacementElement(true, currPEL);
		if (nextPEL != null) // Add to next placement
			sapl.addPlacementElement(true, nextPEL);
	}

	/**
	 * Returns the first pending VE, in set iteration order, that sits on a PE some other VE still
	 * targets; if none exists the shuffle can't progress and planning fails.
	 */
	protected VirtualEntityID selectAbuseVEID(Set<VirtualEntityID> deltaVEIDSet, SAResilientPlacement changePlacement,
			SetMap<PhysicalEntityID, VirtualEntityID> peTargetMap) throws PlannerException {
		for (VirtualEntityID veID : deltaVEIDSet) {
			PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
			if ((currPEL != null) && peTargetMap.containsKey(currPEL.getPEID()))
				return veID;
		}
		throw new PlannerException("No blocking VEs?");
	}

	protected void abuseVE(VirtualEntityID abuseVEID, Environment env, SAResilientPlacement changePlacement, SequentialPlan sp, Set<VirtualEntityID> deltaVEIDSet,
			Set<VirtualEntityID> placeVEs) throws PlannerException {
		PlacementElement currPEL = changePlacement.getVEPlacementElement(abuseVEID);
		// A snapshot taken before the removal, so the selector sees the before and after
		// placements of the unplacement.
		SAResilientPlacement oldChangePlacement = new SAResilientPlacement(changePlacement, env.getEnvironmentName());
		changePlacement.removePlacementElement(true, currPEL);
		sp.addOperation(selectOperation(env, oldChangePlacement, changePlacement, abuseVEID, sp, SequencingRationale.PERFORM_ABUSE));
		// Moved from the shuffle set to placeVEs so that the final phase places it at its target.
		deltaVEIDSet.remove(abuseVEID);
		placeVEs.add(abuseVEID);
	}

	protected Operation selectOperation(Environment env, Placement oldPlacement, Placement newPlacement, VirtualEntityID affectedVEID, Plan thePlan,
			SequencingRationale rationale) throws PlannerException {
		// Any operation the selector can't provide ends planning with the placements and the plan
		// so far in the message.
		Operation op = _opSel.selectOperation(env, oldPlacement, newPlacement, affectedVEID, rationale);
		if (op == null) {
			throw new PlannerException("Null operation thrown for \n old Placement=" + EnvUtil.placementToString(oldPlacement) + "\n newPlacememt="
					+ EnvUtil.placementToString(newPlacement) + "\n affectedVEID=" + affectedVEID + "\n plan=" + PlanUtil.toString(thePlan) + "");
		}

		return op;
	}
}

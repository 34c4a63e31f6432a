package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vrps.placement.ha.exceptions.ExperimentalPlacementException;
import com.ibm.vrps.placement.ha.impl.ResilienceUtils;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Sequential planner that carries an evacuation plan through the sequence, so each operation is
 * recorded with the evacuation plan that holds once that operation has run.
 */
public class ResilientSequentialPlanner extends FilteringSequentialPlanner {
	private Logger sLOGGER = Logger.getLogger("vsilogger");

    /////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  static class variables

    private static final String className = ResilientSequentialPlanner.class.getSimpleName();

    /**
     * Construct a ResilientSequentialPlanner
     *
     * @param sel    A selector for operation choice.
     * @param ve     ValidationEngine
     */
    public ResilientSequentialPlanner(OperationSelector sel, ValidationEngine ve)
    {
        super(sel, ve);
    }


    /**
     * Sequences the operations that move the change placement towards the target
     * placement while keeping the evacuation plan resilient.
     *
     * @param env
     * @param changePlacement
     * @param targetPlacement
     * @param deltaVEIDSet
     * @param unencapsulateSet
     * @param thePlan
     * @param placeVEs
     * @param ar
     *
     * @throws PlannerException
     */
    @Override
    protected void planByPruning(Environment env,
                                 SAResilientPlacement changePlacement,
                                 ResilientPlacement targetPlacement,
                                 Set<VirtualEntityID> deltaVEIDSet,
                                 Set<VirtualEntityID> unencapsulateSet,
                                 Plan thePlan,
                                 Set<VirtualEntityID> placeVEs,
                                 AdviceRepository ar)
            throws PlannerException
    {

    	// thePlan must be a ResilientSequentialPlan or this cast throws ClassCastException.
    	ResilientSequentialPlan rsp = (ResilientSequentialPlan) thePlan;

		// --------------- Initialize the cached evacuation plan from the current environment

		PEEvacuationPlan startEvacPlan;
		// Both checked exceptions are wrapped so callers only deal with PlannerException.
		try {
			startEvacPlan = initEvacPlan(env, ar);
		} catch (InvalidEnsembleIdException e) {
			throw new PlannerException(e);
		} catch (InvalidPlacementException e) {
			throw new PlannerException(e);
		}

		sLOGGER.info(" initial latestEvacPlan value=" + startEvacPlan);
        // --------------- Sequence the unencapsulate operations with the evac plan

		sequenceUnencapsulatedOperations(env, unencapsulateSet, rsp, startEvacPlan);
		// The change placement caches the plan that holds so far; validateResiliency builds on it.
		changePlacement.setEvacuationPlan((SAPEEvacuationPlan) startEvacPlan);

		// --------------- Now place VMs into empty slots, and evacuate any placers as needed
		while (deltaVEIDSet.size() > 0) {
            // Gathered again on every pass from the repository, so advice uninstalled by softAbuse
            // in an earlier pass is reflected here.
            Set<VirtualEntityID> allResilientVes = gatherResilientVes(env, ar);
            Set<PhysicalEntityID> nextDeltaPEIDSet = new HashSet<PhysicalEntityID>();
            /*
             * Iterate through the source PEIDs and sink the VMs out of them.
             */
			for (PhysicalEntityID peID : deltaPEIDSet) {
				// Only VEs on this PE that are still waiting to be placed count toward the check
				// below.
				Set<VirtualEntityID> placedVEs = EnvUtil.placedVEsOf(
						changePlacement, peID);
				placedVEs.retainAll(deltaVEIDSet);
				/*
				 * Determine if there are resilient VE's that would have to
				 * relocate to this PE. The resiliency check is only needed
				 * if such VE's exist or VE's still to be placed are on the PE.
				 */
				Set<VirtualEntityID> affectedResilientSet = ResilienceUtils
						.relocatingTo(peID, changePlacement);
				// Decided once per PE before its VEs move and not recomputed inside the inner
				// loop.
				boolean checkRequired = placedVEs.size() + 
						affectedResilientSet.size() > 0;
				/*
				 * Make a copy of the list of VE's that are in the target map
				 * for the PE that we're visiting, since the target map is
				 * modified while iterating.
				 */
				Set<VirtualEntityID> placingVEs = new HashSet<VirtualEntityID>(
						peTargetMap.get(peID));

				// Computed once per PE from the VEs still pending there, and shared by every VE
				// placed onto this PE in this pass.
				Set<AdviceElement> baseAESet = computeBaseAESet(peID,
						placedVEs, peaeMap, veaeMap);
				/* For each of the VE's that would be placed on this PE */
				for (VirtualEntityID veID : placingVEs) {
					PlacementElement currPEL = changePlacement
							.getVEPlacementElement(veID);
					PlacementElement nextPEL = targetPlacement
							.getVEPlacementElement(veID);
					// Selected before switchPEL, so the operation is chosen against the placement
					// as it was before this move.
					Operation op = selectOperation(env, changePlacement,
							targetPlacement, veID,
							Operation.SequencingRationale.HEURISTIC_CHOICE,
							getOpSel());
					// The move is applied to changePlacement before validation so the checks see
					// the VE on its new PE; a rejected move is undone below.
					switchPEL(changePlacement, currPEL, nextPEL);
					// A fresh copy per VE, so adding veID does not carry over into the next VE's
					// check.
					Set<VirtualEntityID> currentAffectedResilientSet = new HashSet<VirtualEntityID>(
							affectedResilientSet);
					if (allResilientVes.contains(veID)) {
						currentAffectedResilientSet.add(veID);
					}
					// Without a check, the operation is recorded with the evacuation plan left
					// unchanged.
					if (checkRequired) {
						PEEvacuationPlan updatedEvacPlan = validResilientPlacement(
								env, changePlacement, (SAResilientPlacement)targetPlacement, peID, baseAESet,
								veaeMap.get(veID), allResilientVes,
								currentAffectedResilientSet, peaeMap, veaeMap,
								deltaVEIDSet);
						if (updatedEvacPlan != null) {
							sLOGGER.info(" latestEvacPlan updates to updatedEvaPlan=" + updatedEvacPlan);
							// From here on, later operations are recorded with the accepted plan.
							startEvacPlan = updatedEvacPlan;
							changePlacement.setEvacuationPlan((SAPEEvacuationPlan) startEvacPlan);
						} else {
							sLOGGER.info(" updatedEvaPlan is null we switch back PEL next=" + nextPEL + " current=" + currPEL);
							switchPEL(changePlacement, nextPEL, currPEL);
							// A rejected VE stays in deltaVEIDSet and peTargetMap, so it is
							// retried on a later pass or leads to advice relaxation.
							continue;
						}
					}
					rsp.addOperation(op, startEvacPlan);
					peTargetMap.setRemove(peID, veID);
					deltaVEIDSet.remove(veID);
					// A null current element means the VE was not yet placed, so no source PE is
					// freed. When a VE leaves a PE that other VEs still target, that PE is
					// revisited next pass.
					if (currPEL != null) {
						PhysicalEntityID prevPEID = currPEL.getPEID();
						if (peTargetMap.containsKey(prevPEID)) {
							nextDeltaPEIDSet.add(prevPEID);
						}
					}
				}
				/*
				 * If the source PE we're visiting is no longer in the map,
				 * remove it from the source PEIDs of the next pass.
				 */
				if (!peTargetMap.containsKey(peID)) {
					// A PE with no VEs left to receive is not revisited.
					nextDeltaPEIDSet.remove(peID);
				}
			}
			/*
			 * If there are no more source PEIDs to process in the next pass
			 * and there remain VEs to be placed, then relax the soft advice
			 * and rebuild the target map.
			 */
			if (nextDeltaPEIDSet.size() == 0 && deltaVEIDSet.size() > 0) {
				// Runs only when no VE was placed in this pass. ar must be an SAAdviceRepository.
				// All WANT advice is dropped at once and the target map is rebuilt for the VEs
				// still pending. A second stalled pass finds no WANT advice left and throws, so
				// the loop cannot spin forever.
				Set<AdviceElement> removedAEs = softAbuse((SAAdviceRepository) ar);
				if (removedAEs != null && removedAEs.size() > 0) {
					peTargetMap = buildTargetMap(targetPlacement, deltaVEIDSet);
					nextDeltaPEIDSet = new HashSet<PhysicalEntityID>(
							peTargetMap.keySet());
				} else {
					throw new PlannerException(
							"Planner encountered relocation cycles - "
									+ "remaining unplaced VE IDs = "
									+ SetUtil
											.stringify(deltaVEIDSet));
				}
			}
			// Each pass either places at least one VE (only placements add PEs to
			// nextDeltaPEIDSet), relaxes advice, or throws.
			deltaPEIDSet = nextDeltaPEIDSet;
		}
		// The final evacuation plan is the one cached in the target placement, not the one built
		// step by step.
		rsp.setTargetEvacPlan(targetPlacement.getCachedEvacuationPlan());
	}

    /**
     * Adds an unencapsulate operation for each VE of the given set to the plan.
	 */
	protected void sequenceUnencapsulatedOperations(Environment env,
			Set<VirtualEntityID> unencapsulateSet, ResilientSequentialPlan sp,
			PEEvacuationPlan latestEvacPlan) throws PlannerException {
		/* Iterate through the set of VEIDs that need to be unencapsulated. */
		if (unencapsulateSet != null) {
			// A null set adds no operations.
			for (VirtualEntityID veID : unencapsulateSet) {
				PhysicalEntityID unencapPEID = latestEvacPlan
						.getRelocationTarget(veID);
				// The relocation target is removed in place on latestEvacPlan, the same object
				// planByPruning goes on using. The plan must be an SAPEEvacuationPlan for the
				// cast.
				if (unencapPEID != null) {
					/*
					 * Remove the relocation target of this VE from the
					 * evacuation plan.
					 */
					((SAPEEvacuationPlan) latestEvacPlan).removeRelocationTarget(veID);
				}
				Operation op = getOpFactory().createOperation(
						UnEncapsulateVEOperation.class, env, veID);
				sp.addOperation(op, latestEvacPlan);
			}
		}
	}

    /**
     * Initialize the Evacuation Plan based upon the current environement.
     *
     * @param	env
     * @param	ar
     * @return The PEEvacuationPlan object corresponding to the environment
     * @throws InvalidEnsembleIdException
     * @throws InvalidPlacementException
     */
	protected PEEvacuationPlan initEvacPlan(Environment env, AdviceRepository ar)
		throws InvalidEnsembleIdException, InvalidPlacementException {
		Placement pl = env.getPlacement();
		PEEvacuationPlan evacPlan;

		// Only a resilient placement gives relocation targets to build from; otherwise the plan
		// gets only the environment name and null.
		if (pl instanceof ResilientPlacement) {
			SAResilientPlacement saResilientPlacement = new SAResilientPlacement((ResilientPlacement) pl, env.getEnvironmentName());
			evacPlan = saResilientPlacement.buildEvacuationPlan(
					env.getEnvironmentName(),
					env.getPhysicalConfiguration(),
					env.getVirtualConfiguration(), ar);
		} else {
			evacPlan = new SAPEEvacuationPlan(env.getEnvironmentName(), null);
		}
		return evacPlan;
	}

	/**
     * Extract any soft (WANT) advice from the repository and remove them
     *
     * @param ar Repository
     * @return The set of removed advice
     */
	protected Set<AdviceElement> softAbuse(SAAdviceRepository ar) {
		Set<AdviceElement> removedAEs = new HashSet<AdviceElement>();
		// The null arguments leave the other filters open; only rigor WANT selects.
		removedAEs =
			ar.getAdviceElements(null,
				null,
				null,
				null,
				SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.WANT));
		// Uninstalled from the repository for the rest of planning. The caller treats an empty
		// result as "nothing left to relax".
		ar.uninstallAll(removedAEs);
		return removedAEs;
	}

    /**
     * Get all of the VE IDs in an environment that have resiliency advice
     *
     * @param env Environment
     * @param ar Advice repository
     * @return Set of resilient VE's
     */
	protected Set<VirtualEntityID> gatherResilientVes(Environment env,
			AdviceRepository ar) {
		Set<VirtualEntityID> resVes = new HashSet<VirtualEntityID>();
		// Union of VE IDs over every RESILIENT_VE_AE advice element; a VE named by several
		// elements appears once.
		Set<AdviceElement> globalHASet = ar
				.getAdviceElements(SetUtil.setOf(AdviceElementType.class,
						AdviceElementType.RESILIENT_VE_AE),
						null, null, null);
		for (AdviceElement nextAe : globalHASet) {
			resVes.addAll(nextAe.getVirtualEntityIDs());
		}
		return resVes;
	}


    /**
     * Validates a placement step first with respect to resiliency and then with
     * respect to placement advice.
     *
     * @param env Environment
     * @param changePlacement Current placement
     * @param targetPlacement Specified target placement
     * @param targetPeId ID for the physical entity that was targeted
     * @param baseAESet Advice for co-location specifications
     * @param currentVeAESet Advice with co-location specifications that involve
     *		the target VM
     * @param allResilientVes List of all of the VE's with resiliency assertions
     * @param affectedResilientSet List of all of the VE's that will be
     *		relocated to the selected PE.
     *
     * @return the updated evacuation plan if the placement is valid,
     * 		 <code>null</code> otherwise.
     *
     * @throws PlannerException
     */
	protected PEEvacuationPlan validResilientPlacement(Environment env,
			SAResilientPlacement changePlacement,
			SAResilientPlacement targetPlacement,
			PhysicalEntityID targetPeId,
			Set<AdviceElement> baseAESet,
			Set<AdviceElement> currentVeAESet,
			Set<VirtualEntityID> allResilientVes,
			Set<VirtualEntityID> affectedResilientSet,
			SetMap<PhysicalEntityID, AdviceElement> peaeMap,
			SetMap<VirtualEntityID, AdviceElement> veaeMap,
			Set<VirtualEntityID> deltaVEIDSet)
			throws PlannerException {

		// FIRST: validate the resiliency dimension.
		PEEvacuationPlan updatedEvacPlan = validateResiliency(env, changePlacement, targetPlacement,
                targetPeId, allResilientVes, affectedResilientSet, peaeMap, veaeMap, deltaVEIDSet);
		// Placement advice is not checked when resiliency already fails.
		if (updatedEvacPlan == null) {
			return null;
		}

		// SECOND: validate the placement dimension.
		boolean valid = validPlacement(env, changePlacement, targetPeId,
				baseAESet, currentVeAESet);
		if (valid) {
			return updatedEvacPlan;
		} else {
			return null;
		}
	}

    /**
     * Validate the resiliency of the specified placement. Only the PEs hosting
     * the affected resilient VEs are considered. For each such PE, resiliency is
     * examined with respect to the following hosting heuristics, in the order
     * listed below:
     *
     * <ol>
     *     <li>Relocate the host resilient set using the change placement's cached targets.</li>
     *     <li>Relocate the host resilient set using the target placement's cached targets.</li>
     * </ol>
     *
     * @param env - The environment
     * @param changePlacement - The current placement
     * @return the updated evacuation plan, or <code>null</code> if any affected PE is not resilient
     * @throws PlannerException - Encountered an unexpected exception. 
     */
	private PEEvacuationPlan validateResiliency(Environment env,
			SAResilientPlacement changePlacement,
			SAResilientPlacement targetPlacement,
			PhysicalEntityID targetPeId,
			Set<VirtualEntityID> allResilientVes,
			Set<VirtualEntityID> affectedResilientSet,
			SetMap<PhysicalEntityID, AdviceElement> peaeMap,
			SetMap<VirtualEntityID, AdviceElement> veaeMap,
			Set<VirtualEntityID> deltaVEIDSet)
			throws PlannerException {
		// No resilient VE moves toward the target PE, so the cached plan is returned as is.
		if (affectedResilientSet.size() == 0) {
			// We didn't affect the resiliency of any other PE
			return changePlacement.getCachedEvacuationPlan();
		}

		Set<PhysicalEntityID> affectedPeIds = new HashSet<PhysicalEntityID>();

		PEEvacuationPlan oldPlan = changePlacement.getCachedEvacuationPlan();
		// Targets are written into a new plan built from the old one, not into the change
		// placement's cached plan.
		SAPEEvacuationPlan updatedEvacuationPlan = new SAPEEvacuationPlan(
				(SAPEEvacuationPlan) oldPlan);
		
		for (VirtualEntityID nextVeId : affectedResilientSet) {
			// Each affected VE must have a placement element. Several VEs on one PE lead to a
			// single check of that PE.
			affectedPeIds.add(changePlacement.getVEPlacementElement(nextVeId)
					.getPEID());
		}

		for (PhysicalEntityID nextPeId : affectedPeIds) {
			Set<VirtualEntityID> nextResilientSet = EnvUtil.placedVEsOf(
					changePlacement, nextPeId);
			// Remove all the non-resiliency advice participants.
			nextResilientSet.retainAll(allResilientVes);
			boolean resThisHost = checkHostResilientSet(env, changePlacement,
					targetPlacement, nextPeId, targetPeId,
					peaeMap, veaeMap, deltaVEIDSet, allResilientVes,
					updatedEvacuationPlan);
			// Stops at the first PE that cannot be evacuated.
			if (!resThisHost) {
				return null;
			}
		}
		return updatedEvacuationPlan;
	}

	/**
	 * Tries the change placement's cached targets first, then the target placement's. Either
	 * attempt succeeds when the experimental placement equals the target or validates. The two
	 * validation sets are cleared between attempts, so the second attempt validates only its own.
	 * Targets from the second attempt overwrite those in evacPlanToUpdate.
	 */
	private boolean checkHostResilientSet(Environment env,
			SAResilientPlacement changePlacement,
			SAResilientPlacement targetPlacement,
			PhysicalEntityID examinedPeId,
			PhysicalEntityID stepTargetPeId,
			SetMap<PhysicalEntityID, AdviceElement> peaeMap,
			SetMap<VirtualEntityID, AdviceElement> veaeMap,
			Set<VirtualEntityID> deltaVEIDSet,
			Set<VirtualEntityID> allResilientVes,
			SAPEEvacuationPlan evacPlanToUpdate)
			throws PlannerException {
		// 1 - evaluate the relocation targets cached in the change placement
		// 2 - evaluate the relocation targets cached in the target placement
		SAResilientPlacement experimentalPlacement;
		Set<AdviceElement> toBeValidatedAESet = new HashSet<AdviceElement>();
		Set<PhysicalEntityID> toBeValidatedPESet = new HashSet<PhysicalEntityID>();

		// A missing cached target here only falls through to the second attempt.
		try {
			experimentalPlacement = computeExperimentalPlacement(
					changePlacement,
					changePlacement,
					examinedPeId,
					peaeMap,
					veaeMap,
					toBeValidatedAESet,
					toBeValidatedPESet,
					deltaVEIDSet,
					allResilientVes,
					evacPlanToUpdate,
					env.getEnvironmentName());
			// Matching the target placement is accepted without validation.
			if (targetPlacement.equals(experimentalPlacement) ||
					validPlacement(env, experimentalPlacement, toBeValidatedPESet, toBeValidatedAESet, null)) {
				return true;
			}

		} catch (ExperimentalPlacementException epe) {
		}

		/*
		 * Fall back to the relocation targets cached in the target placement
		 * and validate the resulting experimental placement.
		 */
		toBeValidatedAESet.clear();
		toBeValidatedPESet.clear();
		try {
			experimentalPlacement = computeExperimentalPlacement(
					changePlacement,
					targetPlacement,
					examinedPeId,
					peaeMap,
					veaeMap,
					toBeValidatedAESet,
					toBeValidatedPESet,
					deltaVEIDSet,
					allResilientVes,
					evacPlanToUpdate,
					env.getEnvironmentName());
			if (targetPlacement.equals(experimentalPlacement)) {
				return true;
			}
			boolean valid = validPlacement(env, experimentalPlacement,
					toBeValidatedPESet, toBeValidatedAESet, null);
			if (valid) {
				return true;
			}
		} catch (ExperimentalPlacementException epe) {
			// No cached target in the target placement either, so this PE cannot be evacuated.
			return false;
		}
		return false;
	}

	
    /**
     * Builds a copy of the change placement in which the resilient VEs of the
     * examined PE are relocated to the targets cached in the suggested placement,
     * recording those targets in the evacuation plan and collecting the PEs and
     * advice that have to be validated.
     *
     * @param changePlacement
     * @param suggestedPlacement
     * @param examinedPeId
     * @param peaeMap
     * @param veaeMap
     * @param toBeValidatedSet
     * @param toBeValidatedPESet
     * @param deltaVEIDSet
     * @param allResilientVes
     * @param evacPlanToUpdate
     * @param ensembleId
     *
     * @return The computed experimental placement
     * 
     * @throws PlannerException
     * @throws ExperimentalPlacementException if a VE has no cached relocation target
     */
	private SAResilientPlacement computeExperimentalPlacement(
			SAResilientPlacement changePlacement,
			SAResilientPlacement suggestedPlacement,
			PhysicalEntityID examinedPeId,
			SetMap<PhysicalEntityID, AdviceElement> peaeMap,
			SetMap<VirtualEntityID, AdviceElement> veaeMap,
			Set<AdviceElement> toBeValidatedSet,
			Set<PhysicalEntityID> toBeValidatedPESet,
			Set<VirtualEntityID> deltaVEIDSet,
			Set<VirtualEntityID> allResilientVes,
			SAPEEvacuationPlan evacPlanToUpdate,
			String ensembleId)
			throws PlannerException, ExperimentalPlacementException {
		// Make a copy of the change placement.
		SAResilientPlacement expPlacement = new SAResilientPlacement(
				changePlacement, ensembleId);
		// Determine the VEs that will have to be evacuated off the of
		// the PE being examined
		Set<VirtualEntityID> evacuationSet = EnvUtil.placedVEsOf(
				changePlacement, examinedPeId);
		// Only resilient VEs leave the examined PE; the others stay in the experimental placement.
		evacuationSet.retainAll(allResilientVes);

		// Iterate through the VEs to be evacuated and relocate each
		// to its cached relocation target
		for (VirtualEntityID nextVeId : evacuationSet) {
			PlacementElement currPEL = changePlacement
					.getVEPlacementElement(nextVeId);
			// Attempt to find a cached evacuation relocation target in
			// the ResilientPlacement.
			PhysicalEntityID targetPeID = suggestedPlacement
					.getCachedRelocationTarget(nextVeId);
			// Targets already recorded for earlier VEs stay in evacPlanToUpdate when this throws.
			if (targetPeID == null) {
				throw new ExperimentalPlacementException(
						"No evacuation target for " + nextVeId);
			}
			evacPlanToUpdate
					.setRelocationTarget(nextVeId, targetPeID);
			// The VE keeps its allocation; only the PE changes.
			PlacementElement nextPEL = new SAPlacementElement(
					nextVeId, targetPeID, currPEL.getAllocation());
			// A relocation target was found, so act on the
			// relocation
			switchPEL(expPlacement, currPEL, nextPEL);
			toBeValidatedPESet.add(targetPeID);
		}

		// Calculate the full set of AEs associated with the
		// destination PEs in the experimental placement
		for (PhysicalEntityID nextPeId : toBeValidatedPESet) {
			Set<VirtualEntityID> placedVEs = EnvUtil.placedVEsOf(
					expPlacement, nextPeId);
			// Advice is gathered only for VEs still pending on each destination PE.
			placedVEs.retainAll(deltaVEIDSet);
			toBeValidatedSet.addAll(computeBaseAESet(nextPeId,
					placedVEs, peaeMap, veaeMap));
		}
		return expPlacement;
	}

	/**
     * Select a blocking VE to remove from the placement.
     *
     * @param changePlacement
     * @param deltaVEIDSet
     * @param peTargetMap
     *
     * @return the first VE whose current PE is still in the target map
     * @throws PlannerException if there is no such VE
     */
	@Override
	protected VirtualEntityID selectAbuseVEID(Set<VirtualEntityID> deltaVEIDSet,
			SAResilientPlacement changePlacement,
			SetMap<PhysicalEntityID, VirtualEntityID> peTargetMap)
			throws PlannerException {
		// Which VE is chosen depends on the iteration order of deltaVEIDSet. Unplaced VEs (null
		// element) are never chosen; a VE is chosen only if it sits on a PE that other VEs target.
		for (VirtualEntityID veID : deltaVEIDSet) {
			PlacementElement currPEL = changePlacement
					.getVEPlacementElement(veID);
			if (currPEL != null
					&& peTargetMap.containsKey(currPEL
							.getPEID())) {
				return veID;
			}
		}
		throw new PlannerException("No blocking VEs?");
	}


    /**
     * Abuses the specified VE using the superclass implementation.
     *
     * @param abuseVEID         The VE id to be abused
     * @param env               Environment
     * @param changePlacement   The placement that started the step
     * @param sp                The SequentialPlan for pass-thru
     * @param deltaVEIDSet      The set algo is working on, basis for restart
     * @param placeVEs          The running list of deployed VE's
     */
    @Override
    protected void abuseVE(VirtualEntityID abuseVEID,
                           Environment env,
                           SAResilientPlacement changePlacement,
                           SequentialPlan sp, Set<VirtualEntityID> deltaVEIDSet,
                           Set<VirtualEntityID> placeVEs)
            throws PlannerException {
        super.abuseVE(abuseVEID, env, changePlacement, sp, deltaVEIDSet, placeVEs);
    }
}

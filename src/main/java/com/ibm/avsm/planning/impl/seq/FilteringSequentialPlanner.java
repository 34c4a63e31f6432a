/*
 * Builds a sequential plan that moves virtual entities (VEs) from a current placement to a target
 * placement on physical entities (PEs). doPlanning emits removals first, then the shuffle moves
 * from planByPruning, then the placements. planByPruning works in rounds over a working set of
 * PEs, driven by the shared per-PE state peTargetMap, peaeMap, veaeMap and deltaPEIDSet. Each move
 * is first applied to the working placement and then kept or rolled back, depending on the
 * advice-element check. When no PE can make progress, one blocking VE is removed by abuseVE and
 * deferred to the final placement step.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.Planner;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;

public class FilteringSequentialPlanner extends AbstractPlanner implements Planner {
    static {
        CLASSNAME = FilteringSequentialPlanner.class.getSimpleName();
    }

    public FilteringSequentialPlanner(OperationSelector sel, ValidationEngine ve) {
        super(sel, ve);
    }

    @Override
    protected Plan doPlanning(Environment env, ResilientPlacement cPlacement, ResilientPlacement targetPlacement, AdviceRepository ar,
            Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs, Set<VirtualEntityID> shuffleVEs,
            Set<VirtualEntityID> unencapsulateSet, Context planContext, int recursiveLevel, boolean hardOnly) throws PlannerException {
        // The working placement is mutated by every later step, so each step sees the moves made
        // before it.
        SAResilientPlacement changePlacement = (SAResilientPlacement) cPlacement;
        // The plan holds its own copy of the target placement, named after the environment.
        ResilientSequentialPlan sp = new ResilientSequentialPlan(new SAResilientPlacement(targetPlacement, env
                .getEnvironmentName()), env, planContext);
        
        // Unplace VEs as the prefix of the target plan
        Set<Operation> unplaceOps = sequenceChangeOperations(env, unplaceVEs, changePlacement, targetPlacement,
                Operation.SequencingRationale.PREFIX_IMMEDIATE);
        // Unplace operations are added first so the capacity they free is available to the shuffle
        // rounds.
        for (Operation nextOp : unplaceOps) {
            sp.addOperation(nextOp);
        }

        // Runs after the unplace operations are sequenced and before any shuffle move is
        // validated.
        filterOutViolatedAdviceElements(env, changePlacement, targetPlacement, ar);

        // shuffleVEs is passed as the set of pending moves and is emptied in place; blocking VEs
        // are moved from it into placeVEs, which the suffix step below then reads.
        planByPruning(env, changePlacement, targetPlacement, shuffleVEs, unencapsulateSet, sp, placeVEs, ar);

        // Place VEs as the suffix of the target plan
        Set<Operation> placeOps = sequenceChangeOperations(env, placeVEs, changePlacement, targetPlacement,
                Operation.SequencingRationale.SUFFIX_SOURCE_ONLY);
        // placeVEs now also holds any VEs removed as blocking, so they are placed again here.
        for (Operation nextOp : placeOps) {
            sp.addOperation(nextOp);
        }
        return sp;
    }

    /**
     * Adds one unencapsulate operation per VE, in the set's iteration order; a null set adds
     * nothing.
     */
    protected void sequenceUnencapsulatedOperations(Environment env, Set<VirtualEntityID> unencapsulateSet, Plan thePlan)
            throws PlannerException {
        if (unencapsulateSet != null) {
            for (VirtualEntityID veID : unencapsulateSet) {
                ((SequentialPlan) thePlan)
                        .addOperation(getOpFactory().createOperation(UnEncapsulateVEOperation.class, env, veID));
            }
        }
    }

    /**
     * Repeats rounds until every pending VE has either been moved or been removed as a blocker.
     */
    protected void planByPruning(Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement,
            Set<VirtualEntityID> deltaVEIDSet, Set<VirtualEntityID> unencapsulateSet, Plan thePlan,
            Set<VirtualEntityID> placeVEs, AdviceRepository ar) throws PlannerException {

        SequentialPlan sp = (SequentialPlan) thePlan;

        // sequence unencapsulated operations
        sequenceUnencapsulatedOperations(env, unencapsulateSet, sp);
        
        /*
         * TODO: this has to be replaced: TODO: BaseAESet has to be computed for any VE in a delta hosting PE set, based on VE to AE
         * map. TODO: Every VEAESet must be present after the movement in that PE!
         */
        while (deltaVEIDSet.size() > 0) {

            // Collects the PEs that are worth revisiting next round because a VE has just left
            // them.
            Set<PhysicalEntityID> nextDeltaPEIDSet = new HashSet<PhysicalEntityID>();
            for (PhysicalEntityID peID : deltaPEIDSet) {

                // checkRequired is true only if this PE still hosts VEs that are waiting to move
                // away; if it hosts none, moves onto it are added without validation.
                Set<VirtualEntityID> placedVEs = EnvUtil.placedVEsOf(changePlacement, peID);
                placedVEs.retainAll(deltaVEIDSet);
                boolean checkRequired = placedVEs.size() > 0;

                // Iterates over a copy because peTargetMap entries are removed inside the loop.
                Set<VirtualEntityID> placingVEs = new HashSet<VirtualEntityID>(peTargetMap.get(peID));
                Set<AdviceElement> baseAESet = computeBaseAESet(peID, placedVEs, peaeMap, veaeMap);

                /*
                 * TODO: VE ordering could be decided here based on PE capacity and appropriate heuristics like "less shuffle first" etc.
                 */
                for (VirtualEntityID veID : placingVEs) {

                    PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
                    PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID);
                    // The operation is chosen before the switch, so it is computed from the
                    // pre-move placement.
                    Operation op = selectOperation(env, changePlacement, targetPlacement, veID,
                            Operation.SequencingRationale.HEURISTIC_CHOICE, getOpSel());
                    switchPEL(changePlacement, currPEL, nextPEL);
                    if (checkRequired && !validPlacement(env, changePlacement, peID, baseAESet, veaeMap.get(veID))) {
                        switchPEL(changePlacement, nextPEL, currPEL);
                    } else {
                        sp.addOperation(op);

                        peTargetMap.setRemove(peID, veID);
                        deltaVEIDSet.remove(veID);
                        // Later VEs moved onto the same PE are checked against this VE's advice
                        // elements too.
                        baseAESet.addAll(veaeMap.get(veID));

                        // Example: VE v moves from PE B to PE A; if B still awaits incoming VEs, B
                        // is revisited next round, since v vacated room there.
                        if (currPEL != null) {
                            PhysicalEntityID prevPEID = currPEL.getPEID();
                            if (peTargetMap.containsKey(prevPEID)) {
                                nextDeltaPEIDSet.add(prevPEID);
                            }
                        }
                    }
                }
                // Drops a PE that has no VEs left to receive, so it is not processed again.
                if (!peTargetMap.containsKey(peID)) {
                    // TODO: surplus PEs: they might cause an addition of their own PEID to nextDeltaPEIDSet.
                    nextDeltaPEIDSet.remove(peID);
                }
            }

            // Prune abuse & release to last plan
            if (nextDeltaPEIDSet.size() == 0 && deltaVEIDSet.size() > 0) {
                // Reached when a round freed no PE yet moves remain, so no further progress is
                // possible without breaking the deadlock.
                VirtualEntityID abuseVEID = selectAbuseVEID(deltaVEIDSet, changePlacement, peTargetMap);
                PlacementElement abusePEL = changePlacement.getVEPlacementElement(abuseVEID);
                if (abusePEL == null) {
                    throw new PlannerException("Abuse VE not placed. VE ID: " + abuseVEID.toString());
                }

                // Removing the VE from its target's pending set keeps later rounds from trying to
                // move it there.
                PhysicalEntityID abusePEID = abusePEL.getPEID();
                // Placed again with placeVEs at the end, not by this loop.
                peTargetMap.setRemove(targetPlacement.getVEPlacementElement(abuseVEID).getPEID(), abuseVEID);
                abuseVE(abuseVEID, env, changePlacement, sp, deltaVEIDSet, placeVEs);
                // selectAbuseVEID picked a VE whose current PE had pending moves; if the removal
                // above cleared that entry, planning stops with an error.
                if (!peTargetMap.containsKey(abusePEID)) {
                    throw new PlannerException("Abuse VE placed on non-target PE. VE ID: " + abuseVEID.toString() + " PE ID: "
                            + abusePEID.toString());
                }
                // The freed PE is retried next round.
                nextDeltaPEIDSet.add(abusePEID);
            }

            deltaPEIDSet = nextDeltaPEIDSet;
        }
    }

    protected boolean validPlacement(Environment env, SAResilientPlacement changePlacement, PhysicalEntityID peID,
            Set<AdviceElement> baseAESet, Set<AdviceElement> veAESet) {
        // Wraps the single PE in a one-element set and delegates to the set-based overload.
        return validPlacement(env, changePlacement, SetUtil.setOf(PhysicalEntityID.class, peID), baseAESet, veAESet);
    }

    /**
     * Returns the first pending VE, in set iteration order, that is currently placed on a PE still
     * awaiting incoming VEs; if none exists, it throws.
     */
    protected VirtualEntityID selectAbuseVEID(Set<VirtualEntityID> deltaVEIDSet, SAResilientPlacement changePlacement,
            SetMap<PhysicalEntityID, VirtualEntityID> peTargetMap) throws PlannerException {
        for (VirtualEntityID veID : deltaVEIDSet) {
            PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
            // TODO: also maybe are there degenerate cases here too, for example a VE is superfluous and should be deleted?
            if (currPEL != null && peTargetMap.containsKey(currPEL.getPEID())) {
                return veID;
            }
        }
        throw new PlannerException("No blocking VEs?");
    }

    /**
     * The placement is copied before removal so the operation can be selected from the before and
     * after states.
     */
    protected void abuseVE(VirtualEntityID abuseVEID, Environment env, SAResilientPlacement changePlacement, SequentialPlan sp,
            Set<VirtualEntityID> deltaVEIDSet, Set<VirtualEntityID> placeVEs) throws PlannerException {
        PlacementElement currPEL = changePlacement.getVEPlacementElement(abuseVEID);
        SAResilientPlacement oldChangePlacement = new SAResilientPlacement(changePlacement, env.getEnvironmentName());
        changePlacement.removePlacementElement(true, currPEL);
        sp.addOperation(selectOperation(env, oldChangePlacement, changePlacement, abuseVEID,
                Operation.SequencingRationale.PERFORM_ABUSE, getOpSel()));
        deltaVEIDSet.remove(abuseVEID);
        // Moving the VE from the pending set into placeVEs ends its shuffle and schedules it for
        // the suffix placement.
        placeVEs.add(abuseVEID);
    }
}

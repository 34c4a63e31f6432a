package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Builds a ParallelPlanImpl from a prefix, core sub-plans solved recursively, and a suffix.
 */
public class ParallelPlanner extends AbstractPlanner {
  private Logger sLOGGER = Logger.getLogger("vsilogger");
  private static final String className = ParallelPlanner.class.getSimpleName();

  // ************************************************************************
  // first public constructor
  // ************************************************************************
  public ParallelPlanner(OperationSelector sel, ValidationEngine ve) {
    super(sel, ve);
  }


  /**
   * Order matters. Preprocessing fills the prefix and suffix and moves ready VEs in
   * changePlacement. Cores are then extracted from what remains, and the suffix moves are finally
   * applied to the placement.
   */
  @Override
  protected Plan doPlanning(Environment env, ResilientPlacement changePlacement, ResilientPlacement targetPlacement, AdviceRepository ungroupedAr, Set<VirtualEntityID> unplaceVEs,
      Set<VirtualEntityID> placeVEs, Set<VirtualEntityID> shuffleVEs, Set<VirtualEntityID> unencapsulateSet, Context planContext, int recursiveLevel, boolean hardOnly)
      throws PlannerException {

    final String METHOD = className + ".doPlanning " + recursiveLevel;
    try {
      Set<ParallelPlan> corePlans = new HashSet<ParallelPlan>();
      ParallelPlanImpl plan = new ParallelPlanImpl(targetPlacement, env, planContext, recursiveLevel);

      sLOGGER.info(METHOD + " entry" + "\n" + "changePlacement=" + changePlacement.toString() + "\n" + "targetPlacement=" + targetPlacement.toString() + "\n" + "shuffleVEs = "
          + SetUtil.stringify(shuffleVEs) + "\n" + "physical config=" + SetUtil.stringify(env.getPhysicalConfiguration().getAllPEs()));

      // The casts require SAResilientPlacement placements. hardOnly is always passed as true here,
      // whatever doPlanning itself received.
      plan = preProcessPlan(env, (SAResilientPlacement) changePlacement, (SAResilientPlacement) targetPlacement, shuffleVEs, unencapsulateSet, plan, unplaceVEs, placeVEs, ungroupedAr, true);

      sLOGGER.info(METHOD + " about to extract Cores");
      Set<CoreProblem> theCores = CoreProblem.extractCores(env, (SAResilientPlacement) changePlacement, (SAResilientPlacement) targetPlacement, shuffleVEs, ungroupedAr, getOpSel(),
          getValidationEngine(), planContext);

      // With no cores, an empty set is still handed to addCores.
      if (theCores != null && theCores.size() > 0) {
        int coreCounter = 0;
        sLOGGER.info(METHOD + " about to handle " + theCores.size() + " cores");
        for (CoreProblem nextCore : theCores) {
          sLOGGER.info(METHOD + " about to handle core #" + ++coreCounter + " " + nextCore);
          corePlans.add((ParallelPlan) corePlanning(nextCore, recursiveLevel + 1, hardOnly));
          // Read after corePlanning, so it includes the operations that call applied to the core.
          // After the loop, the suffix below is applied to the last core's change placement, not
          // to the one passed in.
          changePlacement = nextCore.getChangePlacement();
        }
      }
      // Core plans take this plan's ancestor.
      for (ParallelPlan nextCorePlan : corePlans) {
        ((ParallelPlanImpl) nextCorePlan).setAncestor(plan.getAncestor());
      }
      plan.addCores(corePlans);

      List<Set<Operation>> planSuffix = plan.getSuffix();

      if (planSuffix != null) {
        sLOGGER.info(METHOD + " about to modify changePlacement to take into account the Operations put in suffix = " + ParallelPlanImpl.printListOfSet(planSuffix, "\n"));
      }
      for (Set<Operation> nextSuffixSet : planSuffix) {
        if (nextSuffixSet != null) {
          for (Operation nextOp : nextSuffixSet) {
            PhysicalEntityID sourcePeId = nextOp.getCurrentHost();
            // The current and target elements share the op's allocations; only the host differs.
            PhysicalEntityID targetPeId = (PhysicalEntityID) (nextOp.getParam(ParamNames.TRG_PE_PARAM).getValue());
            VirtualEntityID veId = (VirtualEntityID) nextOp.getParam(ParamNames.VEID_PARAM).getValue();
            ResourceValues allocations = (ResourceValues) (nextOp.getParam(ParamNames.ALLOC_PARAM).getValue());
            PlacementElement currPel = new SAPlacementElement(veId, sourcePeId, allocations);
            PlacementElement targetPel = new SAPlacementElement(veId, targetPeId, allocations);

            // Brings changePlacement to the state left by the suffix moves.
            switchPEL((SAResilientPlacement) changePlacement, currPel, targetPel);
          }
        }
      }
      sLOGGER.info(METHOD + " exit. returned plan= " + plan);
      return plan;
    } catch (PlannerException pe) {
      sLOGGER.severe(METHOD + " caught a PlannerException: " + pe);
      throw pe;
    }
  }


  /**
   * If some VE can relocate at once, applies that single move to the core, plans the rest
   * recursively and puts the move first in the prefix. Otherwise it breaks the deadlock:
   * pre-resolution ops go first in the prefix, and post-deadlock ops go to the end of the suffix
   * and are applied to the core only after the recursive planning.
   */
  private Plan corePlanning(CoreProblem coreProblem, int recursiveLevel, boolean hardOnly) throws PlannerException {
    final String METHOD = " corePlanning PP->";
    sLOGGER.info(METHOD + " entry");
    try {
      Set<VirtualEntityID> possibleVEs = coreProblem.getImmediateRelocations(hardOnly);
      Plan corePlan;
      if (possibleVEs.size() > 0) {
        // The set's iteration order decides which VE opens the core; no ranking is applied.
        VirtualEntityID veID = possibleVEs.iterator().next();
        Operation firstOp = coreProblem.applyNextOperation(veID);
        sLOGGER.info(METHOD + " firstOp=" + firstOp);
        // The recursion carries only the core's shuffle set. The unplace, place and unencapsulate
        // sets are empty at this depth.
        corePlan = doPlanning(coreProblem.getEnvironment(), coreProblem.getChangePlacement(), coreProblem.getTargetPlacement(),
            coreProblem.getRepository(), new HashSet<VirtualEntityID>(), new HashSet<VirtualEntityID>(), coreProblem.getShuffleSet(), new HashSet<VirtualEntityID>(),
            coreProblem.getPlanContext(), recursiveLevel, hardOnly);
        ((ParallelPlanImpl) corePlan).prependToPrefix(firstOp);
      } else {
        sLOGGER.info(METHOD + " No possible operation for core " + this + " we try to break the core...");
        CycleResolution resolution = coreProblem.breakDeadlock();
        Set<Operation> firstOpsSet = coreProblem.applyPreDeadlockResolution(resolution);
        sLOGGER.info(METHOD + " firstOpsSet=" + SetUtil.stringify(firstOpsSet, " : "));
        corePlan = doPlanning(coreProblem.getEnvironment(), coreProblem.getChangePlacement(), coreProblem.getTargetPlacement(),
            coreProblem.getRepository(), new HashSet<VirtualEntityID>(), new HashSet<VirtualEntityID>(), coreProblem.getShuffleSet(), new HashSet<VirtualEntityID>(),
            coreProblem.getPlanContext(), recursiveLevel, hardOnly);
        ((ParallelPlanImpl) corePlan).prependToPrefix(firstOpsSet);

        Set<Operation> postDeadlockSet = coreProblem.getPostDeadlockOperations();
        ((ParallelPlanImpl) corePlan).appendToSuffix(postDeadlockSet);
        // Applied after the recursive planning, so doPlanning reads them from the core's change
        // placement.
        coreProblem.applyOperations(postDeadlockSet);
      }
      sLOGGER.info(METHOD + " exit");
      return corePlan;
    } catch (PlannerException pe) {
      sLOGGER.severe(METHOD + " caught a PlannerException: " + pe);
      throw pe;
    }
  }


  protected ParallelPlanImpl preProcessPlan(Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, Set<VirtualEntityID> deltaVEIDSet,
      Set<VirtualEntityID> unencapsulateSet, ParallelPlanImpl ppl, Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs, AdviceRepository ungroupedAr, boolean hardOnly)
      throws PlannerException {

    final String METHOD = "PP-> preProcessPlan";

    sLOGGER.info(METHOD + " entry deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet));

    if (unencapsulateSet != null && unencapsulateSet.size() > 0) {
      sLOGGER.info(METHOD + " unencapsulateSet=" + SetUtil.stringify(unencapsulateSet));
      // AEs are not checked for unencapsulation operations
      Set<Operation> unOpSet = sequenceUnencapsulateOperations(env, unencapsulateSet, changePlacement.getCachedEvacuationPlan());
      // Prefix order is unencapsulation first, then unplacing, then the relocations found ready in
      // the loop below.
      ppl.appendToPrefix(unOpSet);
    }

    if (unplaceVEs != null && unplaceVEs.size() > 0) {
      sLOGGER.info(METHOD + " unplaceVEs=" + SetUtil.stringify(unplaceVEs));
      // TODO : Double check : we suppose here that there is no need to check AE in the case of
      // unplacing
      Set<Operation> unplaceOpSet = sequenceChangeOperations(env, unplaceVEs, changePlacement, targetPlacement, Operation.SequencingRationale.PREFIX_IMMEDIATE);
      ppl.appendToPrefix(unplaceOpSet);
    }

    if (placeVEs != null && placeVEs.size() > 0) {
      sLOGGER.info(METHOD + " placeVEs=" + SetUtil.stringify(placeVEs));
      // TODO : Double check : we suppose here that there is no need to check AE in the case of
      // placing
      Set<Operation> placeOpSet = sequenceChangeOperations(env, placeVEs, changePlacement, targetPlacement, Operation.SequencingRationale.SUFFIX_SOURCE_ONLY);
      // Placing operations start the suffix. Relocations postponed in the loop below are later put
      // in front of them.
      ppl.prependToSuffix(placeOpSet);
    }

    boolean checkAgain = true;
    // Repeats until a round neither readies nor postpones anything. Every productive round removes
    // at least one VE from deltaVEIDSet, so the loop ends once no progress is made.
    while (checkAgain) {
      checkAgain = false;
      sLOGGER.info(METHOD + " while loop round deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet));
      // 1. Check what is ready now
      Set<Operation> readyOpsSet = applyToReadyHostsRelocations(env, ungroupedAr, changePlacement, targetPlacement, deltaVEIDSet, hardOnly, ppl.getContext());
      if (readyOpsSet.size() > 0) {
        sLOGGER.info(METHOD + " while toReadyHostsRelocSet=" + SetUtil.stringify(readyOpsSet, "\n"));
        checkAgain = true;
        ppl.appendToPrefix(readyOpsSet);
        // Applied before postponeFromSourceRelocations and the next round, so both see these VEs
        // at their new hosts.
        applyPrefixOperationsToPlacement(changePlacement, targetPlacement, readyOpsSet);
      }

      // 2. Then postpone relocations from source-only hosts
      Set<Operation> fromSourceRelocSet = postponeFromSourceRelocations(env, changePlacement, targetPlacement, deltaVEIDSet);
      if (fromSourceRelocSet.size() > 0) {
        sLOGGER.info(METHOD + " while fromSourceRelocSet=" + SetUtil.stringify(fromSourceRelocSet, "\n"));
        checkAgain = true;
        // Each round's postponed set goes in front of what the suffix already holds, including the
        // placing operations added above.
        ppl.prependToSuffix(fromSourceRelocSet);
      }
    }

    sLOGGER.info(METHOD + " exit deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet) + " returned plan = " + ppl);

    return ppl;
  }

  private void applyPrefixOperationsToPlacement(SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, Set<Operation> readyOpsSet) {
    for (Operation nextOp : readyOpsSet) {
      VirtualEntityID nextVEId = (VirtualEntityID) nextOp.getParam(ParamNames.VEID_PARAM).getValue();
      PlacementElement currPEL = changePlacement.getVEPlacementElement(nextVEId);
      PlacementElement nextPEL = targetPlacement.getVEPlacementElement(nextVEId);
      switchPEL(changePlacement, currPEL, nextPEL);
    }
  }

  /**
   * Groups the delta VEs by target host and tests each group once. All groups are tested against
   * the placement as it stood at the start of this round; accepted ops reach changePlacement only
   * afterwards, through applyPrefixOperationsToPlacement.
   */
  private Set<Operation> applyToReadyHostsRelocations(Environment env, AdviceRepository ungroupedAr, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement,
      Set<VirtualEntityID> deltaVEIDSet, boolean hardOnly, Context planContext) throws PlannerException {

    final String METHOD = "PP-> applyToReadyHostsRelocations";

    Set<Operation> readyOpsSet = new HashSet<Operation>();

    HashSet<VirtualEntityID> stillToCheckedDeltaSet = new HashSet<VirtualEntityID>(deltaVEIDSet);
    // This copy is iterated because testHostReadiness removes accepted VEs from deltaVEIDSet
    // during the loop. Iterating the live set would throw ConcurrentModificationException.
    HashSet<VirtualEntityID> copyDeltaVEIDSet = new HashSet<VirtualEntityID>(deltaVEIDSet);

    // Copy, so testing never changes the caller's changePlacement. It is not updated within the
    // round.
    SAResilientPlacement changePlacementAfterLatestPrefix = new SAResilientPlacement(changePlacement, env.getEnvironmentName());
    sLOGGER.info(METHOD + " deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet, " ,"));

    for (VirtualEntityID examinedVE : copyDeltaVEIDSet) {

      // Is this to relocate VE still valid, that is, has it not been included in testing with a
      // different previous one?
      if (!stillToCheckedDeltaSet.contains(examinedVE)) {
        continue;
      }

      // Every delta VE must have an element in targetPlacement.
      PhysicalEntityID examinedTargetHost = targetPlacement.getVEPlacementElement(examinedVE).getPEID();
      // Build the complete VES set that needs to be relocated. It is relevant only for those with
      // target host = the examined one.
      Set<VirtualEntityID> relocatingCandidatesVeIdSet = getRelocatingVeIdSet(stillToCheckedDeltaSet, targetPlacement, examinedTargetHost);

      /*
       * Examine whether all VEs with target = $host can be applied.
       */
      // Remove newly tested set from the still to check delta set, whatever the outcome of the
      // test, so that it is not tested again.
      stillToCheckedDeltaSet.removeAll(relocatingCandidatesVeIdSet);
      try {
        Set<Operation> additionalConcurrentOps = testHostReadiness(planContext, changePlacementAfterLatestPrefix, env, ungroupedAr, targetPlacement, examinedTargetHost,
            relocatingCandidatesVeIdSet, hardOnly, deltaVEIDSet);
        readyOpsSet.addAll(additionalConcurrentOps);
      } catch (PlannerTestException e) {
        sLOGGER.info(METHOD + " skipping over " + SetUtil.stringify(relocatingCandidatesVeIdSet, " ,"));
      }

    }
    sLOGGER.info(METHOD + " exit readyOpsSet=" + SetUtil.stringify(readyOpsSet, "\n"));
    return readyOpsSet;
  }

  /**
   * Specific revised capacity checking for Parallel Planning.
   *
   * @param planContext
   * @param changePlacementAfterLatestPrefix
   * @param env
   * @param ungroupedAr
   * @param targetPlacement
   * @param examinedTargetHost
   * @param relocatingCandidatesVeIdSet
   * @param hardOnly
   * @param deltaVEIDSet
   * @return the operations that can be applied immediately to the examined target host
   * @throws PlannerException
   * @throws PlannerTestException
   */
  private Set<Operation> testHostReadiness(Context planContext, SAResilientPlacement changePlacementAfterLatestPrefix, Environment env, AdviceRepository ungroupedAr,
      ResilientPlacement targetPlacement, PhysicalEntityID examinedTargetHost, Set<VirtualEntityID> relocatingCandidatesVeIdSet, boolean hardOnly, Set<VirtualEntityID> deltaVEIDSet)
      throws PlannerTestException, PlannerException {

    final String METHOD = "PP-> testApplyingAllRelocatingSet";

    sLOGGER.info(METHOD + " relocatingCandidatesVeIdSet=" + SetUtil.stringify(relocatingCandidatesVeIdSet, " ,"));

    // All candidates move together in this copy, so capacity is judged for the whole group landing
    // on the host at once. A capacity failure rejects the whole group.
    SAResilientPlacement tmpChangePlacement = new SAResilientPlacement(changePlacementAfterLatestPrefix, env.getEnvironmentName());
    for (VirtualEntityID nextVEId : relocatingCandidatesVeIdSet) {
      PlacementElement currPEL = changePlacementAfterLatestPrefix.getVEPlacementElement(nextVEId);
      PlacementElement nextPEL = targetPlacement.getVEPlacementElement(nextVEId);
      switchPEL(tmpChangePlacement, currPEL, nextPEL);
    }

    // Environment carrying the hypothetical placement, so capacity is checked as if the group had
    // already moved.
    Environment altEnv = new SAEnvironment(env.getEnvironmentName(), env.getVirtualConfiguration(), env.getPhysicalConfiguration(), tmpChangePlacement);
    try {
      // The residual capacity set by the AEs for this host is passed to the capacity check.
      ResourceValues residuals = computeResiduals(examinedTargetHost, ungroupedAr);

      // Check capacity
      CapacityChecker.validateSingleHostCapacity(examinedTargetHost, altEnv, residuals);
    } catch (InvalidPlacementException ipe) {
      sLOGGER.info(METHOD + " capacity exceeded for PE=" + examinedTargetHost);
      throw new PlannerTestException(examinedTargetHost, PlannerTestException.FailureReason.CAPACITY_FAILURE, relocatingCandidatesVeIdSet);
    }

    /*
     * Capacity is ok for this set. We need to check antiCollocation AE for each
     * relocatingCandidate VES. No problem should be either due to the newly added VE or to other
     * VES that also relocate. We cannot do global anti-collocation checking since it would imply
     * simultaneous relocation of all VEs with anti-collocation AE. Regarding casting an exception
     * if any problem occurs, we propose not to do it but simply to check whether this new VE could
     * be accepted into target host. This accepting VE is attracted by a target host that is ready
     * immediately.
     * 
     * <br/> Hence, we now examine whether OK for anti-collocation, if a problem does arise, it is
     * not related to not yet relocated VEs but really due to new relocating VEs. Moreover, we nee
     * to know which is the newly relocated VE that triggers the problem.
     */
    /**
     * Represents the set of newly relocating VEs that are independently AE compatible with the
     * target host. The basis for producing one op directly.
     */
    HashSet<Operation> validatedAdditionalOpSet = new HashSet<Operation>();

    sLOGGER.info(METHOD + " capacity OK for PE=" + examinedTargetHost + " relocatingCandidatesVeIdSet=" + SetUtil.stringify(relocatingCandidatesVeIdSet));

    for (VirtualEntityID nextVEId : relocatingCandidatesVeIdSet) {

      PlacementElement currPEL = changePlacementAfterLatestPrefix.getVEPlacementElement(nextVEId);
      PlacementElement nextPEL = targetPlacement.getVEPlacementElement(nextVEId);
      // A fresh copy for each VE, so each VE is checked for anti-collocation with only its own
      // move applied, not the whole group's.
      SAResilientPlacement tmpP = new SAResilientPlacement(changePlacementAfterLatestPrefix, env.getEnvironmentName());
      switchPEL(tmpP, currPEL, nextPEL);

      try {
        // First check whether there are anti collocation AE
        // TODO : start by getting the relevant AE set to check whether one is relevant to that VE
        // Use a performance-friendly method to check whether there is an existing anticollocation
        // AE or not (0-n).
        Set<AdviceElement> tmpAESet = ungroupedAr.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAY_NOT_COLLOCATE_AE),
            SetUtil.setOf(VirtualEntityID.class, nextVEId), null, null);
        if (tmpAESet != null && tmpAESet.size() > 0) {
          // Then use a method to verify that the provided AE set is OK for a new placement, which
          // means :
          // 1. All compatible VES present in tmpP (including whatever is already on target)
          // 2. An incompatible VE which is not to relocate (not in tmpP placed set) : this
          // incompatible VE will be found for both anticollocation AE
          // 3. An incompatible VE which is to relocate : as there exists a VE independent target,
          // arbitrarily chosen, that is compatible with this new VE, it does not matter here
          // Anyway we a priori don't need here the target placement for that VE.
          // 4. All PELs are to host
          try {
            getValidationEngine().validatePlacement(planContext, tmpP, env, new SAAdviceRepository(tmpAESet), hardOnly, true);
            sLOGGER.info(METHOD + " nextVEId " + nextVEId + " : no anti-collocation hinders immediate relocation");
          } catch (InvalidPlacementException e) {
            Set<AdviceElementViolation> aeViolations = e.getAEViolations();
            PhysicalEntityID targetHost = nextPEL.getPEID();
            Set<VirtualEntityID> targetHostVes = EnvUtil.placedVEsOf(tmpP.getPlacementElementsByPE(targetHost));
            // In this case, for each AE, look for each violation whether nextVEId and the target VE
            // to relocate are parts of.
            for (AdviceElementViolation nextViolation : aeViolations) {
              // A violation counts against nextVEId only if, once nextVEId itself is dropped, some
              // other violating VE sits on the target host after the move. Example: an AE forbids
              // V1 with V2; V1 moves to H where V2 already is, so V1 is rejected. Violations among
              // VEs on other hosts are left for their own checks.
              Set<VirtualEntityID> violatingVEs = nextViolation.getVirtualEntityIDs();
              /* First remove next relevant VE */
              violatingVEs.remove(nextVEId);
              /*
               * Then try to remove the VEs that stand in the target host after relocating nextVEId
               */
              if (violatingVEs.removeAll(targetHostVes)) {
                // The violation involves a VE standing on the target host
                throw e;
              }
            }
            sLOGGER.info(METHOD + " nextVEId " + nextVEId + " all anti-collocation problems are not related to the relocation!");
          }
        } else {
          sLOGGER.info(METHOD + " nextVEId " + nextVEId + " : no existing anti-collocation AE!");
        }

        // If there is no anticollocation problem, this VE directly relocates and can be added in
        // the op set that
        // serves as a result of this preprocessing. This OP's current host and target are here
        // directly what we index currently
        Operation theOp;
        try {
          // Selected against the start-of-round placement. The VE leaves deltaVEIDSet only once
          // its op exists. A PlannerException here is no PlannerTestException, so it escapes the
          // skip handling in applyToReadyHostsRelocations and ends planning.
          theOp = selectOperation(env, changePlacementAfterLatestPrefix, targetPlacement, nextVEId, Operation.SequencingRationale.PREFIX_IMMEDIATE, getOpSel());
          deltaVEIDSet.remove(nextVEId);
        } catch (PlannerException e) {
          throw e;
        }

        validatedAdditionalOpSet.add(theOp);
      } catch (InvalidPlacementException e) {
        // Reached when a violation is rethrown above. Only this VE is dropped; the rest of the
        // group is still tried.
        sLOGGER.info(METHOD + " capacity OK for PE=" + examinedTargetHost + " but nextVEId=" + nextVEId + " was rejected because of anticollocation!");
        // Nothing special to do: continue with the next new relocation to check for anticollocation
      }
    }

    sLOGGER.info(METHOD + " completing OK validatedAdditionalOpSet = " + SetUtil.stringify(validatedAdditionalOpSet, "**"));
    // Capacity passed but every VE failed anti-collocation. Reporting this as a failed test makes
    // the caller skip the group, whose VEs stay in the delta set for later rounds.
    if (validatedAdditionalOpSet.size() == 0) {
      throw new PlannerTestException(examinedTargetHost, PlannerTestException.FailureReason.ANTI_COLLOCATION_FAILURE, relocatingCandidatesVeIdSet);
    }
    return validatedAdditionalOpSet;
  }

  /**
   * Extracts from the global delta set the subset of VEs that are to relocate to a given host.
   * 
   * @param stillToCheckedDeltaSet
   * @param targetPlacement
   * @param targetHost
   * @return the VEs of the delta set placed on the target host in the target placement
   */
  private Set<VirtualEntityID> getRelocatingVeIdSet(Set<VirtualEntityID> stillToCheckedDeltaSet, ResilientPlacement targetPlacement, PhysicalEntityID targetHost) {
    Set<VirtualEntityID> relocatingVeIdSet = new HashSet<VirtualEntityID>();
    for (PlacementElement nextPlacementElem : targetPlacement.getPlacementElementsByPE(targetHost)) {
      VirtualEntityID nextVEId = nextPlacementElem.getVEID();
      if (stillToCheckedDeltaSet.contains(nextVEId)) {
        relocatingVeIdSet.add(nextVEId);
      }
    }
    return relocatingVeIdSet;
  }

  /**
   * Finds the residuals for a given target host from the outset advice repository.
   * 
   * @param examinedTargetHost
   * @param allAes
   * @return the summed residual capacity for the host
   */
  private ResourceValues computeResiduals(PhysicalEntityID examinedTargetHost, AdviceRepository allAes) throws PlannerException {
    ResourceValues residuals = new ResourceValues();
    Set<AdviceElement> tmpSet = allAes.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESIDUAL_CAPACITY_AE), null,
        SetUtil.setOf(PhysicalEntityID.class, examinedTargetHost), null);
    for (AdviceElement nextResidualAE : tmpSet) {
      ResidualCapacityAdviceElement nextAe = null;
      try {
        nextAe = (ResidualCapacityAdviceElement) nextResidualAE;
        residuals = residuals.addResource(nextAe.getResidualCapacity());
      } catch (Exception e) {
        sLOGGER.severe(" Exception " + e + " thrown while trying to extract the residual capacity for " + nextAe);
        throw new PlannerException(new PivotSoftwareErrorException(e));
      }
    }
    return residuals;
  }

  /**
   * A source-only host is the current host of some delta VE, while no delta VE targets it. Moving
   * VEs off it frees room that no delta VE is waiting for, so those moves go to the suffix and
   * leave the delta set. Example: V1 moves H1→H2 and V2 moves H2→H3. H1 is source-only, so V1 is
   * postponed. V1 targets H2, so V2 stays in the delta set.
   */
  private Set<Operation> postponeFromSourceRelocations(Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, Set<VirtualEntityID> deltaVEIDSet)
      throws PlannerException {

    final String METHOD = "PP-> postponeFromSourceRelocations";
    Set<Operation> postponedOpsSet = new HashSet<Operation>();

    sLOGGER.info(METHOD + " deltaVEIDSet=" + SetUtil.stringify(deltaVEIDSet, " ,"));

    // 1. isolate all VES that are sources only hosts,i.e., that do not re-host VEs at the same time
    Set<PhysicalEntityID> sourceHosts = new HashSet<PhysicalEntityID>();
    Set<PhysicalEntityID> nonSourceHosts = new HashSet<PhysicalEntityID>();
    // For all VES that are to relocate, check whether their source host is a source-only host
    veLoop: for (VirtualEntityID examinedVE : deltaVEIDSet) {
      PhysicalEntityID examinedSourceHost = changePlacement.getVEPlacementElement(examinedVE).getPEID();
      // Each source host is classified once; later VEs on the same host reuse the result.
      if (sourceHosts.contains(examinedSourceHost) || nonSourceHosts.contains(examinedSourceHost)) {
        continue;
      }
      // State unknown. We need to check target placement for this host until we find a new VE to
      // host here or end up
      // from the set
      for (PlacementElement nextPlacementElem : targetPlacement.getPlacementElementsByPE(examinedSourceHost)) {
        if (deltaVEIDSet.contains(nextPlacementElem.getVEID())) {
          // Is removed from potential sources
          sLOGGER.info(" VE: " + examinedVE + " pertains to a host which is not source only since VE " + nextPlacementElem.getVEID() + " is to relocate to this host!");
          nonSourceHosts.add(examinedSourceHost);

          // One delta VE targeting this host is enough to make it a non-source host.
          continue veLoop;
        }
      }
      sourceHosts.add(examinedSourceHost);
    }

    // Loop done. If there are source only hosts, collect relocation into postPoned set
    if (sourceHosts.size() > 0) {
      // Loop to find operations that concern source-only VES
      Set<VirtualEntityID> removeSet = new HashSet<VirtualEntityID>();
      for (VirtualEntityID examinedVE : deltaVEIDSet) {

        PhysicalEntityID examinedSourceHost = changePlacement.getVEPlacementElement(examinedVE).getPEID();
        if (sourceHosts.contains(examinedSourceHost)) {
          // Select operation
          Operation theOp = selectOperation(env, changePlacement, targetPlacement, examinedVE, Operation.SequencingRationale.SUFFIX_SOURCE_ONLY, getOpSel());
          postponedOpsSet.add(theOp);
          // Postponed VEs are removed from the delta set after the loop
          removeSet.add(examinedVE);
        }
      }
      // Removed after the loop, since removing while iterating deltaVEIDSet would fail.
      deltaVEIDSet.removeAll(removeSet);
    }
    sLOGGER.info(METHOD + " exit postponedOpsSet=" + SetUtil.stringify(postponedOpsSet, "\n"));
    return postponedOpsSet;
  }



  /**
   * The choice from global evac plan or just the hosting capability. Validation will anyway take
   * into account an empty plan for non-scale plan.
   * 
   * @param env
   * @param ar
   * @return the evacuation plan
   */
  protected PEEvacuationPlan initEvacPlan(Environment env, AdviceRepository ar) throws InvalidEnsembleIdException, InvalidPlacementException {
    PEEvacuationPlan evacPlan;
    Placement pl = env.getPlacement();
    if (pl instanceof ResilientPlacement) {
      SAResilientPlacement saResilientPlacement = new SAResilientPlacement((ResilientPlacement) pl, env.getEnvironmentName());
      evacPlan = saResilientPlacement.buildEvacuationPlan(env.getEnvironmentName(), env.getPhysicalConfiguration(), env.getVirtualConfiguration(), ar);
    } else {
      evacPlan = new SAPEEvacuationPlan(env.getEnvironmentName(), null);
    }
    return evacPlan;
  }

  /**
   * Removes the want AEs from the outset advice repository (the copy we work on). If several loops,
   * it will do nothing at 2d round.
   * 
   * @param ar
   * @return the set of removed AEs, so that they can be reset
   */
  protected Set<AdviceElement> softAbuse(SAAdviceRepository ar) {
    // Find want AEs

    Set<AdviceElement> removedAEs = new HashSet<AdviceElement>();
    // The same set that is uninstalled is returned, so the caller gets exactly what was removed.
    removedAEs = ar.getAdviceElements(null, null, null, null, SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.WANT));

    // Remove them from the repository
    ar.uninstallAll(removedAEs);

    return removedAEs;
  }

  /**
   * Gathers the VEs referenced by the resilient VE advice elements.
   * 
   * @param env
   * @param ar
   * @return the resilient VEs
   */
  protected Set<VirtualEntityID> gatherResilientVes(Environment env, AdviceRepository ar) {
    Set<VirtualEntityID> resVes = new HashSet<VirtualEntityID>();
    // A VE named by several resilient AEs appears once in the result.
    Set<AdviceElement> globalHASet = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESILIENT_VE_AE), null, null, null);
    for (AdviceElement nextAe : globalHASet) {
      resVes.addAll(nextAe.getVirtualEntityIDs());
    }
    return resVes;
  }

}

package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.CycleResolutionElement;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.RelocationCycle;
import com.ibm.avsm.planning.iface.UnbreakableCycleException;
import com.ibm.avsm.planning.impl.SACycleProblem;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.ensemble.common.populationadvisor.pubint.IPopulationAdvisorService;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A core is a closed group of hosts and the delta VEs that move among them. extractCores passes
 * the same change placement to every core, so all cores update one shared placement.
 */
public class CoreProblem {
	
	private static Logger sLOGGER = Logger.getLogger("vsilogger");
	private static final String CLASSNAME = CoreProblem.class.getSimpleName(); 
	
	private Environment coreEnv;
	private SAResilientPlacement coreChangePlacement;
	private SAResilientPlacement coreTargetPlacement;
	private Set<VirtualEntityID> coreVeMembers;
	private Set<PhysicalEntityID> corePeMembers;
	private AdviceRepository coreAR;
	private Context coreContext;
	private OperationSelector opSelector;
	private ValidationEngine validationEngine; 
	private Set<Operation> postBreakOperationSet;
		
	/**
	 * Creates a core based on a seed. Starting with the seed's current and
	 * target hosts, the core grows to include every host that a potential
	 * virtual entity moves to or from a member host. All potential virtual
	 * entities placed on those hosts are then included in the core.  
	 *  
	 * @param coreEnv             The problem env with change and target placement
	 * @param coreChangePlacement The initial placement, will be updated by planner
	 * @param coreTargetPlacement The target placement
	 * @param seedVeId            Value that seeds the core
	 * @param poVeIds             Set of potential entities that may be in the core
	 * @param coreAR              Advice repository
	 * @param selector            Operation selector
	 * @param ve                  Validation engine
	 * @param planContext         Planning context
	 */
	public CoreProblem(Environment coreEnv, SAResilientPlacement coreChangePlacement,
					   SAResilientPlacement coreTargetPlacement, VirtualEntityID seedVeId, 
					   Set<VirtualEntityID> poVeIds, AdviceRepository coreAR,
					   OperationSelector selector, ValidationEngine ve, 
					   Context planContext) {

		this.coreEnv = coreEnv;
		this.coreChangePlacement = coreChangePlacement;
		this.coreTargetPlacement = coreTargetPlacement;
		this.coreAR = coreAR;
		this.opSelector = selector;
		this.validationEngine = ve;
		this.coreContext = planContext;
		this.coreVeMembers = new HashSet<VirtualEntityID>();
		this.corePeMembers = new HashSet<PhysicalEntityID>();
		
		HashSet<PhysicalEntityID> hostsToExamine = new HashSet<PhysicalEntityID>();
		Set<PhysicalEntityID> relatedPePs;

		// Both ends of the seed's move start the search. A seed that does not move adds one host
		// here, because the set drops the duplicate.
		hostsToExamine.add(coreChangePlacement.getVEPlacementElement(seedVeId).getPEID());
		hostsToExamine.add(coreTargetPlacement.getVEPlacementElement(seedVeId).getPEID());

		// Generate the set of PEs that comprise this core
		while (!hostsToExamine.isEmpty()){ 
			// The hosts are taken in no set order. The final set of core hosts is the same
			// whatever the order, because the search only stops once no new host is reachable.
			PhysicalEntityID nextPeId = hostsToExamine.iterator().next();
			hostsToExamine.remove(nextPeId);
			
			// A host can be queued a second time before it is expanded, because related hosts are
			// filtered only against hosts already expanded. This skip expands each host once.
			if (this.corePeMembers.contains(nextPeId)) {
				// Host already included in the core, nothing new to compute
				continue;
			}							
			
			this.corePeMembers.add(nextPeId);
			
			// Compute the PEs related to this PE through the VEs in poVeIds
			relatedPePs = computeRelatedSet(nextPeId, poVeIds, coreChangePlacement, coreTargetPlacement);
			// Dropping hosts that were already expanded means the loop ends. Each pass adds one
			// host to corePeMembers, and the number of hosts is finite.
			relatedPePs.removeAll(this.corePeMembers);
			hostsToExamine.addAll(relatedPePs);
		}
		
		// Compute the set of VEs that are on any of the PEs in the core 
		HashSet<PlacementElement> allPels = new HashSet<PlacementElement>();
		// VEs are gathered from every core host in both placements, not only the VEs that linked
		// the hosts together.
		for (PhysicalEntityID peID : this.corePeMembers) {
			allPels.addAll(coreChangePlacement.getPlacementElementsByPE(peID));
			allPels.addAll(coreTargetPlacement.getPlacementElementsByPE(peID));
		}
		
		// Compute the set of potential VEs already included in this Core
		for (PlacementElement nextPel : allPels) {
			VirtualEntityID nextVeId = nextPel.getVEID();
			// Only candidates from poVeIds become members. Other VEs on core hosts are not added.
			if (poVeIds.contains(nextVeId))
				this.coreVeMembers.add(nextVeId);
		}		
	}
	
	/** 
	 * Compute the set of related PEs for the examined PE. Initialize the result
	 * with the examined PE to avoid further searches. Iterates through the 
	 * given VEs; when a VE's current host is the examined PE its target host is
	 * added, otherwise when its target host is the examined PE its current host
	 * is added.
	 * 
	 * @param examinedPeId     The initial PE 
	 * @param potentialVeMembers          Set of virtual entities
	 * @param currentPlacement Current Placement
	 * @param targetPlacement  Target Placement
	 * @return Updated Set of related PEs
	 */
	private Set<PhysicalEntityID> computeRelatedSet(PhysicalEntityID examinedPeId, 
			Set<VirtualEntityID> potentialVeMembers, SAResilientPlacement currentPlacement, 
			SAResilientPlacement targetPlacement) {
		// Seeding the result with the examined host means it is never empty. The caller removes
		// that host again with removeAll.
		Set<PhysicalEntityID> resultSet = new HashSet<PhysicalEntityID>();
		resultSet.add(examinedPeId);
		for (VirtualEntityID nextVeId : potentialVeMembers) {
			// getPEID is called on both lookups without a null check, so every VE passed in needs
			// an element in both placements.
			PhysicalEntityID sourceHost = currentPlacement.getVEPlacementElement(nextVeId).getPEID();
			PhysicalEntityID targetHost = targetPlacement.getVEPlacementElement(nextVeId).getPEID();
			if (sourceHost.equals(examinedPeId)) {
				resultSet.add(targetHost);
			}
			else if (targetHost.equals(examinedPeId)) {
				resultSet.add(sourceHost);
			}
		}
		
		return resultSet;
	}
	
		
	/**
	 * Calculates the set of related cores based on the specified VEs. 
	 * 
	 * Each VE in the delta VE Id set is a 'seed' for a core. The VEs current and
	 * target PEs are used to determine the members of the core. After each core 
	 * is calculated, the VE Ids in that core are removed from the delta VE Id set.
	 * 
	 * @param env         Planning environment
	 * @param changePlacement    Current placement
	 * @param targetPlacement Target placement
	 * @param deltaVEIds  Set of delta VE Ids
	 * @param ungroupedAr Advice repository
	 * @param operationSelector  Operation selector
	 * @param validationEngine   Validation engine
	 * @param planContext Planning context
	 *
	 * @return The list of extracted cores
	 */
	public static Set<CoreProblem> extractCores(Environment env, 
			 SAResilientPlacement changePlacement,
			 SAResilientPlacement targetPlacement, Set<VirtualEntityID> deltaVEIds, 
			 AdviceRepository ungroupedAr, OperationSelector operationSelector,
			 ValidationEngine validationEngine, Context planContext) { 
		String METHOD = "extractCores PP-> ";
		HashSet<CoreProblem> theCores = new HashSet<CoreProblem>();
		// This working copy shrinks as VEs join cores, while the loop walks the unchanged
		// original. Each delta VE therefore seeds or joins at most one core.
		HashSet<VirtualEntityID> tmpDeltaVEIds = new HashSet<VirtualEntityID>(deltaVEIds);

		sLOGGER.info(METHOD + " entry");

		for (VirtualEntityID nextVeId : deltaVEIds) {
			if (!tmpDeltaVEIds.contains(nextVeId))
				continue;
			// Passing the shrinking copy means a later core cannot claim VEs already taken.
			// Example: a moves H1->H2, b moves H2->H3, c moves H4->H5. Seeding with a gives hosts
			// {H1,H2,H3} with VEs {a,b}, and c then seeds {H4,H5}.
			CoreProblem nextCore = new CoreProblem(env, changePlacement, targetPlacement, 
					nextVeId, tmpDeltaVEIds, ungroupedAr, operationSelector, 
					validationEngine, planContext);
			// CoreProblem keeps Object identity equality, so every core built here is kept in the
			// set.
			theCores.add(nextCore);
			// The seed sits on its own current host, so it is always in its core's set. Every pass
			// therefore removes at least the seed.
			tmpDeltaVEIds.removeAll(nextCore.getShuffleSet());
		}
				
		sLOGGER.info(METHOD + " exit #cores=" + theCores.size());

		return theCores;
	}

	/**
	 * Getter for core Env
	 *
	 * @return Core environment
	 */
	public Environment getEnvironment() { 
		return this.coreEnv;
	}

	/**
	 * Getter for core change placement. Returned Placement is updated as 
	 * operations are applied
	 *
	 * @return Core change placement
	 */
	public SAResilientPlacement getChangePlacement() {
		return this.coreChangePlacement;
	}
	
	/**
	 * Getter for core target placement
	 * 
	 * @return Core target placement
	 */
	public ResilientPlacement getTargetPlacement() { 
		return this.coreTargetPlacement;
	}

	/**
	 * Getter for core AdviceRepository
	 *
	 * @return Core AdviceRepository
	 */
	public AdviceRepository getRepository() { 
		return this.coreAR;
	}

	/**
	 * Getter for Context instance
	 *
	 * @return Context
	 */
	public Context getPlanContext() { 
		return this.coreContext;
	}

	/**
	 * Getter for core set of VE ids
	 *
	 * @return Set of VE ids within this core
	 */
	public Set<VirtualEntityID> getShuffleSet() { 
		// This is the live set. Relocations and deadlock resolution remove members from it, so
		// callers see it shrink.
		return this.coreVeMembers;	
	}

	/** 
	 * Calculates the relocation Operation that moves the VE from its current
	 * placement to its target placement, applies it to the change placement
	 * and removes the VE from the core
	 * 
	 * @param veID  VE Id that needs to be shuffled 
	 * @return The calculated operation
	 * @throws PlannerException 
	 */
	public Operation applyNextOperation(VirtualEntityID veID) throws PlannerException { 
		// The operation is selected before the switch, so it is built from the VE's pre-move host.
		Operation op = AbstractPlanner.selectOperation(this.coreEnv, this.coreChangePlacement, this.coreTargetPlacement, veID,
				Operation.SequencingRationale.HEURISTIC_CHOICE, this.opSelector);


		// Apply the PEL
		PlacementElement currPEL = this.coreChangePlacement.getVEPlacementElement(veID);
		PlacementElement nextPEL = this.coreTargetPlacement.getVEPlacementElement(veID);
		AbstractPlanner.switchPEL(this.coreChangePlacement, currPEL, nextPEL);
		// Once moved, the VE leaves the core, and getImmediateRelocations no longer offers it.
		this.coreVeMembers.remove(veID);
		
		return op;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" CORE with PE members = ");
		sb.append(SetUtil.stringify(this.corePeMembers, " |"));
		sb.append(" and with VE members = ");
		sb.append(SetUtil.stringify(this.coreVeMembers, " |"));

		return sb.toString();
	}
	
	/**
	 * Return the set of VEs in the core that can be legally moved with the core
	 * experiencing no further constraint violations.
	 *
	 * @param hardOnly  consider only hard constraints 
	 * @return A set of the VEs in this core that may be immediately relocated to their
	 * target host
	 * @throws PlannerException 
	 */
	Set<VirtualEntityID> getImmediateRelocations(boolean hardOnly) throws PlannerException { 
		// Each VE is tested alone against the same starting placement. Two accepted VEs are not
		// checked together.
		HashSet<VirtualEntityID> possibleVEs = new HashSet<VirtualEntityID>();
		for (VirtualEntityID veID : this.coreVeMembers) {
			PlacementElement currPEL = this.coreChangePlacement.getVEPlacementElement(veID);
			PlacementElement nextPEL = this.coreTargetPlacement.getVEPlacementElement(veID);
			// Only advice about this VE or its target host is validated, so violations elsewhere
			// do not block the move.
			AdviceRepository arSubset = computeARSubset(currPEL, nextPEL, this.coreAR);
			InvalidPlacementException currentIpe = null, newIpe = null;
			try {
				// The first validation records how bad the placement is before the move. A null
				// currentIpe means it was valid.
				this.validationEngine.validatePlacement(getPlanContext(), coreChangePlacement, coreEnv, arSubset, hardOnly, true);
			}
			catch (InvalidPlacementException ipe) {
				currentIpe = ipe;
			}

			// This is a trial move in the shared change placement. The finally block undoes it on
			// every path, including exceptions other than InvalidPlacementException.
			AbstractPlanner.switchPEL(this.coreChangePlacement, currPEL, nextPEL);
			try {
				this.validationEngine.validatePlacement(getPlanContext(), coreChangePlacement, coreEnv, arSubset, hardOnly, true);

				// If we get here, then the operation is legal
				possibleVEs.add(veID);
			}
			catch (InvalidPlacementException ipe) {
				newIpe = ipe;
				// If the prior placement passed validation, then the move
				// introduces a violation and the VE is not accepted
				if (currentIpe == null)
					continue;

				// A move that still violates is accepted if it leaves the placement less severely
				// violated than before.
				if (currentIpe.moreSevereThan(newIpe))
					possibleVEs.add(veID);
			}
			finally {
				AbstractPlanner.switchPEL(this.coreChangePlacement, nextPEL, currPEL);
			}
		}
		
		return possibleVEs;
	}

	/** 
	 * Tries to resolve the deadlock that is triggered by each core
	 * 
	 * @return A CycleResolution instance with deadlocks if any
	 * @throws UnbreakableCycleException
	 */
	public CycleResolution breakDeadlock()
			throws UnbreakableCycleException {
		SACycleProblem theCycle = new SACycleProblem(this, RelocationCycle.DeadlockCause.UNKNOWN);
		return theCycle.breakDeadlock();
	}

	/**
	 * Gets the AdviceElements relevant to VE and current host, and target host
	 *
	 * @param currPEL
	 * @param nextPEL
	 * @param adviceRepository
	 * @return AR subset
	 */
	public static AdviceRepository computeARSubset(PlacementElement currPEL,PlacementElement nextPEL, AdviceRepository adviceRepository) {
			return new SAAdviceRepository(computeAESubset(currPEL, nextPEL, adviceRepository));
	}

	/**
	 * Computes the AE subset relevant to VE and PE
	 *
	 * @param currPEL
	 * @param nextPEL
	 * @param adviceRepository
	 * @return AE subset
	 */
	public static Set<AdviceElement> computeAESubset(PlacementElement currPEL,
			PlacementElement nextPEL, AdviceRepository adviceRepository) {
		Set<AdviceElement> aeFinalVESubset = new HashSet<AdviceElement>();
		// Only REQUIRE advice is collected, either naming the VE or naming the target host. Advice
		// tied only to the current host is not included.
		Set<AdviceElement> aeVESubset = adviceRepository.getAdviceElements(null, SetUtil.setOf(VirtualEntityID.class, currPEL.getVEID()), null, null, SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.REQUIRE));
		Set<AdviceElement> aePESubset = adviceRepository.getAdviceElements(null, null, SetUtil.setOf(PhysicalEntityID.class, nextPEL.getPEID()), null, SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.REQUIRE));
		aeVESubset.addAll(aePESubset);
	
		for (AdviceElement nextAe : aeVESubset) {
			if (nextAe.getAdvisorID() != IPopulationAdvisorService.ADVISOR_ID)
				aeFinalVESubset.add(nextAe);
		}
		
		return aeFinalVESubset;
	}

	/** 
	 * Adjusts the placement structures to reflect the deadlock resolution decision.
	 * 
	 * @param resolution  The resolution identifying the VE that needs to be relocated
	 * 			ahead of shuffling to break the deadlock
	 * @return Pre-resolution operation
	 * @throws PlannerException 
	 */
	public Set<Operation> applyPreDeadlockResolution(CycleResolution resolution) throws PlannerException {
		Set<Operation> preOps = new HashSet<Operation>();
		Set<Operation> postOps = new HashSet<Operation>();
	
		// Adjust the placement structures to reflect the resolution decisions
		for (CycleResolutionElement nextElem : resolution.getProposedSolution()) {
			if (nextElem.getResolutionType() != CycleResolutionElement.ResolutionType.THIRD_PARTY_RELOCATION) {
				// Any other resolution type aborts here, after any earlier elements have already
				// been applied to the change placement.
				throw new PlannerException(" Resolution type for " + nextElem + " is not supported!");
			}
		
			VirtualEntityID veID = nextElem.getVeId();
			// This snapshot keeps the VE's real current host, so the pre-operation runs from that
			// host to the third-party host.
			SAResilientPlacement oldCoreChangePlacement = new SAResilientPlacement(this.coreChangePlacement, this.coreChangePlacement.getEnsembleId());
			PhysicalEntityID abusePeId = nextElem.getThirdPartyPeId();
			PlacementElement currPEL = oldCoreChangePlacement.getVEPlacementElement(veID);
			// Only the host changes; the allocation is carried over unchanged.
			PlacementElement nextPEL = new SAPlacementElement(veID, abusePeId, currPEL.getAllocation());
			
			AbstractPlanner.switchPEL(this.coreChangePlacement, currPEL, nextPEL);
			Operation preOp = AbstractPlanner.selectOperation(this.coreEnv, oldCoreChangePlacement, this.coreChangePlacement, veID,
					Operation.SequencingRationale.PERFORM_ABUSE, this.opSelector);
			preOps.add(preOp);
					
			// Schedule the third party operation to restore the placement
			Operation postOp = AbstractPlanner.selectOperation(this.coreEnv, this.coreChangePlacement, this.coreTargetPlacement,
					veID, Operation.SequencingRationale.REVERSE_ABUSE, this.opSelector);
			postOps.add(postOp);
			
			// The VE leaves the core. Its final move comes only from the post-operations returned
			// by getPostDeadlockOperations.
			this.coreVeMembers.remove(veID);
		}		
		
		// This replaces any earlier post-operations rather than merging with them.
		setPostDeadlockResolution(postOps);
		
		return preOps;
	}
	
	
	/**
	 * Initializes the post-deadlock operation
	 *
	 * @param postOps
	 */
	private void setPostDeadlockResolution(Set<Operation> postOps) {
		this.postBreakOperationSet = postOps;
	}

	/**
	 * Getter for post deadlock operations
	 *
	 * @return Post deadlock operations
	 */
	public Set<Operation> getPostDeadlockOperations() { 
		// Null until applyPreDeadlockResolution has run.
		return this.postBreakOperationSet;
	}

	/**
	 * Getter to return validation engine
	 */
	public ValidationEngine getValidationEngine() {
		return this.validationEngine;
	}
	
	/**
	 * Returns the set of PE ids that are members of this core 
	 * 
	 * @return The set of PE Ids as member of this core
	 */
	public Set<PhysicalEntityID> getCorePeMembers() {
		return this.corePeMembers;
	}
	
	/**
	 * Applies the given operations to the change placement, moving each
	 * operation's VE from its current host to its target host.
	 * 
	 * @param postDeadlockSet
	 */
	public void applyOperations(Set<Operation> postDeadlockSet) {
		// Placement elements are rebuilt from each operation's parameters, with the same
		// allocation at both ends, instead of being looked up in the placement.
		SAResilientPlacement curPlacement = this.getChangePlacement();
		
		for (Operation nextOp : postDeadlockSet) {
			PhysicalEntityID currentPeId = nextOp.getCurrentHost();
			PhysicalEntityID targetPeId = (PhysicalEntityID)
					nextOp.getParam(ParamNames.TRG_PE_PARAM).getValue();
			VirtualEntityID veId = (VirtualEntityID)
					nextOp.getParam(ParamNames.VEID_PARAM).getValue();
			ResourceValues alloc = (ResourceValues)
					nextOp.getParam(ParamNames.ALLOC_PARAM).getValue();
			
			SAPlacementElement curPEL = new SAPlacementElement(
					veId, currentPeId, alloc);
			SAPlacementElement targetPEL = new SAPlacementElement(
					veId, targetPeId, alloc);
							
			AbstractPlanner.switchPEL(
					curPlacement, curPEL, targetPEL);
		}	
	}
}

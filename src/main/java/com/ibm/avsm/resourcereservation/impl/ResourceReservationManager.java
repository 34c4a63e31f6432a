/*
 * Keeps resource reservations made for plans and projects them onto copies of an environment.
 * reserve walks a plan's operations and, for each validating one, builds a reserved virtual entity
 * and a reserved placement element, storing the element under its operation in reservedPels while
 * the plan goes into reservedPlans. projectReservations and computeReservedSubEnvironment later
 * take a projectable copy of an environment, add or swap in those reserved elements, and store the
 * IDs of real VEs they displaced or relocated as the job's RESERVED_VE_IDS property.
 * removeReservation drops a plan's entries again, and removeAllReservations replaces both
 * collections. Every public method except projectReservations is synchronized on the manager.
 */
package com.ibm.avsm.resourcereservation.impl;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.NoValidatingOperation;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.ensemble.common.context.EvacuationContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.StaleNonReservingPlanException;
import com.ibm.ensemble.common.resourcereservation.pubint.IResourceReservationService;
import com.ibm.ensemble.datamodel.util.pubint.ProjectableEnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.ProjectableReservedEnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.ReservedVSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePhysicalConfiguration;
import com.ibm.vrps.iface.ProjectablePlacement;
import com.ibm.vrps.iface.ProjectableReservedEnvironment;
import com.ibm.vrps.iface.ProjectableVirtualConfiguration;
import com.ibm.vrps.iface.ReservedPlacementElement;
import com.ibm.vrps.iface.ReservedVirtualEntity;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAReservedPlacementElement;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Logger;

/**
 * Manages resource reservation.
 */
public class ResourceReservationManager implements IResourceReservationService {
	/** Class to trace with. */
	static final Class<ResourceReservationManager> sCLASS = ResourceReservationManager.class;

	/** Name of class to trace with. */
	static final String CLASSNAME = sCLASS.getName();

	/** Logger to use for tracing. */
	static final Logger sLOGGER = Logger.getLogger("vsilogger");

	/**
	 * Plans currently holding reservations: reserve adds them and removeReservingPlan takes them
	 * out. A skip-list set orders and matches elements by natural ordering, so Plan instances must
	 * be mutually comparable and removal relies on compareTo.
	 */
	private ConcurrentSkipListSet<Plan> reservedPlans;

	/**
	 * One reserved placement element per operation. createReservedPel rejects a second entry for
	 * the same operation, and removeReservedPel fails when the entry is absent.
	 */
	private ConcurrentMap<Operation, ReservedPlacementElement> reservedPels;

	public ResourceReservationManager() {
		reservedPlans = new ConcurrentSkipListSet<Plan>();
		reservedPels = new ConcurrentHashMap<Operation, ReservedPlacementElement>();
	}

	/**
	 * Returns a projectable copy of the received Environment onto which the
	 * reserved placement elements have been projected.
	 */
	@Override
	public ProjectableEnvironment projectReservations(IJobContext jobContext, Context planContext, Environment env) {
		// Only the projectable copy is changed; the received environment is never modified here.
		final String METHOD = "projectReservations";
		sLOGGER.severe(METHOD + " for env " + env);

		final ProjectableEnvironment penv = env.getProjectableEnvironmentCopy();
		if (penv == null) {
			throw new RuntimeException("Environment: " + env.getEnvironmentName()
					+ " cannot generate a projectable copy it's class is " + env.getClass().getName());
		}

		// Filled by projectOperation with the IDs of real VEs whose reserved counterpart replaced
		// or relocated them; it may stay empty.
		final Set<VirtualEntityID> toBeLockedRealVES = new HashSet<VirtualEntityID>();

		final ProjectableVirtualConfiguration pvc = penv.getVirtualConfiguration();
		final ProjectablePhysicalConfiguration ppc = penv.getPhysicalConfiguration();
		// Reservations whose target host is not in this environment are skipped below, so an
		// environment holding only some hosts gets only their reservations.
		final Set<PhysicalEntityID> allEnvPEIDs = EnvUtil.allPEIDs(ppc);

		final ProjectablePlacement ppl = penv.getPlacement();
		// Iterating a ConcurrentHashMap view is weakly consistent, and this method is not
		// synchronized, so a reservation added or removed meanwhile may or may not be seen.
		for (final ReservedPlacementElement nextResPel : reservedPels.values()) {
			final ReservedVirtualEntity rve = nextResPel.getAssociatedReservedVE();
			final Operation assocOp = rve.getAssociatedOp();
			final PhysicalEntityID targetPeId = (PhysicalEntityID) assocOp.getParam(ParamNames.TRG_PE_PARAM).getValue();

			if (!allEnvPEIDs.contains(targetPeId)) {
				sLOGGER.info(METHOD + " skipping 1 reserved PEL " + nextResPel);
				continue;
			}

			// Under host evacuation, a reservation on a host being evacuated is not projected.
			if (isSkipCase(planContext, nextResPel)) {
				sLOGGER.info(METHOD + " skipping 2 reserved PEL " + nextResPel);
				continue;
			}

			sLOGGER.info(METHOD + " handling reserved PEL " + nextResPel);

			// Prevents projecting the same reservation twice when the copy already places its VE
			// on the target host.
			if (isReservedAlreadyProjected(penv.getPlacement(), nextResPel)) {
				sLOGGER.info(METHOD + " reserved PEL " + nextResPel + " was already projected ");
				continue;
			}

			// A reservation is projected only when the copy's virtual configuration has no VE with
			// the reserved entity's original ID; otherwise it is logged and skipped.
			if (pvc.getVE((VirtualEntityID) rve.getOriginalVE().getID()) == null) {
				projectOperation(assocOp, ppl, pvc, rve, nextResPel, toBeLockedRealVES);
			} else {
				sLOGGER.info(METHOD + " skipping the reserved PEL " + nextResPel
						+ " since associated VE already in VC!");
			}
		}

		sLOGGER.severe(METHOD + " set toBeLockedRealVES="
				+ (toBeLockedRealVES == null ? "null" : SetUtil.stringify(toBeLockedRealVES, ", ")));
		// Stored even when empty, so the job always carries the set from the latest projection.
		jobContext.getJob().setProperty(IJob.Property.RESERVED_VE_IDS, toBeLockedRealVES);

		return penv;
	}

	// check whether the nextVe for the op attached to PeL has a placement element in the
	// current placement applied to pvc
	private boolean isReservedAlreadyProjected(Placement pl, ReservedPlacementElement resPel) {
		final ReservedVirtualEntity rve = resPel.getAssociatedReservedVE();
		final Operation assocOp = rve.getAssociatedOp();
		final VirtualEntityID nextVeId = (VirtualEntityID) assocOp.getParam(ParamNames.VEID_PARAM).getValue();
		final PhysicalEntityID targetPeId = (PhysicalEntityID) assocOp.getParam(ParamNames.TRG_PE_PARAM).getValue();
		// Scans only the target host's elements; an empty set yields false.
		final Set<PlacementElement> hostPelSet = pl.getPlacementElementsByPE(targetPeId);
		for (final PlacementElement pel : hostPelSet) {
			if (pel.getVEID().equals(nextVeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works like projectReservations on a ProjectableReservedEnsembleInfo wrapper, but tests the
	 * evacuation skip before host membership and has no already-projected or existing-VE check, so
	 * every remaining reservation goes through projectOperation.
	 */
	@Override
	public synchronized ProjectableReservedEnvironment computeReservedSubEnvironment(IJobContext jobContext,
			Context planContext, Environment env) {
		final String METHOD = "computeReservedSubEnvironment";
		sLOGGER.severe(METHOD + " Reserved VEIDS= " + getReservedVEIds() + " for env " + env);

		// The copy must be a ProjectableEnsembleInfo, or the cast throws ClassCastException; a
		// null copy passes the cast and is caught below.
		final ProjectableEnsembleInfo penv = (ProjectableEnsembleInfo) env.getProjectableEnvironmentCopy();
		if (penv == null) {
			throw new RuntimeException("Environment: " + env.getEnvironmentName()
					+ " cannot generate a projectable copy it's class is " + env.getClass().getName());
		}
		// The wrapper's configuration and placement obtained next are the ones the projection
		// modifies and returns.
		final ProjectableReservedEnsembleInfo prenv = new ProjectableReservedEnsembleInfo(penv, new HashSet<>());

		final Set<VirtualEntityID> toBeLockedRealVES = new HashSet<VirtualEntityID>();

		final ProjectableVirtualConfiguration pvc = prenv.getVirtualConfiguration();
		final ProjectablePhysicalConfiguration ppc = prenv.getPhysicalConfiguration();

		final ProjectablePlacement ppl = prenv.getPlacement();

		final Set<PhysicalEntityID> allEnvPEIDs = EnvUtil.allPEIDs(ppc);

		for (final ReservedPlacementElement nextResPel : reservedPels.values()) {
			sLOGGER.severe(METHOD + " POP==> " + " nextResPel= " + nextResPel);
			final ReservedVirtualEntity rve = nextResPel.getAssociatedReservedVE();
			final Operation assocOp = rve.getAssociatedOp();
			PhysicalEntityID targetPeId = (PhysicalEntityID) assocOp.getParam(ParamNames.TRG_PE_PARAM).getValue();

			if (isSkipCase(planContext, nextResPel)) {
				continue;
			}

			if (!allEnvPEIDs.contains(targetPeId)) {
				continue;
			}

			projectOperation(assocOp, ppl, pvc, rve, nextResPel, toBeLockedRealVES);
		}

		sLOGGER.severe(METHOD + " set toBeLockedRealVES="
				+ (toBeLockedRealVES == null ? "null" : SetUtil.stringify(toBeLockedRealVES, ", ")));
		jobContext.getJob().setProperty(IJob.Property.RESERVED_VE_IDS, toBeLockedRealVES);
		sLOGGER.severe(METHOD + " POP==> " + EnvUtil.placementToString(prenv));
		return prenv;
	}

	/**
	 * Builds a log string of the VE IDs of all reserved operations, each prefixed by a space; for
	 * IDs a and b it yields " a b", and an empty map yields "".
	 */
	private String getReservedVEIds() {
		StringBuffer sb = new StringBuffer();

		for (Operation nextOp : reservedPels.keySet()) {
			VirtualEntityID veId = (VirtualEntityID) nextOp.getParam(ParamNames.VEID_PARAM).getValue();
			sb.append(" " + veId.toString());

		}
		return sb.toString();
	}

	/**
	 * Only a HostEvacuationContext can cause a skip, when the reserved element's physical entity
	 * is in its evacuation set; any other context, including null, gives false.
	 */
	private boolean isSkipCase(Context planContext, ReservedPlacementElement theResPel) {
		final String METHOD = "isSkipCase";

		if (planContext instanceof HostEvacuationContext) {
			final Set<PhysicalEntityID> evacSet = ((HostEvacuationContext) planContext).getEvacSet();
			final PhysicalEntityID thePeId = theResPel.getPEID();
			final boolean retVal = evacSet.contains(thePeId);
			sLOGGER.info(METHOD + " for " + theResPel + " returns " + retVal);
			return retVal;
		} else {
			sLOGGER.info(METHOD + " for " + theResPel + " returns inconditional false");
			return false;
		}
	}

	/**
	 * Runs only for a plan that is marked reserving and is in reservedPlans; it then drops the
	 * entries of its place, relocate and reallocate operations. A missing entry makes
	 * removeReservedPel throw after the plan has already left reservedPlans.
	 */
	@Override
	public synchronized boolean removeReservation(Plan prePlan) throws StaleNonReservingPlanException {
		final String METHOD = "removeReservation";
		sLOGGER.severe(METHOD + " for plan " + prePlan.getPlanId());

		// False means the plan carried no reservation mark; a marked plan missing from
		// reservedPlans throws StaleNonReservingPlanException instead.
		if (removeReservingPlan(prePlan)) {
			for (Operation nextOp : prePlan.getOperations()) {
				sLOGGER.info(METHOD + " for nextOp " + nextOp);

				if (nextOp instanceof UnplaceVEOperation) {
					// unplace operations hold no reserved PEL
				} else if (nextOp instanceof PlaceVEOperation) {
					removeReservedPel(nextOp);
				} else if (nextOp instanceof RelocateVEOperation) {
					removeReservedPel(nextOp);
				} else if (nextOp instanceof UnEncapsulateVEOperation) {
					// unencapsulate operations are left untouched here
				} else if (nextOp instanceof ReallocateVEOperation) {
					removeReservedPel(nextOp);
				}
			}

			// Clearing the mark after removal makes a second call for the same plan return false
			// rather than throw.
			PlanUtil.unMarkResourceReservation(prePlan, false);

			return true;
		} else {
			sLOGGER.severe(METHOD + " for plan " + prePlan.getPlanId()
					+ " returns false since the plan was not reserving!");
			return false;
		}
	}

	/**
	 * Replaces both collections without clearing the plans' reservation marks, so a later
	 * removeReservation for one of those plans finds it marked but absent and throws
	 * StaleNonReservingPlanException.
	 */
	@Override
	public synchronized void removeAllReservations() {
		final String METHOD = "removeAllReservations";

		// The plan IDs are gathered only for the log message.
		StringBuffer sb = new StringBuffer();
		for (final Plan nextPlan : reservedPlans) {
			sb.append(" nextId=" + nextPlan.getPlanId());
		}
		sLOGGER.severe(METHOD + " invoked removes the following plan ids:" + sb.toString());

		reservedPlans = new ConcurrentSkipListSet<Plan>();
		reservedPels = new ConcurrentHashMap<Operation, ReservedPlacementElement>();
	}

	/**
	 * planContext must be an EvacuationContext or the cast throws; the VE IDs returned by
	 * validateEvacPlacement are handed back through unencapsRef.
	 */
	@Override
	public synchronized void evacValidate(Reference<Set<VirtualEntityID>> unencapsRef, boolean allowUnEncapsulation,
			IJobContext jobContext, ValidationEngine _ve, Environment env, Placement rpl, Context planContext,
			Reference<AdviceRepository> arRef) throws InvalidPlacementException {
		final String METHOD = "validate";
		sLOGGER.severe(METHOD + " invoked for " + planContext);

		final EvacuationContext evacContext = (EvacuationContext) planContext;

		unencapsRef.setTarget(_ve.validateEvacPlacement(evacContext, rpl, env, arRef,
				allowUnEncapsulation,
				false, true));
	}

	/**
	 * Validates against the advice repository the reference currently holds; it does not set a new
	 * one.
	 */
	@Override
	public synchronized void regularValidate(IJobContext jobContext, ValidationEngine _ve, Environment env,
			Placement rpl, Context planContext, Reference<AdviceRepository> arRef) throws InvalidPlacementException {
		final String METHOD = "validate";
		sLOGGER.severe(METHOD + " invoked for " + planContext);

		_ve.validatePlacement(planContext, rpl, env, arRef.getTarget(), false, false);
	}

	/**
	 * The plan is recorded before its operations are checked, so when an operation is rejected the
	 * plan stays in reservedPlans together with the entries created for earlier operations.
	 */
	@Override
	public synchronized void reserve(IJobContext jobContext, ValidationEngine _ve, Environment env, Placement rpl,
			Plan prePlan, Reference<AdviceRepository> arRef) throws InvalidPlacementException {
		final String METHOD = "reserve";
		sLOGGER.severe(METHOD + " invoked for " + prePlan.getPlanId());

		reservedPlans.add(prePlan);

		final PhysicalConfiguration pc = env.getPhysicalConfiguration();
		final VirtualConfiguration vc = env.getVirtualConfiguration();
		final Placement oldPlacement = env.getPlacement();

		final Set<PhysicalEntityID> allPEs = EnvUtil.allPEIDs(pc);
		final Set<VirtualEntityID> allVEs = EnvUtil.allVEIDs(vc);

		for (Operation nextOp : prePlan.getOperations()) {
			sLOGGER.severe(METHOD + " reserving for nextOp=" + nextOp);

			// Operations that need no validation reserve nothing.
			if (nextOp instanceof NoValidatingOperation) {
				continue;
			}

			PhysicalEntityID currentPeId = nextOp.getCurrentHost();
			PhysicalEntityID targetPeId = (PhysicalEntityID) nextOp.getParam(ParamNames.TRG_PE_PARAM).getValue();
			VirtualEntityID veId = (VirtualEntityID) nextOp.getParam(ParamNames.VEID_PARAM).getValue();
			ResourceValues newAlloc = (ResourceValues) nextOp.getParam(ParamNames.ALLOC_PARAM).getValue();
			// Looked up in the placement being reserved and possibly null; it is used only when
			// the operation supplies no allocation.
			PlacementElement oldPel = rpl.getVEPlacementElement(veId);

			// The target host and the VE must both exist in the environment; each failure throws.
			if (!allPEs.contains(targetPeId)) {
				RuntimeException thrown = new RuntimeException(" Op");
				sLOGGER.throwing(CLASSNAME, METHOD, thrown);
				throw thrown;
			}

			if (allVEs.contains(veId)) {
				if (nextOp instanceof PlaceVEOperation) {
					createReservedVsInfoAndPel(jobContext, veId, vc, nextOp, targetPeId, oldPel);
				} else if (nextOp instanceof ReallocateVEOperation) {
					// A reallocation must keep the VE on its current host.
					if (!targetPeId.equals(currentPeId)) {
						throw new RuntimeException(
								" Unexpected side effect from a reallocation operation, the hosting location was changed from "
										+ currentPeId + " to " + targetPeId);
					}

					// The VE's allocation in the environment's current placement, passed through
					// augmentToFit with the requested allocation, becomes the reserved allocation.
					ResourceValues augmentedResourceValues = oldPlacement.getVEPlacementElement(veId).getAllocation()
							.augmentToFit(newAlloc);
					createReservedVsInfoAndPel(jobContext, veId, vc, nextOp, targetPeId, oldPel,
							augmentedResourceValues);
				} else if (nextOp instanceof RelocateVEOperation) {
					// A relocation reserves the requested allocation unchanged, while place and
					// unencapsulate operations reuse the old element's allocation.
					createReservedVsInfoAndPel(jobContext, veId, vc, nextOp, targetPeId, oldPel, newAlloc);
				} else if (nextOp instanceof UnEncapsulateVEOperation) {
					createReservedVsInfoAndPel(jobContext, veId, vc, nextOp, targetPeId, oldPel);
				} else if (nextOp instanceof UnplaceVEOperation) {
					throw new RuntimeException(METHOD + " Unplace operations is unexpected " + nextOp);
				} else {
					throw new RuntimeException(METHOD + " Unexpected operation type " + nextOp);
				}
			} else {
				throw new RuntimeException(veId + " not in the virtual environment");
			}
		}
	}

	/**
	 * Delegates with a null allocation, so the old placement element supplies it.
	 */
	private void createReservedVsInfoAndPel(IJobContext jobContext, VirtualEntityID veId, VirtualConfiguration vc,
			Operation nextOp, PhysicalEntityID targetPeId, PlacementElement oldPel) {
		createReservedVsInfoAndPel(jobContext, veId, vc, nextOp, targetPeId, oldPel, null);
	}

	private void createReservedVsInfoAndPel(IJobContext jobContext, VirtualEntityID veId, VirtualConfiguration vc,
			Operation nextOp, PhysicalEntityID targetPeId, PlacementElement oldPel, ResourceValues newAlloc) {
		final String METHOD = "createReservedVsInfoAndPel";
		sLOGGER.severe(METHOD + " veId=" + veId + " nextOp=" + nextOp + " targetPeId=" + targetPeId + " oldPel=" + oldPel);

		// The reserved entity is built with the allocation as received, possibly null, before the
		// fallback below, so only the placement element gets the old element's allocation.
		final ReservedVSInfo reservedVsInfo = createReservedVsInfo(jobContext, veId, vc, nextOp, newAlloc);
		if (newAlloc == null) {
			// If the ReservedPlacementElement doesn't have any new Allocation, we expect there is a old
			// PlacementElement from which to build one.
			newAlloc = oldPel.getAllocation();
		}
		// When no allocation was given, oldPel must be non-null or this throws
		// NullPointerException.
		createReservedPel(targetPeId, newAlloc, nextOp, reservedVsInfo);
	}

	private PlacementElement createReservedPel(PhysicalEntityID targetPeId, ResourceValues newAlloc, Operation nextOp,
			ReservedVirtualEntity reservedVsInfo) {
		final String METHOD = "createReservedPel";

		final ReservedPlacementElement newPel = new SAReservedPlacementElement(targetPeId, newAlloc, nextOp, reservedVsInfo);
		// Map.put has already stored the new element when a previous one is found, so after this
		// exception the map holds the newer element.
		if (reservedPels.put(nextOp, newPel) != null) {
			throw new RuntimeException(METHOD + " reservedPels has already an entry for nextOp " + nextOp);
		}
		sLOGGER.severe(METHOD + " newPel=" + EnvUtil.placementElementToString(newPel));

		return newPel;
	}

	private ReservedVSInfo createReservedVsInfo(IJobContext jobContext, VirtualEntityID veId, VirtualConfiguration vc,
			Operation nextOp, ResourceValues newAlloc) {
		final String METHOD = "createReservedVsInfo";

		// The VE is cast to VSInfo, and its containing group is passed along so addPelAndVE can
		// later rebuild that group.
		final VirtualEntity ve = vc.getVE(veId);
		final VirtualEntityID gVeId = ve.getContainingGroupID();
		final VirtualEntityGroup gve = vc.getVEGroup(gVeId);

		String targetHostId = null;
		// The target host is kept as a string, or null when the operation has no target parameter.
		if (nextOp.getParam(ParamNames.TRG_PE_PARAM) != null) {
			targetHostId = nextOp.getParam(ParamNames.TRG_PE_PARAM).getValue().toString();
		}

		ReservedVSInfo rve = new ReservedVSInfo(jobContext, (VSInfo) ve, gve, nextOp, newAlloc,
				targetHostId);
		sLOGGER.severe(METHOD + " created reservedVSInfo" + rve + " " + Thread.currentThread().getName());
		return rve;
	}

	/**
	 * Reallocate and unencapsulate replace the VE's current element and entity and mark the real
	 * VE for locking; place only adds; relocate adds and marks it. For example, relocating VE v
	 * adds its reserved entry and puts v into toBeLockedRealVEs.
	 */
	private void projectOperation(Operation assocOp, ProjectablePlacement ppl, ProjectableVirtualConfiguration pvc,
			ReservedVirtualEntity resVe, ReservedPlacementElement resPel, Set<VirtualEntityID> toBeLockedRealVEs) {
		final String METHOD = "projectOperation";

		final VirtualEntityID nextVeId = (VirtualEntityID) assocOp.getParam(ParamNames.VEID_PARAM).getValue();
		final VirtualEntity theVe = pvc.getVE(nextVeId);
		final PlacementElement curPel = ppl.getVEPlacementElement(nextVeId);

		sLOGGER.severe(METHOD + "nextVeId=" + nextVeId + " theVE " + theVe + " curPel=" + curPel + " assocOp = "
				+ assocOp);

		if (assocOp instanceof ReallocateVEOperation) {
			replacePelAndVE(ppl, pvc, resVe, resPel, curPel, theVe);
			toBeLockedRealVEs.add(nextVeId);
		} else if (assocOp instanceof UnEncapsulateVEOperation) {
			replacePelAndVE(ppl, pvc, resVe, resPel, curPel, theVe);
			toBeLockedRealVEs.add(nextVeId);
		} else if (assocOp instanceof UnplaceVEOperation) {
			throw new RuntimeException(METHOD + " unexpected unplace operation type " + assocOp);
		} else if (assocOp instanceof PlaceVEOperation) {
			addPelAndVE(ppl, pvc, resVe, resPel);
		} else if (assocOp instanceof RelocateVEOperation) {
			addPelAndVE(ppl, pvc, resVe, resPel);
			toBeLockedRealVEs.add(nextVeId);
		} else {
			throw new RuntimeException(METHOD + " unexpected operation type " + assocOp);
		}
	}

	private void replacePelAndVE(ProjectablePlacement ppl, ProjectableVirtualConfiguration pvc,
			ReservedVirtualEntity reservedVE, ReservedPlacementElement reservedPel, PlacementElement curPel,
			VirtualEntity nextVe) {
		try {
			final String METHOD = "replacePelAndVE";
			sLOGGER.info(METHOD + " curPel=" + curPel + " reservedPel=" + reservedPel + " reservedVE=" + reservedVE
					+ " nextVe=" + nextVe);

			// The current element and VE are removed before their reserved versions are added; the
			// checked exceptions for missing or duplicate elements surface as RuntimeException.
			ppl.removePlacementElement(curPel, false); // do not lock down the pel
			ppl.addPlacementElement(reservedPel, false); // do not lock down the pel

			pvc.removeVirtualEntity(nextVe, false); // do not lock down the ve
			pvc.addVirtualEntity(reservedVE, false); // do not lock down the ve

		} catch (ProjectableEnvironment.ElementDoesNotExistException e) {
			throw new RuntimeException(e);
		} catch (ProjectableEnvironment.ElementAlreadyExistsException e) {
			throw new RuntimeException(e);
		}
	}

	private void addPelAndVE(ProjectablePlacement ppl, ProjectableVirtualConfiguration pvc,
			ReservedVirtualEntity reservedVE, ReservedPlacementElement reservedPel) {
		try {
			final String METHOD = "addPelAndVE";
			sLOGGER.info(METHOD + " reservedPel=" + reservedPel + " reservedVE=" + reservedVE);

			// do not lock down the ve
			pvc.addVirtualEntity(reservedVE, false);

			// The reserved VE is attached to its original group: an existing group in the copy is
			// reused, otherwise a copy of the original group is made and stripped to its reserved
			// members.
			final VirtualEntityID vscId = (VirtualEntityID) reservedVE.getOriginalGroup().getID();
			final VirtualEntityGroup vsc;
			if (pvc.getVEGroup(vscId) == null) {
				vsc = new VSCInfo((VSCInfo) reservedVE.getOriginalGroup());
				cleanReservedGroup((VSCInfo) vsc);
			} else {
				vsc = pvc.getVEGroup(vscId);
			}
			// first, it s necessary to add it into the group which shall contain it
			((VSCInfo) vsc).addVS((VSInfo) reservedVE);
			// and then add it into the vc
			pvc.addVirtualEntityGroup(vsc, true); // lock it
			ppl.addPlacementElement(reservedPel, false); // do not lock it as it
															// is already locked
		} catch (ProjectableEnvironment.ElementAlreadyExistsException e) {
			throw new RuntimeException(e);
		}
	}

	// Removes from the group every contained VE that is not a reserved one.
	private void cleanReservedGroup(VSCInfo vsc) {
		final Set<VirtualEntity> containedVes = vsc.getVirtualEntities();
		for (VirtualEntity nextVe : containedVes) {
			if (!(nextVe instanceof ReservedVirtualEntity)) {
				// Members are removed by the string form of their ID.
				vsc.removeVS(nextVe.getID().toString());
			}
		}
	}

	/**
	 * Three outcomes: false for an unmarked plan, true after removing a marked plan, and
	 * StaleNonReservingPlanException for a marked plan not in reservedPlans.
	 */
	private boolean removeReservingPlan(Plan prePlan) throws StaleNonReservingPlanException {
		final String METHOD = "removeReservingPlan";
		sLOGGER.info(METHOD + " plan=" + prePlan.getPlanId());

		if (PlanUtil.isResourceReserved(prePlan)) {
			boolean wasThere = reservedPlans.remove(prePlan);
			if (!wasThere) {
				sLOGGER.severe(METHOD + " for plan " + prePlan.getPlanId()
						+ " the plan was not in reservedPlans!");
				throw new StaleNonReservingPlanException(prePlan,
						METHOD + " plan is not (no longer) reserving resources " + prePlan);
			}
			sLOGGER.severe(METHOD + " done for " + prePlan.getPlanId());
			return true;
		} else {
			sLOGGER.info(METHOD + " resources were not reserved for plan " + prePlan);
			return false;
		}
	}

	private void removeReservedPel(Operation nextOp) {
		final String METHOD = "removeReservedPel";

		// Each place, relocate or reallocate operation of a reserving plan must still have its
		// entry, or this throws.
		if (reservedPels.remove(nextOp) == null) {
			throw new RuntimeException(METHOD + " Item missing when tried to remove entry with key " + nextOp
					+ " from reservedPels");
		}
		sLOGGER.severe(METHOD + " completed ok for " + nextOp);
	}

}

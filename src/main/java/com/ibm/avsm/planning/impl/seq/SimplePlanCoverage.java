/*
 * Derives, from a plan and a target placement, which physical entities, virtual entities and
 * entity groups the plan touches. It also keeps the placement elements of those physical entities
 * in both the current and the target placement. The constructor records the environment name,
 * resets every collection through clear() and then fills them with compute(). applyPlanImpact
 * later replays the recorded sets onto a projectable environment. validatePlanEnvironment checks
 * the live environment against them and throws one StalePlanException listing every discrepancy
 * found.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.PlanCoverage;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePlacement;
import com.ibm.vrps.iface.ProjectableVirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.standalone.util.PlacementDiffUtil;
import com.ibm.vrps.standalone.util.SAEnvUtil;
import com.ibm.vrps.standalone.util.SAPlanUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SimplePlanCoverage implements PlanCoverage {
	// static public attributes
	static public String STALENESS_HEADDER = "Plan is stale since "; 
	/**
	 * Physical entities hosting any added, removed or used virtual entity in the current or target
	 * placement; compute only adds to this set, so clear() must create it first.
	 */
	protected Set<PhysicalEntity> _usedPEs;
	protected Set<VirtualEntity> _usedVEs;
	protected Set<VirtualEntity> _addedVEs;
	protected Set<VirtualEntity> _removedVEs;
	/**
	 * Groups whose members are partly added or removed; a group lands in at most one of the used,
	 * added and removed group sets.
	 */
	protected Set<VirtualEntityGroup> _usedVEGs;
	protected Set<VirtualEntityGroup> _addedVEGs;
	protected Set<VirtualEntityGroup> _removedVEGs;
	/**
	 * Placement elements of every used physical entity, taken from the environment's current
	 * placement; getUnchangedVEs compares the live environment against it.
	 */
	protected Placement _usedCurrentPlacement;
	/**
	 * Placement elements of the used physical entities in the target placement; applyChangePELs
	 * reads each entity's new element from here.
	 */
	protected Placement _usedTargetPlacement;
	protected String _ensembleId;

	public SimplePlanCoverage(Environment env, Plan plan,
			Placement targetPlacement) {
		_ensembleId = env.getEnvironmentName();
		// clear() must run after _ensembleId is set, which it passes to the placements. It must
		// also run before compute(), which adds into the group sets, the PE set and the placements
		// without creating them.
		clear();
		compute(env, plan, targetPlacement);
	}

	/**
	 * The VE sets are replaced on each call, but the group sets, the PE set and the two placements
	 * are only added to. Calling compute twice without clear() therefore merges the second result
	 * into the first.
	 */
	public void compute(Environment env, Plan plan, Placement targetPlacement) {
		Set<VirtualEntityID> addedVEIDs = SAPlanUtil.getPlanAddedVEs(plan);
		Set<VirtualEntityID> removedVEIDs = SAPlanUtil.getPlanRemovedVEs(plan);
		Set<VirtualEntityID> usedVEIDs = SAPlanUtil.getPlanUsedVEs(plan);
		_addedVEs = EnvUtil.getVEsByIDs(env, addedVEIDs);
		_removedVEs = EnvUtil.getVEsByIDs(env, removedVEIDs);
		_usedVEs = EnvUtil.getVEsByIDs(env, usedVEIDs);
		// Each group is classified by its members. With members {a, b}, added {a, b} makes it an
		// added group, removed {a, b} a removed group, and added {a} alone a used group. A group
		// with no members passes the first containsAll test and counts as added. A group touched
		// only by used entities lands in none of the sets.
		for (VirtualEntityGroup veg : env.getVirtualConfiguration().getVEGroups()) {
			Set<VirtualEntity> ves = veg.getVirtualEntities();
			if (_addedVEs.containsAll(ves))
				_addedVEGs.add(veg);
			else if (_removedVEs.containsAll(ves))
				_removedVEGs.add(veg);
			else {
				for (VirtualEntity nextVe : ves) {
					if (_addedVEs.contains(nextVe) || _removedVEs.contains(nextVe)) {
						_usedVEGs.add(veg);
						break;
					}
				}
			}
		}
		// Added entities are looked up only in the target placement and removed ones only in the
		// current placement. Used entities are looked up on both sides, so a used entity that
		// moves contributes both its old and its new host.
		_usedPEs.addAll(EnvUtil.getPEsByIDs(env, 
				EnvUtil.placedPEsOf(EnvUtil.getPELsOfVEIDs(targetPlacement, addedVEIDs))));
		_usedPEs.addAll(EnvUtil.getPEsByIDs(env, 
				EnvUtil.placedPEsOf(EnvUtil.getPELsOfVEIDs(env.getPlacement(), removedVEIDs))));
		_usedPEs.addAll(EnvUtil.getPEsByIDs(env, 
				EnvUtil.placedPEsOf(EnvUtil.getPELsOfVEIDs(env.getPlacement(), usedVEIDs))));	
		// Target configuration
		_usedPEs.addAll(EnvUtil.getPEsByIDs(env, 
				EnvUtil.placedPEsOf(EnvUtil.getPELsOfVEIDs(targetPlacement, usedVEIDs))));
		// The two placements capture every element on each used PE, not only those of the plan's
		// entities, so other entities sharing those hosts are recorded too. The casts require both
		// fields to hold SAPlacement instances.
		Set<PhysicalEntityID> usedPEIDs = EnvUtil.IDsOf(new PhysicalEntityID[0], _usedPEs);
		((SAPlacement)_usedCurrentPlacement).addPlacementElements(EnvUtil.getPELsOfPEIDs(env.getPlacement(), usedPEIDs));
		((SAPlacement)_usedTargetPlacement).addPlacementElements(EnvUtil.getPELsOfPEIDs(targetPlacement, usedPEIDs));
	}

// PlanCoverage interface
	public void clear() {
		// Each collection is replaced by a new empty one rather than emptied, so views handed out
		// earlier by the getters keep their previous contents.
		_usedPEs = new HashSet<PhysicalEntity>();
		_usedVEs = new HashSet<VirtualEntity>();
		_addedVEs = new HashSet<VirtualEntity>();
		_removedVEs = new HashSet<VirtualEntity>();
		_usedVEGs = new HashSet<VirtualEntityGroup>();
		_addedVEGs = new HashSet<VirtualEntityGroup>();
		_removedVEGs = new HashSet<VirtualEntityGroup>();
		_usedCurrentPlacement = new SAResilientPlacement(_ensembleId);
		_usedTargetPlacement = new SAResilientPlacement(_ensembleId);
	}
	
	/**
	 * Returns a read-only view, not a snapshot: later additions to the field's set show through
	 * it, but a setter or clear() that replaces the set does not.
	 */
	public Set<PhysicalEntity> getUsedPhysicalEntities() {
		return Collections.unmodifiableSet(_usedPEs);
	}

	/**
	 * Stores the set returned by SAEnvUtil.saCopyPESet; the other set setters follow the same
	 * pattern with their matching helper.
	 */
	public void setUsedPhysicalEntities(Set<PhysicalEntity> usedPEs) {
		_usedPEs = SAEnvUtil.saCopyPESet(usedPEs, false);
	}
	
	public Set<VirtualEntity> getUsedVirtualEntities() {
		return Collections.unmodifiableSet(_usedVEs);
	}

	public void setUsedVirtualEntities(Set<VirtualEntity> usedVEs) {
		_usedVEs = SAEnvUtil.saCopyVESet(usedVEs, false);
	}

	public Set<VirtualEntity> getAddedVirtualEntities() {
		return Collections.unmodifiableSet(_addedVEs);
	}

	public void setAddedVirtualEntities(Environment env, Set<VirtualEntity> addedVEs, VirtualEntityID vscID) {
		_addedVEs = SAEnvUtil.saCopyVESet(addedVEs, false);
	}

	public Set<VirtualEntity> getRemovedVirtualEntities() {
		return Collections.unmodifiableSet(_removedVEs);
	}

	public void setRemovedVirtualEntities(Set<VirtualEntity> removedVEs) {
		_removedVEs = SAEnvUtil.saCopyVESet(removedVEs, false);
	}

	public Set<VirtualEntityGroup> getUsedVirtualEntityGroups() {
		return Collections.unmodifiableSet(_usedVEGs);
	}

	public void setUsedVirtualEntityGroups(Set<VirtualEntityGroup> usedVEGs) {
		_usedVEGs = SAEnvUtil.saCopyVEGSet(usedVEGs, false);
	}
	
	public Set<VirtualEntityGroup> getAddedVirtualEntityGroups() {
		return Collections.unmodifiableSet(_addedVEGs);
	}
	
	public void setAddedVirtualEntityGroups(Set<VirtualEntityGroup> addedVEGs) {
		_addedVEGs = SAEnvUtil.saCopyVEGSet(addedVEGs, false);
	}
	
	public Set<VirtualEntityGroup> getRemovedVirtualEntityGroups() {
		return Collections.unmodifiableSet(_removedVEGs);
	}

	public void setRemovedVirtualEntityGroups(Set<VirtualEntityGroup> removedVEGs) {
		_removedVEGs = SAEnvUtil.saCopyVEGSet(removedVEGs, false);
	}

	/**
	 * Builds a new SAPlacement from the stored placement on each call, so the caller never holds
	 * the field itself.
	 */
	public Placement getUsedCurrentPlacement() {
		return new SAPlacement(_usedCurrentPlacement, false, false);
	}

	/**
	 * Stores an SAPlacement whatever subtype clear() had put there, which keeps the casts in
	 * compute() valid.
	 */
	public void setUsedCurrentPlacement(Placement usedCurrentPlacement) {
		_usedCurrentPlacement = new SAPlacement(usedCurrentPlacement, false, false);
	}

	public Placement getUsedTargetPlacement() {
		return new SAPlacement(_usedTargetPlacement, false, false);
	}

	public void setUsedTargetPlacement(Placement usedTargetPlacement) {
		_usedTargetPlacement = new SAPlacement(usedTargetPlacement, false, false);
	}
	
	/**
	 * Steps run in a fixed order: groups are added before entities, and entities are removed
	 * before groups. Placement elements move last, once the added entities exist. The flag is
	 * passed through to every projectable call.
	 */
	public void applyPlanImpact(ProjectableEnvironment env,
			boolean mayAlreadyHaveBeenDone) {
		applyAddedVEGs(env, mayAlreadyHaveBeenDone);
		applyAddedVEs(env, mayAlreadyHaveBeenDone);
		applyRemovedVEs(env, mayAlreadyHaveBeenDone);
		applyRemovedVEGs(env, mayAlreadyHaveBeenDone);
		applyChangePELs(env, mayAlreadyHaveBeenDone);
	}

	// PlanCoverage interface extension
	protected void applyAddedVEs(ProjectableEnvironment env, boolean mayAlreadyHaveBeenDone) {
		ProjectableVirtualConfiguration pvc = env.getVirtualConfiguration();
		for (VirtualEntity ve : _addedVEs) {
			// An entity that already exists is skipped without error; the group and removal steps
			// below likewise skip existing or missing elements.
			try {
				pvc.addVirtualEntity(ve, mayAlreadyHaveBeenDone);
			} catch (ProjectableEnvironment.ElementAlreadyExistsException e) { 
			}
		}
	}

	protected void applyAddedVEGs(ProjectableEnvironment env, boolean mayAlreadyHaveBeenDone) {
		ProjectableVirtualConfiguration pvc = env.getVirtualConfiguration();
		for (VirtualEntityGroup veg : _addedVEGs) {
			try {
				pvc.addVirtualEntityGroup(veg, mayAlreadyHaveBeenDone);
			} catch (ProjectableEnvironment.ElementAlreadyExistsException e) { 
			}
		}
	}

	protected void applyRemovedVEs(ProjectableEnvironment env, boolean mayAlreadyHaveBeenDone) {
		ProjectableVirtualConfiguration pvc = env.getVirtualConfiguration(); 
		for (VirtualEntity ve : _removedVEs) {
			try {
				pvc.removeVirtualEntity(ve, mayAlreadyHaveBeenDone);
			} catch (ProjectableEnvironment.ElementDoesNotExistException e) { 
			}
		}
	}

	protected void applyRemovedVEGs(ProjectableEnvironment env, boolean mayAlreadyHaveBeenDone) {
		ProjectableVirtualConfiguration pvc = env.getVirtualConfiguration(); 
		for (VirtualEntityGroup veg : _removedVEGs) {
			try {
				pvc.removeVirtualEntityGroup(veg, mayAlreadyHaveBeenDone);
			} catch (ProjectableEnvironment.ElementDoesNotExistException e) { 
			}
		}
	}

	protected void applyChangePELs(ProjectableEnvironment env, boolean mayAlreadyHaveBeenDone) {
		ProjectablePlacement pp = env.getPlacement();
		Set<VirtualEntity> changedVEs = new HashSet<VirtualEntity>(_usedVEs);
		changedVEs.addAll(_addedVEs);
		// Only used and added entities are visited. For each, the current element is removed and
		// the target element added, so an entity with no element in _usedTargetPlacement ends up
		// unplaced. Unlike the steps above, a missing or duplicate element here is rethrown
		// unchecked.
		for (VirtualEntity ve : changedVEs) {
			VirtualEntityID veID = (VirtualEntityID)ve.getID();
			PlacementElement currPEL = pp.getVEPlacementElement(veID);
			if (currPEL != null) {
				try {
					pp.removePlacementElement(currPEL, mayAlreadyHaveBeenDone);
				} catch (ProjectableEnvironment.ElementDoesNotExistException e) { 
					throw new RuntimeException(e);
				}
			}
			PlacementElement targetPEL = _usedTargetPlacement.getVEPlacementElement(veID);
			if (targetPEL != null) {
				 try {
				   pp.addPlacementElement(targetPEL, mayAlreadyHaveBeenDone);
				 } catch (ProjectableEnvironment.ElementAlreadyExistsException e) { 
					   throw new RuntimeException(e);
				 }
			}
		}
	}
	
	public void validatePlanEnvironment(IJobContext jobContext, Plan thePlan,
			Environment env, boolean softDontCare, boolean traceFFDC) throws StalePlanException {
		// The exception is built by the first failing check; later checks only add their findings
		// to it, so the single throw at the end reports every kind of staleness found.
		StalePlanException spe = null;
		// missing PE
		Set<PhysicalEntity> missingPEs = PlacementDiffUtil.getMissingPEs(env, _usedPEs);
		if (!missingPEs.isEmpty()) {
			if (spe == null) {
				String msg = "";
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addMissingPEs(missingPEs);
		}
		// missing VE
		Set<VirtualEntity> missingVEs = PlacementDiffUtil.getMissingVEs(env, _usedVEs);
		if (!missingVEs.isEmpty()) {
			if (spe == null) {
				String msg = "";
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addMissingVEs(missingVEs);
		}
		// changed VE
		Set<VirtualEntity> changedVEs = new HashSet<VirtualEntity>();
		// Changed entities are the used entities that getUnchangedVEs does not report; for
		// example, used {a, b} with only a unchanged yields {b}.
		changedVEs.addAll(_usedVEs);
		Set<VirtualEntity> unchanngedVEs = getUnchangedVEs(env);
		changedVEs.removeAll(unchanngedVEs);
		if (!changedVEs.isEmpty()) {
			if (spe == null) {
				String msg = "";
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addChangedVEs(changedVEs);
		}
		// present VE
		Set<VirtualEntity> presentVEs = PlacementDiffUtil.getPresentVEs(env, _addedVEs);
		if (!presentVEs.isEmpty() && !presentVEs.isEmpty()) {
			if (spe == null) {
				// Only this check supplies a message, and only when it is the first to fail; the
				// other checks leave it empty.
				String msg = "Plan is stale since it would add already existing VSes: " + SetUtil.stringify(presentVEs, " / ");
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addPresentVEs(presentVEs);
		}
		// missing VEG
		Set<VirtualEntityGroup> missingVEGs = PlacementDiffUtil.getMissingVEGs(env, _usedVEGs);
		if (!missingVEGs.isEmpty()) {
			if (spe == null) {
				String msg = "";
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addMissingVEGs(missingVEGs);
		}
		// added VEG
		Set<VirtualEntityGroup> presentVEGs = PlacementDiffUtil.getPresentVEGs(env, _addedVEGs);
		if (!presentVEGs.isEmpty()) {
			if (spe == null) {
				String msg = "";
				spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			}
			spe.addPresentVEGs(presentVEGs);
		}
		// exception or not
		if (spe != null)
			throw spe;
	}

	/**
	 * Maps each placement element that PlacementDiffUtil reports as unchanged between the
	 * environment and the recorded current placement back to the environment's virtual entity with
	 * that element's VE ID.
	 */
	private Set<VirtualEntity> getUnchangedVEs(Environment env) {
		Set<PlacementElement> unchangedPELs = PlacementDiffUtil.getUnchangedPELs(env, _usedCurrentPlacement);
		HashSet<VirtualEntity> unchangedVEs = new HashSet<VirtualEntity>();
		for (PlacementElement pel : unchangedPELs) {
			unchangedVEs.add(env.getVirtualConfiguration().getVE(pel.getVEID()));
		}
		return unchangedVEs;
	}

	public String toString() {
		return PlacementDiffUtil.toString(this);
	}
}

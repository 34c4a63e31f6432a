/*
 * Extends the plan coverage with shadow physical entities taken from resilient placements. These
 * are the PEs marked as shadows in the current or target placement that are not already among the
 * used physical entities. Their placement elements on both sides are kept apart from the used
 * ones, and the PE and placement getters merge them back in. Validation checks the shadows first,
 * then runs the base checks.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.standalone.util.PlacementDiffUtil;
import com.ibm.vrps.standalone.util.SAEnvUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *  A PlanCoverage manages the set of PEs used in a plan and its placements both
 *  on the current Environement and the Environement that would result from
 *  applying such a plan
 *
 */

public class SimpleResilientPlanCoverage extends SimplePlanCoverage {	
	/**
	 * Shadow PEs of the current and target placements minus the used PEs, so after construction
	 * this set and _usedPEs do not overlap.
	 */
	protected Set<PhysicalEntity> _shadowPEs;
	protected Placement _currentShadowPlacement;
	protected Placement _targetShadowPlacement;
	
	public void setCurrentShadowPlacement(Placement currentShadowPlacement) {
		_currentShadowPlacement = new SAPlacement(currentShadowPlacement, false, false);
	}

	public void setTargetShadowPlacement(Placement targetShadowPlacement) {
		_targetShadowPlacement = new SAPlacement(targetShadowPlacement, false, false);
	}

	public void setShadowPhysicalEntities(Set<PhysicalEntity> shadowPEs) {
		_shadowPEs = SAEnvUtil.saCopyPESet(shadowPEs, false);
	}

	
	public SimpleResilientPlanCoverage(Environment env, Plan plan, ResilientPlacement targetPlacement) {
		// The base constructor has already run compute(), so _usedPEs is filled before it is used
		// below to filter the shadows.
		super(env, plan, targetPlacement);
		
		Set<PhysicalEntityID> usedPEIDs = EnvUtil.IDsOf(new PhysicalEntityID[0], _usedPEs);
		
		// The environment's placement must be a ResilientPlacement for this cast to succeed.
		Set<PhysicalEntityID> currentShadowPEIDs = EnvUtil.shadowPEsOfPlacement((ResilientPlacement)env.getPlacement());
		currentShadowPEIDs.removeAll(usedPEIDs);
		
		Set<PhysicalEntityID> targetShadowPEIDs = EnvUtil.shadowPEsOfPlacement(targetPlacement);
		targetShadowPEIDs.removeAll(usedPEIDs);
		
		// For example, current shadows {p1, p2}, target shadows {p2, p3} and used {p1} give {p2,
		// p3}.
		Set<PhysicalEntityID> shadowPEIDs = new HashSet<PhysicalEntityID>(currentShadowPEIDs);
		shadowPEIDs.addAll(targetShadowPEIDs);
		_shadowPEs = EnvUtil.getPEsByIDs(env, shadowPEIDs);
		
		// Unlike the base placements, these are plain SAPlacement objects built without the
		// ensemble name; each holds the elements of every shadow PE on its side.
		_currentShadowPlacement = new SAPlacement();
		((SAPlacement)_currentShadowPlacement).addPlacementElements(EnvUtil.getPELsOfPEIDs(env.getPlacement(), shadowPEIDs));
		_targetShadowPlacement = new SAPlacement();
		((SAPlacement)_targetShadowPlacement).addPlacementElements(EnvUtil.getPELsOfPEIDs(targetPlacement, shadowPEIDs));
	}
	
// PlanCoverage interface
	public Set<PhysicalEntity> getUsedPhysicalEntities() {
		// Shadow PEs are reported as used here, while the stored _usedPEs set stays without them.
		Set<PhysicalEntity> extUsedPEs = new HashSet<PhysicalEntity>(_usedPEs);
		extUsedPEs.addAll(_shadowPEs);
		return Collections.unmodifiableSet(extUsedPEs);
	}
	
	public ResilientPlacement getUsedCurrentPlacement() {
		// Joins the elements of _usedCurrentPlacement, whichever placement type the setter stored,
		// with the current shadow elements.
		SAResilientPlacement retPl = new SAResilientPlacement(_ensembleId);
		retPl.addPlacementElements(_usedCurrentPlacement.getPlacementElements());
		retPl.addPlacementElements(_currentShadowPlacement.getPlacementElements());
		return retPl;
	}

	public ResilientPlacement getUsedTargetPlacement() {
		SAResilientPlacement retPl = new SAResilientPlacement(_ensembleId);
		retPl.addPlacementElements(_usedTargetPlacement.getPlacementElements());
		retPl.addPlacementElements(_targetShadowPlacement.getPlacementElements());
		return retPl;
	}
	
	/**
	 * Only the base steps run, so the shadow placements are not applied to the environment.
	 */
	public void applyPlanImpact(ProjectableEnvironment env,
			boolean mayAlreadyHaveBeenDone) {
		super.applyPlanImpact(env, mayAlreadyHaveBeenDone);
	}

	// Extended to check the shadow PE usage validity
	public void validatePlanEnvironment(IJobContext jobContext, Plan thePlan,
			Environment env, boolean softDontCare, boolean traceFFDC) throws StalePlanException {
		// shadows missing
		Set<PhysicalEntity> missingPEs = PlacementDiffUtil.getMissingPEs(env, _shadowPEs);
		// Each shadow check throws at once with its own message instead of joining the base
		// exception, and softDontCare turns both checks off. The base checks run only when neither
		// throws.
		if (!missingPEs.isEmpty() && !softDontCare) {
			String msg = "Missing shadow PEs: " + SetUtil.stringify(missingPEs);
			StalePlanException spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			throw spe;
		}

		// shadow invalid
		Set<PhysicalEntity> invalidPEs = PlacementDiffUtil.getInvalidPlacementPEs(env, _currentShadowPlacement, _shadowPEs);
		if (!invalidPEs.isEmpty() && !softDontCare) {
			String msg = "Invalid placement shadow PEs: " + SetUtil.stringify(invalidPEs);
			StalePlanException spe = StalePlanException.buildStalePlanException(jobContext, thePlan, msg, true);
			throw spe;
		}
		
		super.validatePlanEnvironment(jobContext, thePlan, env, softDontCare, traceFFDC);
	}

}

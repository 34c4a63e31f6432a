package com.ibm.vrps.standalone.util;

import com.ibm.avsm.planning.iface.PlanCoverage;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Set differences between the environment's current placement and a target placement. Results are
 * new HashSets, and matching relies on the equals and hashCode of the element and ID types.
 */
public class PlacementDiffUtil {
	
	public static Set<PlacementElement> getUnchangedPELs(Environment env, Placement targetPlacement){
		Set<PlacementElement> retSet = new HashSet<PlacementElement>(env.getPlacement().getPlacementElements());
		retSet.retainAll(targetPlacement.getPlacementElements());
		return retSet;
	}

	public static Set<PlacementElement> getAddedPELs(Environment env, Placement targetPlacement){
		Set<PlacementElement> retSet = new HashSet<PlacementElement>(targetPlacement.getPlacementElements());
		retSet.removeAll(env.getPlacement().getPlacementElements());
		return retSet;
	}
	
	public static Set<PlacementElement> getRemovedPELs(Environment env, Placement targetPlacement){
		Set<PlacementElement> retSet = new HashSet<PlacementElement>(env.getPlacement().getPlacementElements());
		retSet.removeAll(targetPlacement.getPlacementElements());
		return retSet;
	}
	
	public static Set<VirtualEntityID> getUnchangedVEIDs(Environment env, Placement targetPlacement){
		// Starts with VEs whose placement elements are identical in both placements.
		Set<VirtualEntityID> retSet = EnvUtil.placedVEsOf(getUnchangedPELs(env, targetPlacement));
		
		//Let's add also those VEIDs that are unplaced in both the current placement and the target placement
		Set<VirtualEntityID> currentUnplacedVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		currentUnplacedVEIDs.removeAll(env.getPlacement().getPlacedVEIDs());
		//Now currentUnplaccedVEIDs contains unplaced VEIDs from the current placement
		
		Set<VirtualEntityID> targetUnplacedVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		currentUnplacedVEIDs.removeAll(targetPlacement.getPlacedVEIDs());
		//Now currentUnplacedVEIDs also excludes VEIDs placed in the target placement
		
		currentUnplacedVEIDs.retainAll(targetUnplacedVEIDs);
		//Now current UnplacedVEIDs contains only those VEIDs which are unplaced in the current placement and also unplaced in 
		//the target placement.
		//we can add these to the set of unchangedVEIDs as they were indeed unchanged in the transition!
		
		retSet.addAll(currentUnplacedVEIDs);
		
		return retSet;
	}
	
	public static Set<VirtualEntityID> getPlacedVEIDs(Environment env, Placement targetPlacement){
		Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>(targetPlacement.getPlacedVEIDs());
		// VEs that are placed in the target but not currently placed.
		retSet.removeAll(env.getPlacement().getPlacedVEIDs());
		return retSet;
	}
	
	public static Set<VirtualEntityID> getUnplacedVEIDs(Environment env, Placement targetPlacement){
		Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>(env.getPlacement().getPlacedVEIDs());
		// VEs that are currently placed but not placed in the target.
		retSet.removeAll(targetPlacement.getPlacedVEIDs());
		return retSet;
	}
	
	/**
	 * Calculates the set of placed VE IDs that were still placed (maybe in a different way) in the target placement.
	 * @param env
	 * @param targetPlacement
	 * @return
	 */
	public static Set<VirtualEntityID> getRemainedPlacedVEIDs(Environment env, Placement targetPlacement){
		Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>(targetPlacement.getPlacedVEIDs());
		retSet.retainAll(env.getPlacement().getPlacedVEIDs());
		return retSet;
	}
	
	/**
	 * Calculates the set of VE IDs which were manipulated (directly or indirectly) between the current placement
	 * and the target placement.
	 * @param env
	 * @param targetPlacement
	 * @return
	 */
	public static Set<VirtualEntityID> getManipulatedVEIDs(Environment env, Placement targetPlacement){
		Set<VirtualEntityID> retSet = getRemainedPlacedVEIDs(env, targetPlacement);
		// A VE counts as manipulated when it is placed in both placements but its element differs,
		// for example because it moved to another PE or its allocation changed.
		retSet.removeAll(EnvUtil.placedVEsOf(getUnchangedPELs(env, targetPlacement)));
		return retSet;
	}
	
	public static Set<PhysicalEntityID> getManipulatedPEIDs(Environment env, Placement targetPlacement){
		// A moved VE contributes both its old PE, from the removed element, and its new PE, from
		// the added element.
		Set<PhysicalEntityID> retSet = EnvUtil.placedPEsOf(getAddedPELs(env, targetPlacement));
		retSet.addAll(EnvUtil.placedPEsOf(getRemovedPELs(env, targetPlacement)));
		return retSet;
	}
	
	public static Placement getCurrentPlacementOfManipulatedPEs(Environment env, Placement targetPlacement){
		SAPlacement sapl = new SAResilientPlacement(env.getEnvironmentName());
		Set<PhysicalEntityID> mPEIDs = getManipulatedPEIDs(env, targetPlacement);
		// Takes elements from the environment's current placement, limited to the PEs touched by
		// the transition.
		Set<PlacementElement> pepl = EnvUtil.getPELsOfPEIDs(env.getPlacement(), mPEIDs);
		sapl.addPlacementElements(pepl);
		return sapl;
	}
	
	public static Placement getTargetPlacementOfManipulatedPEs(Environment env, Placement targetPlacement){
		SAPlacement sapl = new SAResilientPlacement(env.getEnvironmentName());
		Set<PhysicalEntityID> mPEIDs = getManipulatedPEIDs(env, targetPlacement);
		// Takes elements from the target placement, limited to the same PEs as the
		// current-placement variant.
		Set<PlacementElement> pepl = EnvUtil.getPELsOfPEIDs(targetPlacement, mPEIDs);
		sapl.addPlacementElements(pepl);
		return sapl;
	}
	
	public static Set<PhysicalEntity> getPresentPEs(Environment env, Set<PhysicalEntity> peSet){
		Set<PhysicalEntityID> peIDs = EnvUtil.IDsOf(new PhysicalEntityID[]{}, peSet);
		Set<PhysicalEntityID> allPEIDs = EnvUtil.allPEIDs(env.getPhysicalConfiguration());
		peIDs.retainAll(allPEIDs);
		// Returns the environment's own entity objects for the matching IDs, not the instances
		// passed in.
		return EnvUtil.getPEsByIDs(env, peIDs);
	}
	
	public static Set<PhysicalEntity> getMissingPEs(Environment env, Set<PhysicalEntity> peSet){
		Set<PhysicalEntityID> missingPEIDs = EnvUtil.IDsOf(new PhysicalEntityID[]{}, peSet);
		missingPEIDs.removeAll(EnvUtil.IDsOf(new PhysicalEntityID[]{}, getPresentPEs(env,peSet)));
		// Returns the caller's instances whose IDs are absent from the physical configuration.
		return EnvUtil.subsetByPEIDs(missingPEIDs, peSet);
	}

	public static Set<VirtualEntity> getPresentVEs(Environment env, Set<VirtualEntity> veSet){
		return PlacementDiffUtil.getPresentVEs(env, veSet, false);
	}
	
	public static Set<VirtualEntity> getPresentVEs(Environment env, Set<VirtualEntity> veSet, boolean filterOutDeployingVEs){
		Set<VirtualEntityID> veIDs = EnvUtil.IDsOf(new VirtualEntityID[]{}, veSet);
		Set<VirtualEntityID> allVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		veIDs.retainAll(allVEIDs);
		Set<VirtualEntity> presentVEs = EnvUtil.getVEsByIDs(env, veIDs);
		if(filterOutDeployingVEs){
			Set<VirtualEntity> deployedVEs = new HashSet<VirtualEntity>();
			for(VirtualEntity nextVe : presentVEs){
				// Every VE is cast to VSInfo when filtering, so any other VirtualEntity type
				// throws ClassCastException. VEs whose host ID equals this exact text are dropped.
				if( ! (((VSInfo)nextVe).getHsId().equals("Not allocated to any host for now"))){
					deployedVEs.add(nextVe);
				}
			}
			return deployedVEs;
		}
		else{
			return presentVEs;
		}
	}
	
	public static Set<VirtualEntity> getMissingVEs(Environment env, Set<VirtualEntity> veSet){
		Set<VirtualEntityID> missingVEIDs = EnvUtil.IDsOf(new VirtualEntityID[]{}, veSet);
		missingVEIDs.removeAll(EnvUtil.IDsOf(new VirtualEntityID[]{}, getPresentVEs(env,veSet)));
		return EnvUtil.subsetByVEIDs(missingVEIDs, veSet);
	}

	public static Set<VirtualEntityGroup> getPresentVEGs(Environment env, Set<VirtualEntityGroup> vegSet){
		Set<VirtualEntityID> vegIDs = EnvUtil.IDsOf(new VirtualEntityID[]{}, vegSet);
		Set<VirtualEntityID> allVEGIDs = EnvUtil.allVEGIDs(env.getVirtualConfiguration());
		vegIDs.retainAll(allVEGIDs);
		return EnvUtil.getVEGsByIDs(env, vegIDs);
	}
	
	public static Set<VirtualEntityGroup> getMissingVEGs(Environment env, Set<VirtualEntityGroup> vegSet){
		Set<VirtualEntityID> missingVEGIDs = EnvUtil.IDsOf(new VirtualEntityID[]{}, vegSet);
		missingVEGIDs.removeAll(EnvUtil.IDsOf(new VirtualEntityID[]{}, getPresentVEGs(env,vegSet)));
		return EnvUtil.subsetByVEGIDs(missingVEGIDs, vegSet);
	}
	
	/**
	 * find all PEs inside the given set whose placement elements in the current placement doesn't match their 
	 * placement elements in the used current placement.
	 * @param usedCurrentPlacement The placement that was used to calculate the solution
	 * @param peSet
	 * @return a subset of peSet
	 */
	public static Set<PhysicalEntity> getInvalidPlacementPEs(Environment env, Placement usedCurrentPlacement, Set<PhysicalEntity> peSet){
		Set<PhysicalEntity> retSet = new HashSet<PhysicalEntity>();
		Placement currentPlacement = env.getPlacement();
		
		for (PhysicalEntity pe : peSet) {
			PhysicalEntityID peID = (PhysicalEntityID) pe.getID();
			Set<PlacementElement> currentPEPELs = currentPlacement.getPlacementElementsByPE(peID);
			Set<PlacementElement> usedCurrentPEPELs = usedCurrentPlacement.getPlacementElementsByPE(peID);
			
			// A PE is flagged only when its current placement holds an element that the used
			// placement lacks. Elements removed since the used placement was taken do not flag it.
			if(!usedCurrentPEPELs.containsAll(currentPEPELs)){
				retSet.add(pe);
			}
		}
		
		return retSet;
	}
	
	/**
	 * find all new VEs created on the PEs given by their IDs in the PE set. The new VEs are found in the output placement,
	 * that did not belong to that PE in the current placement. 
	 * @param env
	 * @param newPlacment The placement that was used to calculate the solution
	 * @param peSet Set of PE IDs;
	 * @return A set of VE IDs, as described above.
	 */
	public static Set<VirtualEntityID> getNewVEsOnPEs(Environment env, Placement newPlacment, Set<PhysicalEntityID> peSet){
		Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>();
		Placement currentPlacement = env.getPlacement();
		Set<PlacementElement> newPELs = null;
		Set<PlacementElement> currentPELs = null;
		for (PhysicalEntityID peID : peSet) {
			currentPELs = currentPlacement.getPlacementElementsByPE(peID);
			newPELs = newPlacment.getPlacementElementsByPE(peID);
			//Now remove all existing PELs to left only with new PELs
			newPELs.removeAll(currentPELs);
			//Now all remaining PELs are new. We need to add those VEIDs
			for(PlacementElement newPEL : newPELs){
				retSet.add(newPEL.getVEID());
			}
		}
		return retSet;
	}
	
	public static String toString(PlanCoverage pc) {
		StringBuffer sb = new StringBuffer();
		sb.append("Used PEs={" + SetUtil.stringify(EnvUtil.IDsOf(new PhysicalEntityID[]{}, pc.getUsedPhysicalEntities())) + "} ");
		sb.append("Used VEs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getUsedVirtualEntities())) + "} ");
		sb.append("Added VEs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getAddedVirtualEntities())) + "} ");
		sb.append("Removed VEs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getRemovedVirtualEntities())) + "} ");
		sb.append("Used VEGs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getUsedVirtualEntityGroups())) + "} ");
		sb.append("Added VEGs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getAddedVirtualEntityGroups())) + "} ");
		sb.append("Removed VEGs={" + SetUtil.stringify(EnvUtil.IDsOf(new VirtualEntityID[]{}, pc.getRemovedVirtualEntityGroups())) + "} ");
		sb.append("\nUsed Current Placement={" + EnvUtil.placementToString(pc.getUsedCurrentPlacement()) + "}");
		sb.append("\nUsed Target Placement={" + EnvUtil.placementToString(pc.getUsedTargetPlacement()) + "}\n");
		return sb.toString();
	}
}

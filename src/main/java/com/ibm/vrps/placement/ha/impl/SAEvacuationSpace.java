/*
 * Tracks one host's spare capacity as a budget that VEs can be tentatively placed into and taken
 * out of. Each VE's reservation is built from its minimum demand advice plus its residual capacity
 * and converted to host demands through ReservationDemands. That demand is checked against the
 * remaining capacity and against may-not-locate and may-not-collocate advice. place then subtracts
 * it, and unplace adds it back. fits runs the same checks without changing state, so callers can
 * probe a VE before committing it.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.ensemble.common.populationadvisor.pubint.IPopulationAdvisorService;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceDemands;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiColocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiLocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowCapacityException;
import com.ibm.vrps.placement.ha.iface.EvacuationSpace;
import com.ibm.vrps.resources.ReservationDemands;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the reduced virtual entity view of a host's unused and shadow resources.
 */
public class SAEvacuationSpace implements EvacuationSpace {

	/**
	 * Remaining capacity, lowered by place and raised again by unplace.
	 */
	private ResourceValues currentCapacities;
	private Set<VirtualEntityID> placedVEIds;
	private PhysicalEntity associatedPE;
	private Set<VirtualEntityID> residentVEIds;
	/**
	 * Holds the demand subtracted for each placed VE, so unplace restores exactly that amount
	 * rather than recomputing it from the current advice.
	 */
	private Map<VirtualEntityID, ResourceValues> resourceMap;
	
	public SAEvacuationSpace(PhysicalEntity associatedPE, Set<VirtualEntityID> residentVEIds, ResourceValues initialCapacities) {
		this.placedVEIds = new HashSet<VirtualEntityID>();
		this.residentVEIds = new HashSet<VirtualEntityID>();
		this.resourceMap = new HashMap<VirtualEntityID, ResourceValues>();
		
		currentCapacities = new ResourceValues(initialCapacities);
		this.associatedPE = associatedPE;
		this.residentVEIds.addAll(residentVEIds);
	}

    /**
     * Copy Constructor
     * 
     * @param other
     */
    public SAEvacuationSpace(SAEvacuationSpace other) {
		// The copy takes the other space's remaining capacities, host and residents, but starts
		// with no placed VEs and an empty resource map, so VEs placed in the source cannot be
		// unplaced from the copy.
		this.placedVEIds = new HashSet<VirtualEntityID>();
		this.residentVEIds = new HashSet<VirtualEntityID>();
		this.resourceMap = new HashMap<VirtualEntityID, ResourceValues>();

		currentCapacities = new ResourceValues(other.currentCapacities);
		this.associatedPE = other.associatedPE;
		this.residentVEIds.addAll(other.residentVEIds);
    }


	/**
	 * Checks capacity first, then anti-location, then anti-collocation, and returns false instead
	 * of throwing; it never changes the space's state.
	 */
	@Override
	public boolean fits(VirtualEntityID vid, ResilientPlacement newPlacement, AdviceRepository ar) {
		//Builds it as demands as so the stakeholder value can be factored into expanding bigger than reality 
		ResourceValues veReservations = buildVEReservations(vid, ar);
		ResourceDemands rd = new ReservationDemands( veReservations );
		ResourceValues veDemands = rd.getDemands(associatedPE);
		
		if (!currentCapacities.noLowerThan(veDemands)) return false;
		if (isAntilocated(vid, ar)) return false;
		if (isAnticolocated(vid, ar, newPlacement)) return false;
		return true;
				
	}

	
	/**
	 * Unlike ResilienceUtils.buildVEReservations, this merges the minimum demand elements with
	 * augmentToFit instead of summing them, then adds the VE's residual capacity.
	 */
	private ResourceValues buildVEReservations(VirtualEntityID vid, AdviceRepository ar) {
		Set<VirtualEntityID> VEIDs = new HashSet<VirtualEntityID>();
		VEIDs.add(vid);	
	
		Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		aeTypes.add(AdviceElementType.MIN_DEMAND_AE);

		Set<AdviceElement> constraints = ar.getAdviceElements(aeTypes, VEIDs, null, null);
		ResourceValues reservations = new ResourceValues();
	
		for (AdviceElement nextAE : constraints) {		
			reservations = reservations.augmentToFit(((MinimumResourceDemandAdviceElement)nextAE).getResourceDemand());
		}
		
		ResourceValues residuals = SAAdviceUtil.getTotalResidualCapacity(VEIDs, ar);

		reservations = reservations.add(residuals);
		return reservations;
	}
	
	
	@Override
	public Set<VirtualEntityID> placedVEs() {
		return placedVEIds;
	}


	@Override
	public void place(VirtualEntityID vid, AdviceRepository ar, Placement newPl) throws ShadowCapacityException,ShadowAntiLocationException,ShadowAntiColocationException {
		// The demand is recomputed here rather than taken from an earlier fits call, so place does
		// not rely on fits having been called first.
		ResourceDemands rd = new ReservationDemands(buildVEReservations(vid, ar));
		ResourceValues veDemands = rd.getDemands(associatedPE);
	    if(currentCapacities.noLowerThan(veDemands)) {
	    	  // Check AntiLocation constraint
	    	  if (isAntilocated(vid,ar)) {
	    		  throw new ShadowAntiLocationException((PhysicalEntityID)associatedPE.getID(),vid);
	    	  }
	    	  if (isAnticolocated(vid,ar,newPl)) {
	    		  throw new ShadowAntiColocationException(vid);
	    	  }
	    		  
		      // These three updates go together: the map entry recorded here is what unplace later
		      // adds back to currentCapacities.
		      placedVEIds.add(vid);
		      resourceMap.put(vid, veDemands);
		      currentCapacities = currentCapacities.subtract(veDemands);

		      return;
	    } else {
		      // The shortfall is computed on a separate ResourceValues, so currentCapacities is
		      // left unchanged when the VE is rejected; the exception carries capacity minus
		      // demand.
		      ResourceValues cloneRv = new ResourceValues(currentCapacities);
              cloneRv = cloneRv.subtract(veDemands);
              cloneRv.getMissingGap();

	    	  throw new ShadowCapacityException(cloneRv);
	    }
	}


	 /**
	  * Collocation is judged against the VEs that newPl places on this host, not against
	  * placedVEIds, so VEs placed only in this space are not considered.
	  */
	 private boolean isAnticolocated(VirtualEntityID vid, AdviceRepository ar, Placement newPl) {
		// Get all the AntiColocation AE's for this VID
		Set<VirtualEntityID> VEIDs = new HashSet<VirtualEntityID>();
		VEIDs.add(vid);	
		Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		aeTypes.add(AdviceElementType.MAY_NOT_COLLOCATE_AE);
		Set<AdviceElement> antiCollocations = ar.getAdviceElements(aeTypes, VEIDs, null, null);
		
		Set<VirtualEntityID> newlyPlaceVeSet = EnvUtil.placedVEsOf(newPl, (PhysicalEntityID)getAssociatedPE().getID() );
		
		for (AdviceElement nextAe : antiCollocations) {
			// See if any of the associated VEs are present on the associated host
			Set<VirtualEntityID> aeAssociatedVes = nextAe.getVirtualEntityIDs();
			aeAssociatedVes.retainAll(newlyPlaceVeSet);
			// Any overlap between an element's VE IDs and the VEs hosted there is enough to report
			// a conflict.
			if (aeAssociatedVes.size()>0) return true;
		}
		
		return false;
	 }

	 
	/**
	 * The repository query is narrowed to this host, so only may-not-locate advice naming it
	 * counts; once population advisor advice is dropped, any remaining element means vid may not
	 * go here.
	 */
	private boolean isAntilocated(VirtualEntityID vid, AdviceRepository ar) {
		 Set<VirtualEntityID> VEIDs = new HashSet<VirtualEntityID>();
		 VEIDs.add(vid);
		 
		 Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		 aeTypes.add(AdviceElementType.MAY_NOT_LOCATE_AE);
		 
		 Set<PhysicalEntityID> associatedPEIdSet = new HashSet<PhysicalEntityID>();
		 associatedPEIdSet.add((PhysicalEntityID)associatedPE.getID());
		 Set<AdviceElement> antiLocationAEs = ar.getAdviceElements(aeTypes, VEIDs, associatedPEIdSet, null);

		 // Filter out the PA's AntiLocation advice
		 antiLocationAEs = SAResilientPlacement.filterOutAEsFromSpecificAdvisor(antiLocationAEs, IPopulationAdvisorService.ADVISOR_ID);
		
		 return (antiLocationAEs.size()>0);
	 }


	@Override
	public boolean unplace(VirtualEntityID vid, Set<AdviceElement> aes, Environment env) {
		// A VE that was not placed in this space returns false and leaves the capacity unchanged.
		if (placedVEIds.remove(vid)) {
			ResourceValues theResourceValues = resourceMap.get(vid);
			resourceMap.remove(vid);
			currentCapacities = currentCapacities.add(theResourceValues);

			//TODO: check to see if we need to add this back into the anti-colocated or anti-located set
			return true;
		} else {
			return false;
		}
	}

	@Override
	public PhysicalEntity getAssociatedPE() {
		return associatedPE;
	}


	@Override
	public String toString() {
		return "SAEvacuationSpace [associatedPEId=" + associatedPE + ", currentCapacities=" + 
			   currentCapacities + ", placedVEIds=" + SetUtil.stringify(placedVEIds) + ", residentVEIds=" +	
			   SetUtil.stringify(residentVEIds) + ", resourceMap=" + resourceMap + "]";
	}

}

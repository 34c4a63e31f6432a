/*
 * Static helpers that turn advice repository entries into per-host and per-VE figures for the
 * shadow placement code: which VEs an evacuation plan relocates to a host, a host's free resources
 * and residual overhead, VE reservations, and the VEs and hosts a set of VEs must avoid. Each
 * query builds a small advice type filter and asks the AdviceRepository, passing null for the
 * filter dimensions it does not use. It then folds the returned elements into a ResourceValues or
 * an ID set. Single-VE overloads wrap the ID in a set and delegate to the set forms.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.ensemble.common.populationadvisor.pubint.IPopulationAdvisorService;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;

public class ResilienceUtils {

	/** Method to inform us, if a given host has any VE's currently being relocated to it
	 * @param theHost
	 * @param pl
	 * @return the VEs whose relocation target is theHost
	 */
	public static Set<VirtualEntityID> relocatingTo(PhysicalEntityID theHost, ResilientPlacement pl) {

		HashSet<VirtualEntityID> relocatingSet = new HashSet<VirtualEntityID>();

		// Only the cached evacuation plan is consulted; when there is none the result is an empty
		// set rather than null.
		PEEvacuationPlan evacPlan = pl.getCachedEvacuationPlan();

		if (evacPlan!=null) {
			for (VirtualEntityID nextResilient : evacPlan.getProtectedVEs()) {
				// Calling equals on theHost means a protected VE with no relocation target is
				// simply skipped.
				if (theHost.equals(evacPlan.getRelocationTarget(nextResilient))) {
					relocatingSet.add(nextResilient);
				}
			}
		}

		return relocatingSet;
	}

	/**
	 * Free resources are total capacity less every placed VE's reservation and less the host
	 * overhead; for example, on a single resource, a capacity of 16 with two VEs reserving 4 and 3
	 * and an overhead of 1 leaves 8.
	 */
	public static ResourceValues computeHostFreeResources(PhysicalEntityID theHost, PhysicalConfiguration pc, VirtualConfiguration vc, Placement pl, AdviceRepository ar) {

		PhysicalEntity nextPe = pc.getPE(theHost);
		// Start from the total capacity, as the Min Demands and Residuals are removed below
		ResourceValues theHostCapacities = new ResourceValues(nextPe.getTotalCapacity());
		ResourceValues totalVirtualResourceValues = new ResourceValues();
		// Only VEs that the given placement puts on theHost are charged, so the result depends on
		// which placement is passed in.
		Set<VirtualEntityID> hostedVes = EnvUtil.placedVEsOf(pl, theHost);

		for (VirtualEntityID nextVeId : hostedVes) {
			// The reservations cover both the Min Demand and the Residual, so the total can be subtracted at once
			ResourceValues nextReservations = buildVEReservations(nextVeId, ar);
			totalVirtualResourceValues = totalVirtualResourceValues.add(nextReservations);
		}
		
		ResourceValues overheads = computeHostOverhead(theHost, ar);
		
		theHostCapacities = theHostCapacities.subtract(totalVirtualResourceValues);
		theHostCapacities = theHostCapacities.subtract(overheads);
	
		return theHostCapacities;
	}

	
	/**
	 * Collects the residual capacity advice attached to the host itself, with no VE filter, and
	 * folds each entry in with augmentToFit, unlike the summing done in buildVEReservations; a
	 * host with no such advice gets an empty overhead.
	 */
	public static ResourceValues computeHostOverhead(PhysicalEntityID theHost, AdviceRepository ar) {
		ResourceValues overheads = new ResourceValues();
		Set<AdviceElement> residualAeSet = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESIDUAL_CAPACITY_AE), null, SetUtil.setOf(PhysicalEntityID.class, theHost), null);

		for (AdviceElement nextResidualAE : residualAeSet) {
			Resource resourceToFit = ((ResidualCapacityAdviceElement)nextResidualAE).getResidualCapacity();
			overheads = overheads.augmentToFit(resourceToFit);
		}

		return overheads;
	}

	/**
	 * Single-VE form; the result covers only that VE's own advice.
	 */
	public static ResourceValues buildVEReservations(VirtualEntityID vid, AdviceRepository ar) {
		Set<VirtualEntityID> VEIDs = new HashSet<VirtualEntityID>();
		VEIDs.add(vid);	

		return buildVEReservations(VEIDs, ar);
	}


	/**
	 * A VE set's reservation is the sum of all its minimum demand advice plus the total residual
	 * capacity of the set; an empty set, or one with no advice, gives an empty ResourceValues.
	 */
	public static ResourceValues buildVEReservations(Set<VirtualEntityID> veIdSet, AdviceRepository ar) {
		Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		aeTypes.add(AdviceElementType.MIN_DEMAND_AE);

		Set<AdviceElement> constraints = ar.getAdviceElements(aeTypes, veIdSet, null, null);
		ResourceValues reservations = new ResourceValues();

		// Min Demands are summed up rather than augmented, so they add to the Residual Capacity reservation
		for (AdviceElement nextAE : constraints) {
			try {
				reservations = reservations.addResource(((MinimumResourceDemandAdviceElement)nextAE).getResourceDemand());
			} catch (NoSuchFieldException e) {
				// addResource declares the checked NoSuchFieldException, so it is rethrown
				// unchecked and callers need not declare it.
				throw new RuntimeException(e);
			}
		}
		// Add the Residuals to the Min Demands so the total can be subtracted
		// rather than subtracting them individually.
		ResourceValues residuals = SAAdviceUtil.getTotalResidualCapacity(veIdSet, ar);
		reservations = reservations.add(residuals);
		
		return reservations;
	}


	public static Set<VirtualEntityID> buildAntiCollocations(VirtualEntityID veId, AdviceRepository ar) {
		Set<VirtualEntityID> tmpSet = new HashSet<VirtualEntityID>();
		tmpSet.add(veId);

		return buildAntiCollocations(tmpSet, ar);
	}

	/**
	 * Returns the union of the VE IDs named by every may-not-collocate element that involves any
	 * VE in the set; IDs named by several elements appear once.
	 */
	public static Set<VirtualEntityID> buildAntiCollocations(Set<VirtualEntityID> veIdSet, AdviceRepository ar) {
		Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		aeTypes.add(AdviceElementType.MAY_NOT_COLLOCATE_AE);

		Set<AdviceElement> constraints = ar.getAdviceElements(aeTypes, veIdSet, null, null);
	
		//Accrue a set of the MAY_NOT_COLLOCATEs
		Set<VirtualEntityID> resultSet = new HashSet<VirtualEntityID>();
		for (AdviceElement nextAE : constraints) {		
			resultSet.addAll(((MayNotCollocateAdviceElement)nextAE).getVirtualEntityIDs());
		}
	
		return resultSet;
	}

	
	public static Set<PhysicalEntityID> buildAntiLocations(VirtualEntityID veId, AdviceRepository ar) {
		Set<VirtualEntityID> tmpSet = new HashSet<VirtualEntityID>();
		tmpSet.add(veId);

		return buildAntiLocations(tmpSet, ar);
	}

	/**
	 * Returns the union of the hosts named by may-not-locate advice for the set, leaving out
	 * advice that came from the population advisor.
	 */
	public static Set<PhysicalEntityID> buildAntiLocations(Set<VirtualEntityID> veIdSet, AdviceRepository ar) {
		Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
		aeTypes.add(AdviceElementType.MAY_NOT_LOCATE_AE);

		Set<AdviceElement> constraints = ar.getAdviceElements(aeTypes, veIdSet, null, null);
		
		// Filter out the MNL_AE's that came from the population advisor
		Set<AdviceElement> shadowRelevantConstraints = new HashSet<AdviceElement>();
		for (AdviceElement nextAe: constraints) {
			// An element is kept only when its advice element ID differs from the population
			// advisor's ID, so only constraints from other sources count as shadow-relevant.
			if (!nextAe.getAdviceElementID().equals(IPopulationAdvisorService.ADVISOR_ID)) {
				shadowRelevantConstraints.add(nextAe);
			}
		}
		
		//Accrue a set of the MAY_NOT_LOCATEs
		Set<PhysicalEntityID> resultSet = new HashSet<PhysicalEntityID>();
		for (AdviceElement nextAE : shadowRelevantConstraints) {
			resultSet.addAll(((MayNotLocateAdviceElement)nextAE).getPhysicalEntityIDs());
		}

		return resultSet;
	}
}

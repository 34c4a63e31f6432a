package com.ibm.vrps.placement.ha.impl;

import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.VirtualEntityIDComparator;
import com.ibm.vrps.placement.ha.exceptions.ShadowException;
import com.ibm.vrps.placement.ha.iface.ShadowVE;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents the complete set of shadow VEs protecting a given host at any
 * given supplied capacity reservation
 */
class AggregatedShadowsStructure {

	private Environment env;
	private AdviceRepository ar;
	private Set<ShadowVE> currentShadows = new HashSet<ShadowVE>();
	private ResourceValues maxShadowSize;
		
	/**
	 * Shadows start empty and are added only by the two protect methods.
	 */
	AggregatedShadowsStructure(Environment env, AdviceRepository ar, ResourceValues maxShadowSize) {
		this.env = env;
		this.ar = ar;
		this.maxShadowSize = maxShadowSize;
	}

	/**
	 * Adds a logical shadow instance to the currentShadows set to protect
	 * a non-placed VE
	 * @param deployId
	 * @throws ShadowException
	 */
	void protectANonPlacedVE(VirtualEntityID deployId) throws ShadowException {
		// Always adds a new shadow of its own for deployId, even when an existing shadow could
		// hold it.
		try {
			// Make a shadow for containing just that VEid
			Set<VirtualEntityID> tmpSet = new HashSet<VirtualEntityID>();
			tmpSet.add(deployId);
			ShadowVE newShadow = new ShadowVEImpl(tmpSet,env,ar,maxShadowSize);
	
			// Add the new shadow to the aggregated set.
			currentShadows.add(newShadow);
		} catch (ShadowException e) {
			throw e;
		}
		
		return;
	}

	/**
	 * This is the method where we utilize the very core of H.A. benefit and efficiency...
	 * @param resilientSet is the set of incoming resilient VEs for the host peId that are not already protected or
	 *  the set of residual resilient VEs for the host peId that were not found to fit into any current shadows
	 * @throws ShadowException 
	 */
	void protectAnotherSet(PhysicalEntityID peId, Set<VirtualEntityID> resilientSet) throws ShadowException {
		// Claim a local copy of the shadows so we have a utility global set
		Set<ShadowVE> copiedShadows = ShadowVEImpl.cloneSet(currentShadows);

		// This set will contain the total set of shadows that were created or changed during our test of the resilientSet
		Set<ShadowVE> usedShadows = new HashSet<ShadowVE>();

		// If the current shadow set is empty, we add a new one with no VEIds
		if (copiedShadows.size() == 0) {
			// Seeds an empty shadow so the first VE has a candidate to rank. It reaches
			// currentShadows only if some VE is put into it.
			ShadowVE newShadow = new ShadowVEImpl(new HashSet<VirtualEntityID>(), env, ar, maxShadowSize);
			copiedShadows.add(newShadow);
		}

		// Sort the resilient VEs so the biggest can be taken first
		TreeSet<VirtualEntityID> sortedResilientSet = new TreeSet<VirtualEntityID>(new VirtualEntityIDComparator(ar, null));
		sortedResilientSet.addAll(resilientSet);


		// Now for each resilient VE, we need to select the best fitting shadow
		while (!sortedResilientSet.isEmpty()) {
			// Get the biggest and best resilient VE to process
			VirtualEntityID nextResilient = sortedResilientSet.last();
			// last() is the largest VE under VirtualEntityIDComparator. Removing it shrinks the
			// set, so the loop ends after one pass per VE.
			sortedResilientSet.remove(nextResilient);
			

			// Define a new sorted set which uses the ShadowsComparator to sort them according to
			// least residual shadow size with same max EC
			SortedSet<ShadowVE> sortedShadowsSet = new TreeSet<ShadowVE>
				(new ShadowsComparator(nextResilient));
				// The set is rebuilt for each VE because the ShadowsComparator ordering depends on
				// nextResilient.
				sortedShadowsSet.addAll(copiedShadows);

				// Get the best fitting shadow
				ShadowVE bestShadow = sortedShadowsSet.first();
				double bestFitness = bestShadow.getFitnessCost(nextResilient);

				// Any fitness cost of 1000 or more sends the VE to a new shadow of its own instead
				// of the best-ranked one.
				if (bestFitness<ShadowVE.SHADOW_CREATION_THRESHOLD) {
					// If there is one, then we try and absorb it into the returned best fit shadow
					// ensuring we remove/re-add the shadow from/to the shadowsSet so the Ordered TreeSet
					// gets sorted correctly (only sorted on insertion)
					sortedShadowsSet.remove(bestShadow);
					// The VE is only tested here; it becomes part of the shadow when
					// makeTestedSetPermanent runs below.
					bestShadow.addTestedVE(nextResilient);
					usedShadows.add(bestShadow);
					sortedShadowsSet.add(bestShadow);
			} else {
				// If no anti-colocated fitting shadows were returned, we create a new shadow for this
				ShadowVE newShadow;
				Set<VirtualEntityID> tmpSet = new HashSet<VirtualEntityID>();
				tmpSet.add(nextResilient);
				try {
					newShadow = new ShadowVEImpl(tmpSet,env,ar,maxShadowSize);
					sortedShadowsSet.add(newShadow);
				} catch (ShadowException e) {
					throw e;
				}

				// The new shadow joins copiedShadows so that later, smaller VEs in this call can
				// be fitted into it.
				copiedShadows.add(newShadow);
				usedShadows.add(newShadow);
			}
		}

		// Make all the modified shadows permanent, so they can be used in our
		// returned set.
		for (ShadowVE nextShadow: usedShadows) {
			// Done only after every VE is assigned, so a ShadowException thrown mid-loop leaves no
			// tested set made permanent.
			nextShadow.makeTestedSetPermanent();
		}

		// Just add our used shadows to the master set, in place of the shadows they were copied
		// from (a copy keeps the id of its source)
		for (ShadowVE nextShadow : usedShadows) {
			currentShadows.removeIf(shadow -> shadow.getId().equals(nextShadow.getId()));
		}
		currentShadows.addAll(usedShadows);

		return;
	}

	/**
	 * Returns the live set, so callers' changes affect this structure.
	 */
	Set<ShadowVE> getShadowsSet() {
		return currentShadows;
	}
}

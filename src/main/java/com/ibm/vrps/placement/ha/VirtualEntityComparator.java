/*
 * Orders virtual entities by their reservation of one resource type, smallest first, and breaks
 * ties by comparing their standalone ID strings. Reservations come from
 * ResilienceUtils.buildVEReservations and are cached per ID for the comparator's lifetime. Each
 * instance therefore uses the reservation as it stood when that entity was first looked up.
 */
package com.ibm.vrps.placement.ha;

import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.impl.ResilienceUtils;

import java.util.Comparator;
import java.util.Hashtable;

public class VirtualEntityComparator implements Comparator<VirtualEntity> {

	private Hashtable<VirtualEntityID, Long> reservationsCache ;
	private AdviceRepository ar;
	private ResourceType compareResourceType;
	
	public VirtualEntityComparator(final AdviceRepository ar, final ResourceType compareResourceType) {
		this.ar = ar;
		this.compareResourceType = compareResourceType;  
		this.reservationsCache = new Hashtable<VirtualEntityID, Long>();
	}
	
	private double getReservation(final VirtualEntityID veId) {
		 Long theReservation  = this.reservationsCache.get(veId);
		 if (theReservation == null) {
			 final ResourceValues allReservations = ResilienceUtils.buildVEReservations(veId, this.ar);
			 theReservation = allReservations.getValue(this.compareResourceType);
			 this.reservationsCache.put(veId, theReservation);
		 }
		 return theReservation.longValue();
	}
	
	@Override
	public int compare(final VirtualEntity ve1, final VirtualEntity ve2) {
		final VirtualEntityID veId1 = (VirtualEntityID) ve1.getID();
		final VirtualEntityID veId2 = (VirtualEntityID) ve2.getID();
		// Identical IDs return 0 without touching the cache or the advice repository.
		if (veId1.equals(veId2)) {
			return 0;
		}
		final double reservation1 = getReservation(veId1);
		final double reservation2 = getReservation(veId2);
		if (reservation1 < reservation2) {
			// Reservations are whole longs here, so the difference is already integral;
			// reservations 2 and 5 give -3, which keeps the sign of the difference.
			return (int) StrictMath.floor(reservation1 - reservation2); //StrictMath gives the closest long value
		} else if (reservation1 > reservation2) {
			return (int) StrictMath.ceil(reservation1 - reservation2); //StrictMath gives the closest long value
		} else { // compare virtual ids alphabetically
			// Requires both IDs to be SAVirtualEntityID instances, or the cast throws
			// ClassCastException.
			final String id1 = ((SAVirtualEntityID)veId1).getID();
			final String id2 = ((SAVirtualEntityID)veId2).getID();
			return id1.compareTo(id2);
		}
	}

}

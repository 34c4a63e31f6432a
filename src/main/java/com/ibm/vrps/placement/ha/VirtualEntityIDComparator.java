/*
 * Orders virtual entity IDs by reservation size, smallest first, and breaks ties by their
 * standalone ID strings. When a compare type is given, the size is that one type's reservation.
 * Otherwise it is a weighted sum over every resource type. Either way it is computed once per ID
 * and cached for the comparator's lifetime.
 */
package com.ibm.vrps.placement.ha;

import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.impl.ResilienceUtils;
import com.ibm.vrps.placement.ha.impl.ShadowVEImpl;

import java.util.Comparator;
import java.util.Hashtable;

public class VirtualEntityIDComparator implements Comparator<VirtualEntityID> {

	private Hashtable<VirtualEntityID, Double> reservationsCache ;
	private AdviceRepository ar;
	private ResourceType compareResourceType;
	
	public VirtualEntityIDComparator(final AdviceRepository ar, final ResourceType compareResourceType) {
		this.ar = ar;
		this.compareResourceType = compareResourceType;  
		this.reservationsCache = new Hashtable<VirtualEntityID, Double>();
	}
	
	private double getReservation(final VirtualEntityID veId) {
		 Double theReservation  = this.reservationsCache.get(veId);
		 if (theReservation == null) {
			 final ResourceValues allReservations = ResilienceUtils.buildVEReservations(veId, this.ar);
			 if (this.compareResourceType != null) { 
				 // use the compare resource type if any
				 theReservation = ((double)allReservations.getValue(this.compareResourceType));
			 } else {
				 // A null compare type selects the weighted cost over all resource types.
				 theReservation = reservationCost(allReservations);
			 }
			 this.reservationsCache.put(veId, theReservation);
		 }
		 return theReservation;
	}
	
	private double reservationCost(final ResourceValues allReservations) {
		double capacity = 0;		
		// Adds reservation times the default weight from ShadowVEImpl for each type; reservations
		// 4 and 1024 with weights 1.0 and 0.5 give 4 + 512 = 516.
		for (final ResourceType resType: ResourceType.values()) {
			capacity += allReservations.getValue(resType).longValue() * ShadowVEImpl.defaultResourceCapacityWeight.get(resType).doubleValue();
		}
		return capacity;
	}

	@Override
	public int compare(final VirtualEntityID veId1, final VirtualEntityID veId2) {
		if (veId1.equals(veId2)) {
			return 0;
		}
		final double reservation1 = getReservation(veId1);
		final double reservation2 = getReservation(veId2);
		if (reservation1 < reservation2) {
			// Flooring keeps a small negative gap nonzero: 3.2 and 3.6 differ by -0.4, which
			// floors to -1 rather than casting to 0; ceil does the same for positive gaps.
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

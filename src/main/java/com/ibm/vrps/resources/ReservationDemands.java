package com.ibm.vrps.resources;

import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.ResourceDemands;
import com.ibm.vrps.iface.ResourceValues;

/**
 * Demands made of reservations. A reservation is the same on every host.
 */
public class ReservationDemands implements ResourceDemands {
	private final ResourceValues _reservations;

	public ReservationDemands(ResourceValues reservations) {
		_reservations = new ResourceValues(reservations);
	}

	@Override
	public ResourceValues getDemands(PhysicalEntity pe) {
		return new ResourceValues(_reservations);
	}
}

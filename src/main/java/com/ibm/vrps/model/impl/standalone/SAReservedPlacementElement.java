/*
 * Extends a placement element with the reserved virtual entity it came from; the virtual id is
 * taken from that entity, so inherited equality and hashing compare its id together with the
 * physical id.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ReservedPlacementElement;
import com.ibm.vrps.iface.ReservedVirtualEntity;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

public class SAReservedPlacementElement extends SAPlacementElement implements ReservedPlacementElement {
	private ReservedVirtualEntity associatedReservedVE;

	public SAReservedPlacementElement(PhysicalEntityID peID, ResourceValues allocation, Operation associatedOp, ReservedVirtualEntity reservedVsInfo) {
		// A null reservedVsInfo throws here, and an id that is not a VirtualEntityID fails the
		// cast.
		super((VirtualEntityID) reservedVsInfo.getID(), peID, allocation);
		associatedReservedVE = reservedVsInfo;
	}

	@Override
	public ReservedVirtualEntity getAssociatedReservedVE() {
		return associatedReservedVE;
	}

}

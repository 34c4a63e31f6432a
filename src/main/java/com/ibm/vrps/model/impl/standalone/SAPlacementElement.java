package com.ibm.vrps.model.impl.standalone;

import java.util.Objects;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * A reference of a virtual entity to a physical entity, including the resource up for
 * grabs.
 * 
 */
public class SAPlacementElement implements PlacementElement {
	private VirtualEntityID _veID;
	private PhysicalEntityID _peID;
	private ResourceValues _allocation;

	/**
	 * Note: the reference to veID and peID is retained, do not change their state!
	 * 
	 * @param veID
	 * @param peID
	 * @param allocation
	 */
	public SAPlacementElement(VirtualEntityID veID, PhysicalEntityID peID,
			ResourceValues allocation) {
		_veID = veID;
		_peID = peID;
		_allocation = allocation;
	}

	public SAPlacementElement(PlacementElement pel, boolean copyID) {
		// With copyID false the id objects are shared with pel; the allocation reference is shared
		// in both cases.
		if (copyID) {
			_veID = new SAVirtualEntityID(pel.getVEID());
			_peID = new SAPhysicalEntityID(pel.getPEID());
		} else {
			_veID = pel.getVEID();
			_peID = pel.getPEID();
		}
		_allocation = pel.getAllocation();
    }

	@Override
	public ResourceValues getAllocation() {
		return _allocation;
	}

	@Override
	public PhysicalEntityID getPEID() {
		return _peID;
	}

	@Override
	public VirtualEntityID getVEID() {
		return _veID;
	}

	/**
	 * Virtual / physical partial entity id equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		// Object.equals compares references, so a non-PlacementElement is never equal here.
		if (!(o instanceof PlacementElement))
			return super.equals(o);
		PlacementElement pel = (PlacementElement) o;
		// Elements match on VE and PE ids only, a null id matching only null; allocation is
		// ignored.
		if (getVEID() == null) {
			if (pel.getVEID() != null)
				return false;
			if (getPEID() == null)
				return pel.getPEID() == null;
			return getPEID().equals(pel.getPEID());
		} else if (getPEID() == null) {
			if (!getVEID().equals(pel.getVEID()))
				return false;
			return pel.getPEID() == null;
		}
		return getVEID().equals(pel.getVEID()) && getPEID().equals(pel.getPEID());
	}

    @Override
	public int hashCode() {
		// Uses the same two ids as equals and ignores allocation, so equal elements hash alike.
		return Objects.hashCode(getVEID()) + Objects.hashCode(getPEID());
    }

    @Override
    public String toString() {
    	return "Pid=" + _peID + " vid=" + _veID + " " + _allocation;
    }

}

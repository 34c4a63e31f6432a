/*
 * Physical entity with a total resource capacity on top of the ID and properties of its base
 * class, ordered by the string form of its ID. The copy constructor takes the source's capacity
 * and, when copyID is set, wraps the ID in a new SAPhysicalEntityID.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;

import java.util.Map;

public class SAPhysicalEntity extends SAEnvironmentElement implements
		PhysicalEntity, Comparable<PhysicalEntity> {
	ResourceValues _totalCapacity;
	
	public SAPhysicalEntity(PhysicalEntityID peid, ResourceValues totalCapacity, Map<String, String> peProps) {
		super(peid, peProps);
		_totalCapacity = totalCapacity;
	}
	
	public SAPhysicalEntity(PhysicalEntity pe, boolean copyID) {
		super(pe);
		if (copyID) {
			_id = new SAPhysicalEntityID((PhysicalEntityID)pe.getID());
		}
		_totalCapacity = pe.getTotalCapacity();
	}
	
	public ResourceValues getTotalCapacity() {
		return _totalCapacity;
	}

	public String toString() {
		return super.toString() + " totalCapacity=" + getTotalCapacity();
	}

	public int compareTo(PhysicalEntity o) {
		return getID().toString().compareTo(o.getID().toString());
	}
}

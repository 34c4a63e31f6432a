/*
 * Models a host machine as a plain physical entity; the copy constructor copies its properties
 * and, when copyID is set, builds a new ID object.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.HostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;

import java.util.Map;

public class SAHostMachine extends SAPhysicalEntity implements
		HostMachine {
	
	public SAHostMachine(PhysicalEntityID peid, ResourceValues totalCapacity, Map<String, String> hmProps) {
		super(peid, totalCapacity, hmProps);
	}
	
	public SAHostMachine(HostMachine hm, boolean copyID) {
		super(hm, copyID);
	}
}

// Stand-in for the host's inventory model HSInfo (a host): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.model.impl.standalone.SAMultiCoreHostMachine;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;

/**
 * A host of the inventory: a multi-core host whose core number and CPU strength are those of
 * SAMultiCoreHostMachine.
 */
public class HSInfo extends SAMultiCoreHostMachine {
	public enum ManagementPlatformType {
		PowerHMC, PowerIVM
	}

	/**
	 * @param id            the host id
	 * @param totalCapacity the host's capacity
	 * @param coreNumber    number of cores
	 * @param cpuStrength   CPU capacity of one core
	 */
	public HSInfo(String id, ResourceValues totalCapacity, long coreNumber, long cpuStrength) {
		super(new SAPhysicalEntityID(id), totalCapacity, Long.valueOf(coreNumber), Long.valueOf(cpuStrength));
	}

	public long getCpuStrength() {
		return getVCPUStrength();
	}

	public long getCoreNumber() {
		return getTotalVCPUCapacity();
	}
}

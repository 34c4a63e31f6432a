// Stand-in for the host's inventory model ProjectableReservedEnsembleInfo (an ensemble copy reservations are projected on): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.vrps.iface.ProjectableReservedEnvironment;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A projectable copy of an ensemble that the reserved servers (ReservedVSInfo) are projected on.
 */
public class ProjectableReservedEnsembleInfo extends ProjectableEnsembleInfo implements ProjectableReservedEnvironment {

	/**
	 * A copy of penv. reservedVEIds receives the ids of the reserved servers in the copy: those
	 * already there, and from then on each one added to or removed from its virtual configuration.
	 */
	public ProjectableReservedEnsembleInfo(ProjectableEnsembleInfo penv, Set<VirtualEntityID> reservedVEIds) {
		super(penv);
		((InventoryVirtualConfiguration) _vconf).trackReserved(reservedVEIds);
	}
}

// Stand-in for the host's inventory model VSCInfo (a virtual server collection): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.vrps.model.impl.standalone.SAVirtualEntityGroup;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;

/**
 * A virtual server collection: a group of the inventory's servers.
 */
public class VSCInfo extends SAVirtualEntityGroup {
	/**
	 * An empty collection; addVS fills it.
	 */
	public VSCInfo(String id) {
		super(new SAVirtualEntityID(id), null, 0, null, null);
	}

	/**
	 * Same id and the same server objects; adding or removing servers later changes only one of
	 * the two collections.
	 */
	public VSCInfo(VSCInfo vsc) {
		super(vsc, false, false);
	}

	public String getId() {
		return getID().toString();
	}

	/**
	 * Replaces any server with the same id.
	 */
	public void addVS(VSInfo vs) {
		add(vs);
	}

	/**
	 * Removes the server whose id prints as vsId; an id that is not a member is ignored.
	 */
	public void removeVS(String vsId) {
		_groupedVEMap.keySet().removeIf(veId -> veId.toString().equals(vsId));
	}
}

package com.ibm.vrps.util;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * Checks on an environment's placement.
 */
public class PlacementChecker {

	/**
	 * The VEs of the environment's virtual configuration that its placement does not place.
	 */
	public static Set<VirtualEntityID> findNotPlaced(Environment env) {
		Set<VirtualEntityID> notPlaced = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		notPlaced.removeAll(env.getPlacement().getPlacedVEIDs());
		return notPlaced;
	}
}

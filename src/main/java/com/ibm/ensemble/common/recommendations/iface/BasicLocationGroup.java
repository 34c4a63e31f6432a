package com.ibm.ensemble.common.recommendations.iface;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A group of servers with the hosts they may go to and the contexts that constrain them.
 */
public interface BasicLocationGroup {

	/**
	 * @return the contexts that constrain the group; callers may add to it
	 */
	Set<GeneralContext> getContext();

	Set<PhysicalEntityID> getPossibleTargetHostsID();

	Set<VirtualEntityID> getVSID();

	/**
	 * @return the hosts alike to a fitting host
	 */
	Set<PhysicalEntityID> getlikeHostsID();
}

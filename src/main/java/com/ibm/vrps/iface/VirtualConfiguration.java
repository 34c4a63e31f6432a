/*
 * Holds the virtual entities and their groups; groups are looked up by VirtualEntityID too.
 */
package com.ibm.vrps.iface;

import java.util.Set;

public interface VirtualConfiguration {

	Set<VirtualEntity> getAllVEs();

	VirtualEntity getVE(VirtualEntityID veID);

	VirtualEntityGroup getVEGroup(VirtualEntityID veGID);

	Set<VirtualEntityGroup> getVEGroups();
}

/*
 * A virtual entity that itself contains a set of virtual entities.
 */
package com.ibm.vrps.iface;

import java.util.Set;

public interface VirtualEntityGroup extends VirtualEntity {

	Set<VirtualEntity> getVirtualEntities();
}

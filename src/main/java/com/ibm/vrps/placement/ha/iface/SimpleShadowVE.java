/*
 * Declares a virtual entity that can also report the IDs of the entities it shadows.
 */
package com.ibm.vrps.placement.ha.iface;

import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public interface SimpleShadowVE extends VirtualEntity {
  public Set<VirtualEntityID> getShadowedVEs();
}

/*
 * A physical entity type that adds no members to PhysicalEntity.
 */
package com.ibm.vrps.iface;

public interface HostMachine extends PhysicalEntity {
}

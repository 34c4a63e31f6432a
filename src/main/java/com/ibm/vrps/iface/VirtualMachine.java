/*
 * A virtual entity type that adds no members to VirtualEntity.
 */
package com.ibm.vrps.iface;

public interface VirtualMachine extends VirtualEntity {
}

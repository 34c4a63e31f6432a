/*
 * Marks a general id as naming a virtual entity or group.
 */
package com.ibm.vrps.iface;

public interface VirtualEntityID extends GeneralID {
}

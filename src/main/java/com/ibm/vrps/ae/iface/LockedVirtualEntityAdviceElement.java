package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities must keep their current placement.
 */
public interface LockedVirtualEntityAdviceElement extends AdviceElement {
}

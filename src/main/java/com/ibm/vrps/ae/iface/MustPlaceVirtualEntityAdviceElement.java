package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities must be placed.
 */
public interface MustPlaceVirtualEntityAdviceElement extends AdviceElement {
}

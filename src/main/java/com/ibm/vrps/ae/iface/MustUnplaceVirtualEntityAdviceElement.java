package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities must not be placed.
 */
public interface MustUnplaceVirtualEntityAdviceElement extends AdviceElement {
}

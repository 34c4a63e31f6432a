package com.ibm.vrps.ae.iface;

/**
 * The associated physical entities may take no virtual entity they do not already hold.
 */
public interface FrozenPhysicalEntityAdviceElement extends AdviceElement {
}

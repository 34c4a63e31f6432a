package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities may not be placed on the associated physical entities.
 */
public interface MayNotLocateAdviceElement extends AdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * No two of the associated virtual entities may share a physical entity.
 */
public interface MayNotCollocateAdviceElement extends AdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities may be placed only on the associated physical entity.
 */
public interface MayOnlyLocateAdviceElement extends AdviceElement {
}

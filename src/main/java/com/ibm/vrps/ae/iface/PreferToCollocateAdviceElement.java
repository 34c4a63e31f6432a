package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities should share one physical entity.
 */
public interface PreferToCollocateAdviceElement extends AdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * The associated virtual entities must share one physical entity.
 */
public interface MustCollocateAdviceElement extends AdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * The cost of moving the associated virtual entities.
 */
public interface MobilityCostAdviceElement extends AdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * Power data of the associated physical entities.
 */
public interface PhysicalEntityEnergyUtilsAdviceElement extends AdviceElement {
}

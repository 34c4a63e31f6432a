package com.ibm.vrps.ae.iface;

/**
 * A preference order among physical entities.
 */
public interface PhysicalEntityPreferenceAdviceElement extends AdviceElement {
}

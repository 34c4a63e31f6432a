package com.ibm.vrps.ae.iface;

/**
 * A preference among physical entities for the associated virtual entities.
 */
public interface PreferToLocateAdviceElement extends AdviceElement {
}

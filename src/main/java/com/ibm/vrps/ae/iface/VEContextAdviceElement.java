package com.ibm.vrps.ae.iface;

/**
 * Puts the associated virtual entities in a named context.
 */
public interface VEContextAdviceElement extends AdviceElement {

	String getContext();
}

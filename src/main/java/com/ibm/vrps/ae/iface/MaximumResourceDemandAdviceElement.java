package com.ibm.vrps.ae.iface;

/**
 * The most resource the associated virtual entities may use.
 */
public interface MaximumResourceDemandAdviceElement extends ResourceDemandAdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * The least resource the associated virtual entities need.
 */
public interface MinimumResourceDemandAdviceElement extends ResourceDemandAdviceElement {
}

package com.ibm.vrps.ae.iface;

/**
 * The resource the associated virtual entities are expected to use.
 */
public interface ExpectedResourceDemandAdviceElement extends ResourceDemandAdviceElement {
}

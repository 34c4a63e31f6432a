package com.ibm.vrps.ae.iface;

import com.ibm.vrps.iface.Resource;

/**
 * Advice on the resource demand of the associated virtual entities.
 */
public interface ResourceDemandAdviceElement extends AdviceElement {

	Resource getResourceDemand();
}

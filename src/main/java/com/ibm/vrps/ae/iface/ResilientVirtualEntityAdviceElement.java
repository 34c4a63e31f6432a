package com.ibm.vrps.ae.iface;

import com.ibm.vrps.iface.ResiliencyLevel;

/**
 * The associated virtual entities need the given resiliency, an evacuation target for each.
 */
public interface ResilientVirtualEntityAdviceElement extends AdviceElement {

	ResiliencyLevel getRequiredResiliencyLevel();
}

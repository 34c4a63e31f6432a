package com.ibm.vrps.ae.iface;

import com.ibm.vrps.iface.Resource;

/**
 * Resource taken up on the associated entities beyond what the placement accounts for (a host's
 * overhead, or a virtual entity's extra reservation).
 */
public interface ResidualCapacityAdviceElement extends AdviceElement {

	Resource getResidualCapacity();
}

package com.ibm.vrps.iface;

/**
 * What a virtual entity needs, which may depend on the host it would run on.
 */
public interface ResourceDemands {

	ResourceValues getDemands(PhysicalEntity pe);
}

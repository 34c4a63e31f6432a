package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.Context;

/**
 * The context of a request that moves servers off hosts or off their current host.
 */
public interface EvacuationContext extends Context {
}

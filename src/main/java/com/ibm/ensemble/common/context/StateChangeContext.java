package com.ibm.ensemble.common.context;

import com.ibm.avsm.planning.iface.Context;

/**
 * The context of a request that changes the state of a server collection.
 */
public interface StateChangeContext extends Context {
}

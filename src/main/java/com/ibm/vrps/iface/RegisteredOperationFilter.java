package com.ibm.vrps.iface;

/**
 * An operation filter registered with the host. Plans carry the ordered list of them.
 */
public interface RegisteredOperationFilter {
}

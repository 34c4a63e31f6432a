package com.ibm.avsm.planning.operation.common.iface;

/**
 * Creates a virtual entity and places it on a host.
 */
public interface CreateVEOperation extends PlaceVEOperation {
}

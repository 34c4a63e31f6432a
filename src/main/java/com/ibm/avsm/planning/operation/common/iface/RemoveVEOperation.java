package com.ibm.avsm.planning.operation.common.iface;

/**
 * Unplaces a virtual entity and removes it.
 */
public interface RemoveVEOperation extends UnplaceVEOperation {
}

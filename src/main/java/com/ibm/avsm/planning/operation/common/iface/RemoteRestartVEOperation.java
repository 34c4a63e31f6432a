package com.ibm.avsm.planning.operation.common.iface;

/**
 * Relocates a virtual entity by restarting it on the target host.
 */
public interface RemoteRestartVEOperation extends RelocateVEOperation {
}

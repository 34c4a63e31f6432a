/*
 * Exposes one server's required CPU, virtual CPUs, memory and virtual memory, together with the
 * server's id.
 */
package com.ibm.ensemble.common.recommendations.iface;

import com.ibm.vrps.iface.GeneralID;

/**
 * The resources a server requires.
 */
public interface VSRequiremnentInfo {

	long getRequiredCPU();

	long getRequiredMemory();

	long getRequiredVCPU();

	long getRequiredVirtualMemory();

	GeneralID getVSId();
}

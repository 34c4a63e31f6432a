package com.ibm.avsm.planning.operation.common.iface;

import com.ibm.avsm.planning.iface.NoValidatingOperation;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Takes a virtual entity off its host. It only frees resources, so it needs no validation.
 */
public interface UnplaceVEOperation extends NoValidatingOperation {

  VirtualEntityID getVEID();
}

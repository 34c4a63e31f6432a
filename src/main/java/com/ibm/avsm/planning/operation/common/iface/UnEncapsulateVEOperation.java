package com.ibm.avsm.planning.operation.common.iface;

import com.ibm.avsm.planning.iface.NoValidatingOperation;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Takes a virtual entity out of its resilient encapsulation; it moves nothing, so it needs no
 * validation.
 */
public interface UnEncapsulateVEOperation extends NoValidatingOperation {

  VirtualEntityID getVEID();
}

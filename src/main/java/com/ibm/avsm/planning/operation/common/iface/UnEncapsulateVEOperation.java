package com.ibm.avsm.planning.operation.common.iface;

public interface UnEncapsulateVEOperation {
}

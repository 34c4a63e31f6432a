package com.ibm.avsm.planning.iface;

public interface OperationFactory {
}

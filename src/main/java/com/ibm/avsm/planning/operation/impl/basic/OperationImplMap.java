/*
 * Looks up the implementation class registered for an operation interface.
 */
package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;

public interface OperationImplMap
{
/**
 * GenericOperationImplMap returns null for unregistered interfaces.
 */
public <I extends Operation, T extends I> Class<T> getOpImplClass(Class<I> opIntClass);
}

package com.ibm.avsm.planning.iface;

/**
 * Creates operations from their interface class.
 */
public interface OperationFactory {

  /**
   * @param opClass the operation interface
   * @param params the constructor arguments of the implementation
   * @throws UnsupportedOperationException when no implementation is known for opClass
   */
  <I extends Operation, T extends I> T createOperation(Class<I> opClass, Object... params) throws UnsupportedOperationException;
}

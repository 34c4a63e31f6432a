package com.ibm.avsm.planning.iface;

/**
 * A named value carried by an {@link Operation}.
 */
public interface Parameter {

  String getName();

  Object getValue();
}

package com.ibm.vrps.iface;

import java.util.Set;

/**
 * An element of an environment: an id and a set of named string properties.
 */
public interface EnvironmentElement {

	GeneralID getID();

	String getProperty(String propName);

	Set<String> getPropertyNames();
}

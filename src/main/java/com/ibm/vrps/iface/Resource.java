package com.ibm.vrps.iface;

/**
 * An amount of one resource type.
 */
public interface Resource {

	ResourceType getType();

	Long getValue();
}

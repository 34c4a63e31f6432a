/*
 * An environment element that also reports its total resource capacity.
 */
package com.ibm.vrps.iface;

public interface PhysicalEntity extends EnvironmentElement {

	ResourceValues getTotalCapacity();
}

/*
 * The physical configuration type of a ProjectableEnvironment; adds no members.
 */
package com.ibm.vrps.iface;

public interface ProjectablePhysicalConfiguration extends PhysicalConfiguration {
}

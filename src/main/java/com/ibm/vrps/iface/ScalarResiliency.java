package com.ibm.vrps.iface;

/**
 * A resiliency level given as a single value.
 */
public interface ScalarResiliency extends ResiliencyLevel {
}

package com.ibm.avsm.planning.iface;

/**
 * A plan that keeps the placement resilient, tracking the evacuation plans along the way.
 */
public interface ResilientPlan extends Plan {
}

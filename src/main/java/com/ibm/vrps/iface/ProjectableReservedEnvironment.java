package com.ibm.vrps.iface;

/**
 * A projectable environment that also holds the reserved virtual entities of planned operations.
 */
public interface ProjectableReservedEnvironment extends ProjectableEnvironment {
}

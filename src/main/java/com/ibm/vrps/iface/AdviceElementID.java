package com.ibm.vrps.iface;

/**
 * Identity of an advice element; repositories key their elements by it.
 */
public interface AdviceElementID {
}

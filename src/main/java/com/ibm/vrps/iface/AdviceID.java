package com.ibm.vrps.iface;

/**
 * Identity of the advice an advice element belongs to.
 */
public interface AdviceID {
}

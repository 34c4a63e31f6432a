package com.ibm.vrps.iface;

/**
 * Identity of the advisor that issued an advice element.
 */
public interface AdvisorID {
}

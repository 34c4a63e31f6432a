package com.ibm.avsm.planning.iface;

/**
 * Violation of a required advice element.
 */
public interface AdviceElementHardViolation extends AdviceElementViolation {
}

package com.ibm.avsm.planning.iface;

/**
 * Violation of a wanted (not required) advice element.
 */
public interface AdviceElementSoftViolation extends AdviceElementViolation {
}

package com.ibm.vrps.advice.other.iface;

import com.ibm.vrps.ae.iface.AdviceElement;

/**
 * Advice that carries a utility function for the associated virtual entities.
 */
public interface UtilityFunctionAdviceElement extends AdviceElement {
}

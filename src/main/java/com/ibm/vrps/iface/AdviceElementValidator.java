package com.ibm.vrps.iface;

import com.ibm.vrps.ae.iface.AdviceElement;

/**
 * Checks a single advice element against a placement of the environment.
 */
public interface AdviceElementValidator {

	boolean isValid(AdviceElement ae, Environment env, Placement pl);
}

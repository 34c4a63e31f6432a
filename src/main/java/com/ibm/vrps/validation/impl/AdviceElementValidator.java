/*
 * Contract for checking one advice element against a candidate placement, with an environment
 * supplied.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

public interface AdviceElementValidator {
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl);
}

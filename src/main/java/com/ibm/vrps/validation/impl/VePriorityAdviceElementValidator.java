/*
 * Approves any advice element, since isValid returns true whatever element, environment or
 * placement it receives.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementValidator;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

import java.util.logging.Logger;

/**
 * Validate single AdviceElement when VE Priority constraint applies.
 *
 */
public class VePriorityAdviceElementValidator implements AdviceElementValidator {
    static final Class<VePriorityAdviceElementValidator> sCLASS = VePriorityAdviceElementValidator.class;
    /**
     * Set during class initialization from sCLASS, giving the fully qualified class name.
     */
    static final String CLASSNAME = sCLASS.getName();
    static final Logger sLOGGER = Logger.getLogger("vsilogger.debug");

    /**
     * Validate AdviceElement.
     */
    @Override
    public boolean isValid(AdviceElement ae, Environment env, Placement pl) {
        // The result never depends on the arguments, so null arguments also pass.
        return true;
    }
}

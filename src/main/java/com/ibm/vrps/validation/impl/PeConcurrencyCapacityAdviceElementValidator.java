/*
 * Accepts every advice element it is asked about, because isValid ignores the element, environment
 * and placement and returns true.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementValidator;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

import java.util.logging.Logger;

/**
 * Validate single AdviceElement when PE Capacity constraint applies.
 *
 */
public class PeConcurrencyCapacityAdviceElementValidator implements AdviceElementValidator {

    static final Class<PeConcurrencyCapacityAdviceElementValidator> sCLASS = PeConcurrencyCapacityAdviceElementValidator.class;
    static final String CLASSNAME = sCLASS.getName();
    /**
     * Logger.getLogger returns one shared logger per name, so every class asking for this name
     * gets the same instance.
     */
    static final Logger sLOGGER = Logger.getLogger("vsilogger.debug");

    /**
     * Validate AdviceElement.
     */
    @Override
    public boolean isValid(AdviceElement ae, Environment env, Placement pl) {
        // No argument is read, so null arguments also yield true.
        return true;
    }
}

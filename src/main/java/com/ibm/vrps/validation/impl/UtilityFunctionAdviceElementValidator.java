package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

/*
 * Validator for UtilityFunctionAdviceElement.  It always
 * returns true.
 */
 
public class UtilityFunctionAdviceElementValidator implements AdviceElementValidator {

    /*
     * Creates a new instance of UtilityFunctionAdviceElementValidator
     */
    public UtilityFunctionAdviceElementValidator() {
    } //UtilityFunctionAdviceElementValidator
   
   
    /* (non-Javadoc)
     * @see com.ibm.vrps.validation.impl.AdviceElementValidator#isValid(com.ibm.vrps.ae.iface.AdviceElement, com.ibm.vrps.iface.Environment, com.ibm.vrps.iface.Placement)
     */    
    @Override
    public boolean isValid(AdviceElement ae, Environment env, 
            Placement pl) {
        // Any element, environment and placement pass, because no argument is read. Null arguments
        // therefore do not fail here either.
        return true;   
    } //isValid

} //UtilityFunctionAdviceElementValidator

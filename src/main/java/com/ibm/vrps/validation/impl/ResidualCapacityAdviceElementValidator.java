package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

public class ResidualCapacityAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl) {
        // TODO For each PEID in ae.peIDs
        // Compute the residual capacity of the PE associated with
        // the input Placement -- if any less than the absolute value
        // there is a violation of the Advice
        return true;
    }
}

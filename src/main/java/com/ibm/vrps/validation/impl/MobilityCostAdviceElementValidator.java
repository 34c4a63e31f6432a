/*
 * Mobility-cost advice check whose isValid ignores its arguments and returns true, so this advice
 * never rejects a placement.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

public class MobilityCostAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl) {
        // TODO Validate placement
        return true;
    }
}

package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

public class PhysicalEntityPreferenceAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        // TODO Calculate the weighted sum of the violations
        // (# of VEs on non-preferred PEIDs - as weighted by the
        // AdviceRigorType associated with the AE.
        //
        // The score needs to be computed -- which is beyond the scope of the current work
        // (ensuring that the constraints are satisfied)
        return true;
    }
}

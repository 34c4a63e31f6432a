/*
 * Passes a VE only if its placement element names the paired physical entity, or if it has no
 * placement element at all.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;

public class MayOnlyLocateAdviceElementValidator
    extends LocationAdviceElementValidator
{
    @Override
    protected boolean validMatch(PlacementElement leftPel,
                                 PhysicalEntityID rightPEID)
    {
        if (leftPel == null) return true;
        
        return leftPel.getPEID().equals(rightPEID);
    }
}

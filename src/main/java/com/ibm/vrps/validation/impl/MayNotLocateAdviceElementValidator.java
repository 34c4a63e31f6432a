/*
 * Fails a VE placed on the paired physical entity; a VE that has no placement element in the
 * placement passes.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;

public class MayNotLocateAdviceElementValidator
    extends LocationAdviceElementValidator
{
    @Override
    protected boolean validMatch(PlacementElement leftPel,
                                 PhysicalEntityID rightPEID)
    {
        if (leftPel == null) return true;
        
        return !(leftPel.getPEID().equals(rightPEID));
    }
}

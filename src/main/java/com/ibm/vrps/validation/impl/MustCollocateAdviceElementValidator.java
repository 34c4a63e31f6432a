/*
 * Pairwise rule that two VEs pass when both are unplaced or both sit on the same physical entity,
 * and fail when exactly one is unplaced.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.iface.PlacementElement;

public class MustCollocateAdviceElementValidator
    extends CollocationAdviceElementValidator
{
    @Override
    protected boolean validMatch(PlacementElement leftPel,
                                 PlacementElement rightPel)
    {
        if (leftPel == null && rightPel == null) return true;
        
        if (leftPel == null || rightPel == null) return false;
        
        return leftPel.getPEID().equals(rightPel.getPEID());
    }
}

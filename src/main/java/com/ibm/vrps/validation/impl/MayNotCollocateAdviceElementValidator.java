/*
 * Pairwise rule that two placed VEs must sit on different physical entities; if either VE lacks a
 * placement element, the pair passes.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.iface.PlacementElement;

public class MayNotCollocateAdviceElementValidator
    extends CollocationAdviceElementValidator
{
    @Override
    protected boolean validMatch(PlacementElement leftPel,
                                 PlacementElement rightPel)
    {
        if (leftPel == null || rightPel == null) return true;
        
        return !(leftPel.getPEID().equals(rightPel.getPEID()));
    }    
}

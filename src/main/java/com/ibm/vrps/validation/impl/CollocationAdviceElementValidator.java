/*
 * Base for advice that relates pairs of VEs by where they are placed. isValid forms unordered
 * pairs from the advice's VE IDs and looks up each VE's placement element in the candidate
 * placement. It returns false at the first pair that the subclass's validMatch rejects, and true
 * otherwise.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.hcup.util.collections.pair.Pair;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public abstract class CollocationAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        Set<VirtualEntityID>                   veIDs = ae.getVirtualEntityIDs();
        // Pairs are UNORDERED, so validMatch in subclasses should give the same answer whichever
        // VE is on the left.
        Set<Pair<VirtualEntityID, VirtualEntityID>> veIDPairSet =
                Pair.pairMembers(Pair.PairType.UNORDERED,
                                 veIDs);
        
        for (Pair<VirtualEntityID,VirtualEntityID> veIDPair : veIDPairSet)
        {
            // May be null; each subclass's validMatch decides how a null element is judged.
            PlacementElement leftPel =
                    pl.getVEPlacementElement(veIDPair.getLeft());
            PlacementElement rightPel =
                    pl.getVEPlacementElement(veIDPair.getRight());
            
            if (!validMatch(leftPel, rightPel)) return false;
        }
        
        return true;
    }

    protected abstract boolean validMatch(PlacementElement leftPel,
                                          PlacementElement rightPel);    
}

/*
 * Base for advice that ties VEs to physical entities. isValid matches the advice's VE IDs with its
 * PE IDs into ordered VE-to-PE pairs and looks up each VE's placement element in the candidate
 * placement. It returns false at the first pair the subclass's validMatch rejects, and true
 * otherwise.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.hcup.util.collections.pair.Pair;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public abstract class LocationAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        Set<VirtualEntityID>              veIDs = ae.getVirtualEntityIDs();
        Set<PhysicalEntityID>           peIDs = ae.getPhysicalEntityIDs();
        // ORDERED keeps the VE on the left and the PE on the right, which the loop's getLeft and
        // getRight rely on.
        Set<Pair<VirtualEntityID,PhysicalEntityID>> vepeIDPairSet =
                Pair.matchMembers(Pair.PairType.ORDERED,
                                  veIDs,
                                  peIDs);
        
        for (Pair<VirtualEntityID,PhysicalEntityID> vepeIDPair : vepeIDPairSet)
        {
            // Null when the placement has no element for the VE; the may-not and may-only
            // subclasses both treat null as valid.
            PlacementElement pel = pl.getVEPlacementElement(vepeIDPair.getLeft());
            PhysicalEntityID      peID = vepeIDPair.getRight();
            
            if (!validMatch(pel,peID)) return false;
        }
        
        return true;
    }
    
    protected abstract boolean validMatch(PlacementElement pel,
                                          PhysicalEntityID peID);    
}

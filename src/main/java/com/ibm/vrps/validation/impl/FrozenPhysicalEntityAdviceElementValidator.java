package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.Set;

public class FrozenPhysicalEntityAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        FrozenPhysicalEntityAdviceElement fpeae =
                (FrozenPhysicalEntityAdviceElement) ae;
        // ae must be a FrozenPhysicalEntityAdviceElement, or this cast throws.
        Set<PhysicalEntityID>                      peIDs =
                fpeae.getPhysicalEntityIDs();
        
        for (PhysicalEntityID peID : peIDs)
        {
            // For each PE, ensure that the SET(PL_VEIDs) from the input
            // Placement (unfortunately must be assumed to be given) contains
            // the set of pl.getPlacementElementsByPE(peID).
            // Since the sets must be the same, a safer implementation
            // may just use .equals()
            Set<VirtualEntityID> currPlacedVEIDs =
                    EnvUtil.placedVEsOf(env.getPlacement(),
                                        peID);
            Set<VirtualEntityID> nextPlacedVEIDs =
                                        EnvUtil.placedVEsOf(pl,peID);
            // Only VEs newly placed on a frozen PE fail. With current {a,b}, next {a} passes and
            // next {a,c} fails.
            if (!currPlacedVEIDs.containsAll(nextPlacedVEIDs)) return false;
        }
        
        return true;
    }
}

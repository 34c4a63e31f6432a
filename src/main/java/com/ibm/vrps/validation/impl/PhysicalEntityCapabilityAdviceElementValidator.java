/*
 * Checks capability advice that caps how many VEs each listed physical entity may hold in the
 * candidate placement; the single limit from the advice applies to every listed entity.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;

import java.util.Set;

public class PhysicalEntityCapabilityAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        // The cast assumes only PhysicalEntityCapabilityAdviceElement instances reach this
        // validator; any other type throws ClassCastException.
        PhysicalEntityCapabilityAdviceElement pecae =
                (PhysicalEntityCapabilityAdviceElement) ae;
        Set<PhysicalEntityID>             peIDs =
                pecae.getPhysicalEntityIDs();
        int                          placedVELimit =
                pecae.getMaxVirtualEntities();
        
        for (PhysicalEntityID peID : peIDs)
        {
            Set<PlacementElement> pelSet =
                    pl.getPlacementElementsByPE(peID);
            // A count equal to the limit passes: with limit 2, a PE fails only with 3 or more
            // placement elements, and the first such PE ends the check.
            if (pelSet.size()>placedVELimit) return false;
        }
        
        return true;
    }
}

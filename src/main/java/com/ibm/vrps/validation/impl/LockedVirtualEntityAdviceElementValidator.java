/*
 * Checks locked-VE advice: each VE named by the advice must have a placement element in the
 * candidate placement equal to the one in the environment's current placement. Equality is judged
 * by EnvUtil.placementElementEquals, and the first mismatch returns false.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.Set;

public class LockedVirtualEntityAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        // The cast assumes only LockedVirtualEntityAdviceElement instances reach this validator;
        // any other type throws ClassCastException.
        LockedVirtualEntityAdviceElement lveae =
                (LockedVirtualEntityAdviceElement) ae;
        Set<VirtualEntityID>                      veIDs =
                lveae.getVirtualEntityIDs();
        
        for (VirtualEntityID veID : veIDs)
        {
            // For each VE in veIDs, verify that the placements 
            // leading to the input Placement and the placement
            // in the input Placement match
            PlacementElement currPel =
                    env.getPlacement().getVEPlacementElement(veID);
            PlacementElement nextPel =
                    pl.getVEPlacementElement(veID);
            // A single mismatching VE fails the whole advice, and the remaining VEs are not
            // checked.
            if (!EnvUtil.placementElementEquals(currPel, nextPel))
                                                                            return false;
        }
                
        // Also reached when the advice names no VEs, which therefore passes.
        return true;
    }
}

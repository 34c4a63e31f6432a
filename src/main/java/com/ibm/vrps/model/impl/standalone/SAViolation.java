/*
 * Describes a host capacity violation: one physical entity ID together with the placement elements
 * proposed for it. Only the physical side is reported by the ID accessors.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

public class SAViolation
{
    private PhysicalEntityID peID;
    private Set<PlacementElement> placedElementSet;
    
    public Set<PlacementElement> getPlacedElementSet()
    {
        return placedElementSet;
    }

    public SAViolation (PhysicalEntityID peID, Set<PlacementElement> allPlacementElementSet)
    {
        this.peID = peID;
        this.placedElementSet = allPlacementElementSet;
    } 
    
    public Object[] getRelevantObjects()
    {
        return new Object [] {peID};
    }
    
    @Override
    public String toString()
    {
        // A null or empty element set ends the message right after the ID; otherwise the elements
        // follow, space-separated, then a newline.
        return " Host capacity violation for host with peID "+peID + " " + (placedElementSet!=null && !placedElementSet.isEmpty()?" proposed placed ve ids:" + SetUtil.stringify(placedElementSet, " ") + "\n": "");
    }

    public Set<PhysicalEntityID> getPhysicalEntityIDs()
    {
        Set<PhysicalEntityID> set = new HashSet<PhysicalEntityID>();
        set.add(peID);
        return set;
    }

    public Set<VirtualEntityID> getVirtualEntityIDs()
    {
        // Returns null, not an empty set.
        return null;
    }
}

/*
 * Records one virtual entity that ended up without a placement, for reporting through the
 * UnplacedVeViolation interface. It holds the entity ID, an optional priority and whether the
 * entity had been placed before, and toString turns these into a message.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

public class SAUnplacedVeViolation
                                  implements UnplacedVeViolation
{
    private VirtualEntityID veID;
    /**
     * -999 marks an unknown priority, and toString leaves the priority out when it holds this
     * value.
     */
    private int vePriority        = -999;
    private boolean knownAsPreviouslyPlaced  = false;
    
    public SAUnplacedVeViolation(VirtualEntityID veID, int priority, boolean previouslyPlaced)
    {
        this.veID = veID;
        this.vePriority = priority;
        this.knownAsPreviouslyPlaced = previouslyPlaced;
    }

    public SAUnplacedVeViolation(VirtualEntityID veID)
    {
        // Uses the -999 sentinel and previouslyPlaced false, so toString reads "not placed" with
        // no priority.
        this(veID,-999,false);
    }

    public Object[] getRelevantObjects()
    {
        return new Object [] {veID};
    }
    
    @Override
    public String toString()
    {
        return "Following VE is "+(knownAsPreviouslyPlaced?" no longer ":" not ")+" placed: "+veID+ (vePriority!=-999?" its vePriority: "+vePriority:"");
    }

    public Set<PhysicalEntityID> getPhysicalEntityIDs()
    {
        // An unplaced entity has no host, so this returns null rather than an empty set, and
        // callers must check for null.
        return null;
    }

    @Override
    public Set<VirtualEntityID> getVirtualEntityIDs()
    {
        Set<VirtualEntityID> set = new HashSet<VirtualEntityID>();
        set.add(veID);
        return set;
    }
    
    /**
     * @return  the vePriority
     */
    public int getVEPriority()
    {
        return vePriority;
    }
    
    /**
     * @return  the knownAsPreviouslyPlaced
     */
    public boolean isKnownAsPreviouslyPlaced()
    {
        return knownAsPreviouslyPlaced;
    }
}

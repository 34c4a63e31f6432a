/*
 * Holds virtual entities and entity groups, each indexed twice: a HashMap by ID for lookup and a
 * TreeSet for ordered iteration. Every add and remove goes through the ID so map and set stay in
 * step. The copy constructor fills the entities from another configuration, either sharing or
 * cloning them.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.GeneralID;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.iface.VirtualMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SAVirtualConfiguration implements VirtualConfiguration
{
    private Map<VirtualEntityID, VirtualEntity> _veMap;
    private Set<VirtualEntity> _veSet;

    private Set<VirtualEntityGroup> _vegSet;
    private Map<VirtualEntityID, VirtualEntityGroup> _vegMap;
    
    public SAVirtualConfiguration()
    {
        init();
    }

    private void init()
    {
        _veMap = new HashMap<VirtualEntityID, VirtualEntity>();
        // The TreeSet orders entities by compareTo, which for SAVirtualEntity compares ID strings.
        _veSet = new TreeSet<VirtualEntity>();
        _vegMap = new HashMap<VirtualEntityID, VirtualEntityGroup>();
        _vegSet = new TreeSet<VirtualEntityGroup>();
    }

    /**
     * Only entities are carried over, so the new configuration starts with no groups. With
     * deepCopy false it shares the source's entity objects.
     */
    public SAVirtualConfiguration(VirtualConfiguration vc, boolean deepCopy, boolean copyID, boolean copyGroupID)
    {
        init();

        Set<VirtualEntity> ves = vc.getAllVEs();

        for (VirtualEntity ve : ves)
        {
            VirtualEntity pve = null;
            // Deep copy supports only VirtualMachine, and any other entity type throws a
            // RuntimeException part-way through the constructor.
            if (deepCopy) pve = copyVirtualEntity(ve, copyID, copyGroupID);
            else pve = ve;

            VirtualEntityID pveid = (VirtualEntityID) pve.getID();

            _veMap.put(pveid, pve);
            _veSet.add(pve);
        }
    }
    
    private VirtualEntity copyVirtualEntity(VirtualEntity ve, boolean copyID, boolean copyGroupID )
    {
        if (ve instanceof VirtualMachine)
        {
            return new SAVirtualMachine((VirtualMachine)ve, copyID, copyGroupID);
        }
        else
            throw new RuntimeException("Unknown VE class: " + ve.getClass());
    }

    @Override
    public Set<VirtualEntity> getAllVEs()
    {
        // Returns a new TreeSet on each call, so callers can change it without touching this
        // configuration.
        return new TreeSet<VirtualEntity>(_veSet);
    }

    @Override
    public VirtualEntity getVE(VirtualEntityID veID)
    {
        return _veMap.get(veID);
    }

    public boolean addVE(VirtualEntity ve)
    {
        // Removing by ID first matters, because TreeSet.add does not replace an element that
        // compares equal, and the set would keep the old object while the map held the new one.
        // The result is true only when an entity with the same ID was replaced.
        boolean changed = removeVE(ve);
        _veSet.add(ve);
        _veMap.put((VirtualEntityID) ve.getID(), ve);
        return changed;
    }

    /**
     * Remove the VE with this ID
     * 
     * @param ve
     * @return
     *            true if the configuration changed
     */
    public boolean removeVE(VirtualEntity ve)
    {
        return removeVE(ve.getID());
    }
    
    public boolean removeVE(GeneralID veId)
    {
        // A missing ID leaves both collections unchanged and returns false.
        VirtualEntity prevVE = _veMap.get(veId);
        boolean changed = prevVE != null;
        if (changed)
        {
            _veSet.remove(prevVE);
            _veMap.remove(veId);
        }
        return changed;
    }

    public boolean addVEGroup(VirtualEntityGroup ve)
    {
        boolean changed = removeVEGroup(ve);
        _vegSet.add(ve);
        _vegMap.put((VirtualEntityID) ve.getID(), ve);
        return changed;
    }

    /**
     * Remove the VE group with this ID
     * 
     * @param ve
     * @return
     *            true if the configuration changed
     */
    public boolean removeVEGroup(VirtualEntityGroup ve)
    {
        return removeVEGroup(ve.getID());
    }
    
    public boolean removeVEGroup(GeneralID veId)
    {
        VirtualEntity prevVE = _vegMap.get(veId);
        boolean changed = prevVE != null;
        if (changed)
        {
            _vegSet.remove(prevVE);
            _vegMap.remove(veId);
        }
        return changed;
    }

    @Override
    public VirtualEntityGroup getVEGroup(VirtualEntityID veGID)
    {
        return _vegMap.get(veGID);
    }

	@Override
	public Set<VirtualEntityGroup> getVEGroups()
	{
		// Returns the stored set itself, unlike getAllVEs, so changes made through it reach this
		// configuration.
		return _vegSet;
	
	}
}

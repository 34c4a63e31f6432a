/*
 * A virtual entity that also holds member entities, keyed by ID in a map, so adding an entity with
 * an existing ID replaces the earlier one. The copy constructor copies the group's own fields
 * through SAVirtualEntity, then adds the members the source returns without cloning them.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SAVirtualEntityGroup extends SAVirtualEntity implements VirtualEntityGroup
{
    protected Map<VirtualEntityID, VirtualEntity> _groupedVEMap = new HashMap<VirtualEntityID, VirtualEntity>();

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Member IDs are joined with "|" and appended after the base entity's text.
        sb.append(SetUtil.stringify(_groupedVEMap.keySet(),"|"));
        return super.toString()+sb.toString();
    }

	public SAVirtualEntityGroup(VirtualEntityID vegid, VirtualEntityID groupID, int priority,
            Map<String, String> vegProps, 
            Boolean isEncapsulated)
	{
		super(vegid,groupID,priority,vegProps,isEncapsulated);
	}

	public SAVirtualEntityGroup(VirtualEntityGroup veg, boolean copyID, boolean copyGroupID)
	{
		super(veg, copyID, copyGroupID);
		addAll(veg.getVirtualEntities());
	}

	public void addAll(Set<VirtualEntity> virtualEntities)
    {
		for (VirtualEntity ve : virtualEntities)
            add(ve);
    }

    public void add(VirtualEntity ve)
    {
    	_groupedVEMap.put((VirtualEntityID) ve.getID(), ve);
    }

    public void removeAll(Set<VirtualEntity> virtualEntities)
    {
		for (VirtualEntity ve : virtualEntities)
            remove(ve);
    }

    public void remove(VirtualEntity ve)
    {
    	// Removes by ID, so a different object with the same ID is removed too, and an unknown ID
    	// does nothing.
    	_groupedVEMap.remove(ve.getID());        
    }

    public VirtualEntity getVE(VirtualEntityID veId)
    {
        return _groupedVEMap.get(veId);
    }

    @Override
    public Set<VirtualEntity> getVirtualEntities()
    {
        // Returns a new HashSet on each call, so changing it does not change the group.
        return new HashSet<VirtualEntity>(_groupedVEMap.values());
    }

}

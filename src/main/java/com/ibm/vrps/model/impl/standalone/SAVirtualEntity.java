/*
 * Base virtual entity with a priority, an optional containing group ID and an encapsulation flag,
 * on top of the shared element data. Identity rests on the ID alone: equals, hashCode and
 * compareTo all use it, so sorted and hashed collections treat two objects with the same ID as
 * one.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Map;

public class SAVirtualEntity extends SAEnvironmentElement implements VirtualEntity,Comparable<VirtualEntity>
{
	protected int _priority;
	protected VirtualEntityID _groupID;
	/**
	 * Boxed, so it can be null, and the copy constructor leaves it null when the source is not an
	 * SAVirtualEntity.
	 */
	protected Boolean _isEncapsulated;

	/**
	 * @return  the _priority
	 */
	@Override
	public int getPriority()
	{
	    return _priority;
	}

	public SAVirtualEntity(VirtualEntityID veid, VirtualEntityID groupID, int priority,
	                                         Map<String, String> veProps, 
	                                         Boolean isEncapsulated)
	{
		super(veid,veProps);
		_groupID = groupID;
		_priority = priority;
		_isEncapsulated = isEncapsulated;
	}

	/**
	 * The ID and a non-null group ID are replaced by new SAVirtualEntityID objects only when the
	 * matching flag is set; otherwise the copy shares them. The encapsulation of an SAVirtualEntity
	 * is kept.
	 */
	public SAVirtualEntity(VirtualEntity ve, boolean copyID, boolean copyGroupID)
	{
		super(ve);
		if (copyID) _id = new SAVirtualEntityID((VirtualEntityID) ve.getID());
		_groupID = ve.getContainingGroupID();
		if (copyGroupID && _groupID != null) _groupID = new SAVirtualEntityID(_groupID);
		_priority = ve.getPriority();
		if (ve instanceof SAVirtualEntity) _isEncapsulated = ((SAVirtualEntity) ve).getIsEncapsulated();
	}

	@Override
	public VirtualEntityID getContainingGroupID()
	{
		return _groupID;
	}

	public Boolean getIsEncapsulated()
	{
		return _isEncapsulated;
	}

	@Override
	public int compareTo(VirtualEntity o)
	{
		// Orders by the ID's string form, character by character. For example, IDs printing as
		// "vm10" and "vm9" put vm10 first, since '1' sorts before '9'.
		return getID().toString().compareTo(o.getID().toString());
	}
	
    @Override
    public boolean equals(Object o)
    {
        VirtualEntity thatVe = (VirtualEntity)o;
        return thatVe.getID().equals(this.getID());
    }  

    @Override
    public int hashCode()
    {
        return getID().hashCode();
    }

}

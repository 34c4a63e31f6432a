/*
 * Copies sets of virtual entities, virtual entity groups and physical entities. Each method
 * returns a new HashSet: empty for null input, otherwise holding either the same element
 * references (shallow) or new standalone objects built by copy constructors (deep). The three
 * methods share no state.
 */
package com.ibm.vrps.standalone.util;

import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntity;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntity;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Contains static utility functions about internal entities of the standalone environment. 
 * 
 *
 */
public class SAEnvUtil
{
	public static Set<VirtualEntity> saCopyVESet(Set<VirtualEntity> veSet, boolean deepCopy)
	{
		if ( veSet == null )
		{
			// Null input gives an empty mutable set rather than null, so callers can iterate or
			// add without a null check.
			return new HashSet<>();
		}
		
		if( !deepCopy )
		{
			// Shallow copy: changing the returned set leaves the caller's set untouched, but both
			// share the same element objects.
			return new HashSet<>(veSet);
		}
		else // deep copy
		{
			Set<VirtualEntity> retSet = new HashSet<>();
			for (VirtualEntity ve : veSet)
			{
				// Each element is rebuilt as an SAVirtualEntity whatever its own class, passing
				// both flags as false.
				retSet.add(new SAVirtualEntity(ve, false, false));
			}
			
			return retSet;
		}
	}

	public static Set<VirtualEntityGroup> saCopyVEGSet(Set<VirtualEntityGroup> vegSet, boolean deepCopy)
	{
		if ( vegSet == null )
		{
			return new HashSet<>();
		}
		
		if( !deepCopy )
		{
			return new HashSet<>(vegSet);
		}
		else // deep copy
		{
			Set<VirtualEntityGroup> retSet = new HashSet<>();
			for (VirtualEntityGroup veg : vegSet)
			{
				retSet.add(new SAVirtualEntityGroup(veg, false, false));
			}
			
			return retSet;
		}
	}

	public static Set<PhysicalEntity> saCopyPESet(Set<PhysicalEntity> peSet, boolean deepCopy)
	{
		if ( peSet == null )
		{
			return new HashSet<>();
		}
		
		if( !deepCopy )
		{
			return new HashSet<>(peSet);
		}
		else // deep copy
		{
			Set<PhysicalEntity> retSet = new HashSet<>();
			for (PhysicalEntity pe : peSet)
			{
				// SAPhysicalEntity's copy constructor takes only one flag, passed as false.
				retSet.add(new SAPhysicalEntity(pe, false));
			}
			
			return retSet;
		}
	}

}

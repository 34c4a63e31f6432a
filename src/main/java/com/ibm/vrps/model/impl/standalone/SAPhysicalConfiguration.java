/*
 * Holds physical entities twice: in a map from ID for lookup and in a TreeSet ordered by the
 * entities' compareTo for listing, and addPE and removePE keep the two in step. The copy
 * constructor either shares the source entities or deep-copies them, and deep copies support only
 * HostMachine.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.HostMachine;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SAPhysicalConfiguration implements PhysicalConfiguration {
	private Map<PhysicalEntityID, PhysicalEntity> _peMap;
	private Set<PhysicalEntity> _peSet;
	
	public SAPhysicalConfiguration() {
		init();
	}
	
	private void init() {
		_peMap = new HashMap<PhysicalEntityID, PhysicalEntity>();
		// The TreeSet needs Comparable entities, as SAPhysicalEntity is; others throw
		// ClassCastException on add.
		_peSet = new TreeSet<PhysicalEntity>();
	}

	public SAPhysicalConfiguration(PhysicalConfiguration pc, boolean deepCopy, boolean copyID) {
		init();
		Set<PhysicalEntity> pes = pc.getAllPEs();
		for (PhysicalEntity pe : pes) {
			PhysicalEntity ppe = null;
			if (deepCopy) {
				ppe = copyPhysicalEntity(pe, copyID);
			} else {
				ppe = pe;
			}
			PhysicalEntityID ppeid = ((PhysicalEntityID)ppe.getID());
			_peMap.put(ppeid, ppe);
			_peSet.add(ppe);
		}
	}
	
	private PhysicalEntity copyPhysicalEntity(PhysicalEntity pe, boolean copyID) {
		if (pe instanceof HostMachine) {
			return new SAHostMachine((HostMachine)pe, copyID);
		} else {
			throw new RuntimeException("Unknown PE class: " + pe.getClass());
		}
	}
	
	@Override
	public Set<PhysicalEntity> getAllPEs() {
		return new HashSet<PhysicalEntity>(_peSet);
	}

	@Override
	public PhysicalEntity getPE(PhysicalEntityID peID) {
		return _peMap.get(peID);
	}

	/**
	 * Any entity with the same ID is removed first, so the result is true when one was replaced
	 * and false when the entity was new.
	 */
	public boolean addPE(PhysicalEntity pe) {
		boolean changed = removePE(pe);
		_peSet.add(pe);
		_peMap.put((PhysicalEntityID)pe.getID(), pe);
		return changed;
	}
	
	public boolean removePE(PhysicalEntity pe) {
		PhysicalEntity prevPE = _peMap.get(pe.getID());
		boolean changed = prevPE != null;
		if (changed) {
			// The stored entity, not the argument, is removed from the set.
			_peSet.remove(prevPE);
			_peMap.remove(pe.getID());
		}
		return changed;
	}
}

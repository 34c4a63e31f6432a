/*
 * Stores placement elements that map virtual entities onto physical entities, with two indexes:
 * one element per VE ID and a set of elements per PE ID. Every add and remove goes through the
 * boolean-flagged add and remove methods, which update all three structures together, and since a
 * VE has at most one element, placing it again moves it. The ProjectablePlacement methods wrap
 * these and turn a failed add or remove into an exception unless mayHaveBeenDone is set.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePlacement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SAPlacement implements Placement, ProjectablePlacement {
	protected Set<PlacementElement> _pelSet;
	private Map<PhysicalEntityID, Set<PlacementElement>> _pepMap;
	protected Map<VirtualEntityID, PlacementElement> _vepMap;

	@Override
    public String toString() {
        return "SAPlacement [_pelSet=\n" + SetUtil.stringify(_pelSet, "\n") + ", _vepMap=" + _vepMap + "]";
    }

    public SAPlacement() {
		init();
	}
	
	private void init() {
		_pelSet = new HashSet<PlacementElement>();
		_pepMap = new HashMap<PhysicalEntityID, Set<PlacementElement>>();
		_vepMap = new HashMap<VirtualEntityID, PlacementElement>();
	}

	/**
	 * The copy uses replacing adds, so if the source has two elements for one VE, only the one
	 * iterated later survives.
	 */
	public SAPlacement(Placement placement, boolean deepCopy, boolean copyID) {
		init();
		Set<PlacementElement> pels = placement.getPlacementElements();
		for (PlacementElement pel : pels) {
			PlacementElement ppel = null;
			if (deepCopy) {
				ppel = new SAPlacementElement(pel, copyID);
			} else {
				ppel = pel;
			}
			addPlacementElement(true, ppel);
		}
	}
	
	public void clear() {
		_pelSet.clear();
		_pepMap.clear();
		_vepMap.clear();
	}
	
    /**
     * With replace, any element for the same VE is removed first and the new one is always stored,
     * and the result is true only if an old one was replaced. Without replace, the element is
     * stored only if its VE is not yet placed, and the result is true when it was stored.
     */
    public boolean addPlacementElement(boolean replace, PlacementElement pel) {
        boolean changed;
        if (replace) {
            changed = removePlacementElement(true, pel);
        } else {
            changed = (getVEPlacementElement(pel.getVEID()) == null);
        }
        if (replace || changed) {
            _pelSet.add(pel);
            _vepMap.put(pel.getVEID(), pel);
            getAdd(pel.getPEID()).add(pel);
        }
        return changed;
    }

	public boolean addPlacementElements(Set<PlacementElement> pelSet) {
		boolean changed = false;
		for (PlacementElement pel : pelSet) {
			if (addPlacementElement(true, pel)) {
				changed = true;
			}
		}
		
		return changed;
	}
	
	/**
	 * The lookup uses the VE ID only, so the stored element for that VE is removed even if the
	 * argument names another PE; with trim, a host left with no elements is dropped from the PE
	 * index, so getPlacedPEIDs lists only hosts that still have elements.
	 */
	public boolean removePlacementElement(boolean trim, PlacementElement pel) {
		VirtualEntityID pelveid = pel.getVEID();
		PlacementElement prevPEL = _vepMap.get(pelveid);
		if (prevPEL == null) {
			return false;
		}
		
		_pelSet.remove(prevPEL);
		_vepMap.remove(pelveid);
		delTrim(prevPEL.getPEID(), prevPEL, trim);
		
		return true;
	}

	public boolean removePlacementElements(Set<PlacementElement> pelSet) {
		boolean allRemoved = true;
		for (PlacementElement pel : pelSet) {
			if (!removePlacementElement(true, pel)) {
				allRemoved = false;
			}
		}
		
		return allRemoved;
	}

	@Override
	public Set<PlacementElement> getPlacementElements() {
		return new HashSet<PlacementElement>(_pelSet);
	}

	@Override
	public Set<PlacementElement> getPlacementElementsByPE(PhysicalEntityID peID) {
		// Returns the live internal set when the host has elements, so changes to it alter this
		// placement; an unknown host gives a new empty set.
		Set<PlacementElement> pelSet = _pepMap.get(peID);
		if (pelSet != null) {
			return pelSet;
		}
		return new HashSet<PlacementElement>();
	}
	
	private Set<PlacementElement> getAdd(PhysicalEntityID peID) {
		Set<PlacementElement> s = _pepMap.get(peID);
		if (s == null) {
			s = new HashSet<PlacementElement>();
			_pepMap.put(peID, s);
		}
		return s;
	}
	
	private Set<PlacementElement> delTrim(PhysicalEntityID peID, PlacementElement pel, boolean trim) {
		Set<PlacementElement> s = _pepMap.get(peID);
		if (s != null) {
			s.remove(pel);
			if (trim && (s.size() == 0)) {
				_pepMap.remove(peID);
				s = null;
			}
		}
		return s;
	}
	
	@Override
	public PlacementElement getPlacementElementByPEandVE(PhysicalEntityID peID, VirtualEntityID veID) {
		PlacementElement pel = _vepMap.get(veID);
		// For example, a VE placed on P1 but queried with P2 gives null.
		if ((pel != null) && (pel.getPEID().equals(peID))) {
			return pel;
		}
		return null;
	}

	@Override
	public PlacementElement getVEPlacementElement(VirtualEntityID veID) {
		return _vepMap.get(veID);
	}
	
	public Set<PhysicalEntityID> getPlacedPEIDs() {
		return new HashSet<PhysicalEntityID>(_pepMap.keySet());
	}

	public Set<VirtualEntityID> getPlacedVEIDs() {
		return new HashSet<VirtualEntityID>(_vepMap.keySet());
	}

	@Override
	public void addPlacementElement(PlacementElement pel, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementAlreadyExistsException {
		// The non-replacing add returns false when the VE is already placed, and the existing
		// element is kept.
		if (!addPlacementElement(false, pel)) {
			if (!mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementAlreadyExistsException(pel.toString());
			}
		}
	}

	@Override
	public void removePlacementElement(PlacementElement pel, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementDoesNotExistException {
		if (!removePlacementElement(true, pel)) {
			if (!mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementDoesNotExistException(pel.toString());
			}
		}
	}
}

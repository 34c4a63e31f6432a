/*
 * Stores advice elements in memory and answers filtered queries over them. Every element is kept
 * in a primary map by element ID and also indexed by type, by each associated virtual entity, by
 * each associated physical entity, by advisor and by rigor. Elements with no associated entities
 * also go into a separate global map. install and uninstall must update all these indexes
 * together, and install first removes any element with the same ID so no stale entry survives.
 * Queries start from the primary or global map and intersect it with the union of index entries
 * for each non-null filter.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.hcup.util.collections.GenericSetMap;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SAAdviceRepository is the standalone advice repository implementation. This
 * component is used to store and correlate AdviceElements. You can add and
 * remove reference to AdviceElements and get subset of AdviceElements given
 * filters.
 * 
 */
public class SAAdviceRepository implements AdviceRepository {

	/**
	 * The following fields are used as correlation indices between ae and its
	 * props.
	 */
	private Map<AdviceElementID, AdviceElement> _aeMap; // AE ID -> AE
	/**
	 * Holds only elements whose virtual and physical entity sets were both null or empty when
	 * installed; getGlobalAdviceElements starts from here.
	 */
	private Map<AdviceElementID, AdviceElement> _globalAEMap; // AE ID -> AE with
																// no assoc
																// VEs/PEs
	private SetMap<AdviceElementType, AdviceElement> _aeTypeMap; // AE Type ->
																	// AEs
	private SetMap<VirtualEntityID, AdviceElement> _veaeMap; // VE ID -> Set of
																// AEs
	private SetMap<PhysicalEntityID, AdviceElement> _peaeMap; // PE ID -> Set of
																// AEs
	private SetMap<AdvisorID, AdviceElement> _adaeMap; // AD ID -> Set of AEs
	private SetMap<AdviceRigorType, AdviceElement> _araeMap; // AR Type -> Set of
																// AEs

	/**
	 * Creates a new SAAdviceRepository
	 */
	public SAAdviceRepository() {
		this.init();
	}

	private void init() {

		this._aeMap = new HashMap<AdviceElementID, AdviceElement>();
		this._globalAEMap = new HashMap<AdviceElementID, AdviceElement>();
		this._aeTypeMap = new GenericSetMap<AdviceElementType, AdviceElement>();
		this._veaeMap = new GenericSetMap<VirtualEntityID, AdviceElement>();
		this._peaeMap = new GenericSetMap<PhysicalEntityID, AdviceElement>();
		this._adaeMap = new GenericSetMap<AdvisorID, AdviceElement>();
		this._araeMap = new GenericSetMap<AdviceRigorType, AdviceElement>();

	}

	private void init(Set<AdviceElement> aeSet) {
		this.init();
		for (AdviceElement ae : aeSet) {
			this.install(ae);
		}
	}

	/**
	 * Creates a new SAAdviceRepository populated with AdviceElements from an
	 * existing AdviceRepository
	 * @param ar the advice repository
	 */
	public SAAdviceRepository(AdviceRepository ar) {
		// Asks ar for its elements with every filter null, which in this class means no filtering,
		// and installs each one.
		this.init(ar.getAdviceElements(null, null, null, null));
	}

	/**
	 * Creates a new SAAdviceRepository
	 * @param aeSet the advice elements to install
	 */
	public SAAdviceRepository(Set<AdviceElement> aeSet) {
		this.init(aeSet);
	}

	/**
	 * Returns true only when an element with the same ID was already present and has been
	 * replaced; a null element is ignored and yields false.
	 */
	public boolean install(AdviceElement ae) {
		if (ae == null) {
			return false;
		}

		AdviceElement oldAE = this._aeMap.get(ae.getAdviceElementID());
		// The element it replaces leaves every index, the global map included.
		if (oldAE != null) {
			this.uninstall(oldAE);
		}
		this._aeMap.put(ae.getAdviceElementID(), ae);

		this._aeTypeMap.setAdd(ae.getAdviceElementType(), ae);

		boolean noVEs = false;
		boolean noPEs = false;

		Set<VirtualEntityID> veIDs = ae.getVirtualEntityIDs();
		if ((veIDs != null) && (veIDs.size() > 0)) {
			for (VirtualEntityID veID : veIDs) {
				this._veaeMap.setAdd(veID, ae);
			}
		} else {
			noVEs = true;
		}

		Set<PhysicalEntityID> peIDs = ae.getPhysicalEntityIDs();
		if ((peIDs != null) && (peIDs.size() > 0)) {
			for (PhysicalEntityID peID : peIDs) {
				this._peaeMap.setAdd(peID, ae);
			}
		} else {
			noPEs = true;
		}

		// An element with no entities at all is in neither entity index, so this map is the only
		// place that records it as global.
		if (noVEs && noPEs) {
			this._globalAEMap.put(ae.getAdviceElementID(), ae);
		}

		this._adaeMap.setAdd(ae.getAdvisorID(), ae);
		this._araeMap.setAdd(ae.getAdviceRigor(), ae);

		return (oldAE != null);
	}

	public boolean installAll(Set<AdviceElement> aeSet) {
		boolean result = false;
		for (AdviceElement ae : aeSet) {
			// Accumulates with |= so the result is true if at least one element replaced an
			// existing one; every element is still installed.
			result |= this.install(ae);
		}
		return result;
	}
	/**
	 * Removal from each index uses the given element's own type, entity IDs, advisor and rigor,
	 * while the primary map is keyed by its ID; returns true only if that ID was present.
	 */
	public boolean uninstall(AdviceElement ae) {
		if (ae == null) {
			return false;
		}

		AdviceElement oldAE = this._aeMap.get(ae.getAdviceElementID());
		this._aeMap.remove(ae.getAdviceElementID());

		this._aeTypeMap.setRemove(ae.getAdviceElementType(), ae);

		boolean noVEs = false;
		boolean noPEs = false;

		Set<VirtualEntityID> veIDs = ae.getVirtualEntityIDs();
		if ((veIDs != null) && (veIDs.size() > 0)) {
			for (VirtualEntityID veID : veIDs) {
				this._veaeMap.setRemove(veID, ae);
			}
		} else {
			noVEs = true;
		}

		Set<PhysicalEntityID> peIDs = ae.getPhysicalEntityIDs();
		if ((peIDs != null) && (peIDs.size() > 0)) {
			for (PhysicalEntityID peID : peIDs) {
				this._peaeMap.setRemove(peID, ae);
			}
		} else {
			noPEs = true;
		}

		if (noVEs && noPEs) {
			this._globalAEMap.remove(ae.getAdviceElementID());
		}

		this._adaeMap.setRemove(ae.getAdvisorID(), ae);
		this._araeMap.setRemove(ae.getAdviceRigor(), ae);

		return (oldAE != null);
	}

	public boolean uninstallAll(Set<AdviceElement> aeSet) {
		boolean result = false;
		for (AdviceElement ae : aeSet) {
			result |= this.uninstall(ae);
		}
		return result;
	}

	public boolean uninstallID(AdviceElementID aeID) {
		// An unknown ID yields null from the map, which uninstall turns into false without
		// touching any index.
		return this.uninstall(this._aeMap.get(aeID));
	}

	public boolean uninstallAllIDs(Set<AdviceElementID> aeIDSet) {
		boolean result = false;
		for (AdviceElementID aeID : aeIDSet) {
			result |= this.uninstallID(aeID);
		}
		return result;
	}

	public AdviceElement getAdviceElement(AdviceElementID aeID) {
		return _aeMap.get(aeID);
	}

	public Set<AdviceElement> getAdviceElements(Set<AdviceElementType> aeTypes,
			Set<VirtualEntityID> VEIDs, Set<PhysicalEntityID> PEIDs,
			Set<AdvisorID> advisorIDs) {
		return this.getAdviceElements(aeTypes, VEIDs, PEIDs, advisorIDs, null);
	}

	public Set<AdviceElement> getAdviceElements(Set<AdviceElementType> aeTypes,
			Set<VirtualEntityID> VEIDs, Set<PhysicalEntityID> PEIDs,
			Set<AdvisorID> advisorIDs, Set<AdviceRigorType> arTypes) {
		// A null filter leaves that criterion open; passing null for every filter returns all
		// installed elements.
		return this.computeAESubset(this._aeMap.values(), aeTypes, VEIDs,
				PEIDs, advisorIDs, arTypes);
	}

	public <T extends AdviceElement> Set<T> getAdviceElementsOfClass(
			Class<T> tClass, Set<VirtualEntityID> VEIDs,
			Set<PhysicalEntityID> PEIDs, Set<AdvisorID> advisorIDs) {
		// Maps the class to its element type and queries by that one type with rigor unfiltered,
		// then casts each match to the requested class.
		AdviceElementType aeType = AdviceElementType
				.getAETypeOfClass(tClass);
		Set<AdviceElementType> aetSet = new HashSet<AdviceElementType>();
		aetSet.add(aeType);
		Set<AdviceElement> aeSet = this.getAdviceElements(aetSet, VEIDs, PEIDs,
				advisorIDs);
		Set<T> retSet = new HashSet<T>();
		for (AdviceElement ae : aeSet) {
			retSet.add(tClass.cast(ae));
		}
		return retSet;
	}

	public <T extends AdviceElement> Set<T> getAdviceElementsOfType(
			AdviceElementType aeType, Set<VirtualEntityID> VEIDs,
			Set<PhysicalEntityID> PEIDs, Set<AdvisorID> advisorIDs) {
		return this.getAdviceElementsOfClass(aeType.getAETypeClass(), VEIDs,
				PEIDs, advisorIDs);
	}

	private Set<AdviceElement> computeAESubset(
			Collection<AdviceElement> startColl, Set<AdviceElementType> aeTypes,
			Set<VirtualEntityID> VEIDs, Set<PhysicalEntityID> PEIDs,
			Set<AdvisorID> advisorIDs, Set<AdviceRigorType> arTypes) {

		// Copies the start collection so retainAll below never alters the maps' value views.
		Set<AdviceElement> aeSet = new HashSet<AdviceElement>(startColl);

		// Each non-null filter keeps elements matching any of its keys, and separate filters
		// combine by intersection. Example: types {A, B} with advisors {X} keep elements whose
		// type is A or B and whose advisor is X. An empty, non-null filter set gives an empty
		// union and so an empty result.
		if (aeTypes != null) {
			aeSet.retainAll(this.setUnion(this._aeTypeMap, aeTypes));
		}

		if (VEIDs != null) {
			aeSet.retainAll(this.setUnion(_veaeMap, VEIDs));
		}

		if (PEIDs != null) {
			aeSet.retainAll(this.setUnion(_peaeMap, PEIDs));
		}

		if (advisorIDs != null) {
			aeSet.retainAll(this.setUnion(_adaeMap, advisorIDs));
		}

		if (arTypes != null) {
			aeSet.retainAll(this.setUnion(_araeMap, arTypes));
		}
		return aeSet;
	}

	/**
	 * Keys with no entry in the set map are skipped, so unknown keys add nothing rather than
	 * failing.
	 */
	private <K, V> Set<V> setUnion(SetMap<K, V> sm, Set<K> keySet) {
		Set<V> retSet = new HashSet<V>();
		for (K key : keySet) {
			Set<V> s = sm.get(key);
			if (s != null) {
				retSet.addAll(s);
			}
		}
		return retSet;
	}

	public Set<AdviceElement> getGlobalAdviceElements(
			Set<AdviceElementType> aeTypes, Set<AdvisorID> advisorIDs) {
		// Virtual entity, physical entity and rigor filters are always null here, so only type and
		// advisor narrow the global elements.
		return this.computeAESubset(this._globalAEMap.values(), aeTypes,
				null, null, advisorIDs, null);
	}
	

}

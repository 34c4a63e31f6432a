// Stand-in for the host's inventory model EnsembleInfo (an ensemble): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.vrps.iface.GeneralID;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePhysicalConfiguration;
import com.ibm.vrps.iface.ProjectableVirtualConfiguration;
import com.ibm.vrps.iface.ReservedVirtualEntity;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAPhysicalConfiguration;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.model.impl.standalone.SAVirtualConfiguration;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An ensemble of the inventory: its hosts (HSInfo), its servers (VSInfo) grouped in VSCs
 * (VSCInfo), and a resilient placement of the servers on the hosts. The environment name is the
 * ensemble id.
 */
public class EnsembleInfo extends SAEnvironment {
	public enum EnsembleType {
		P
	}

	public enum StorageType {
		SSP
	}

	private final EnsembleType _type;

	/**
	 * Adds the hosts, then each VSC with addVSC(vsc, true), so each server whose host id names one
	 * of the hosts is placed there.
	 */
	public EnsembleInfo(String id, EnsembleType type, Collection<HSInfo> hosts, Collection<VSCInfo> vscs) {
		super(id, new InventoryVirtualConfiguration(), new InventoryPhysicalConfiguration(), new SAResilientPlacement(id));
		_type = type;
		for (HSInfo hs : hosts) {
			((SAPhysicalConfiguration) _pconf).addPE(hs);
		}
		for (VSCInfo vsc : vscs) {
			addVSC(vsc, true);
		}
	}

	/**
	 * A copy that shares the hosts, servers and placement elements of env but not its containers:
	 * adding, removing or placing in the copy leaves env unchanged. VSCs are copied as well, so
	 * their membership can change in the copy alone. The cached evacuation plan is shared.
	 */
	public EnsembleInfo(EnsembleInfo env) {
		super(env.getEnvironmentName(), new InventoryVirtualConfiguration(env.getVirtualConfiguration()),
				new InventoryPhysicalConfiguration(env.getPhysicalConfiguration()),
				new SAResilientPlacement((ResilientPlacement) env.getPlacement(), env.getEnvironmentName()));
		_type = env._type;
	}

	public EnsembleType getType() {
		return _type;
	}

	/**
	 * Adds the VSC and its servers, replacing any with the same ids. With placeServers, each server
	 * whose host id names a host of the ensemble is placed there, with its reservations as
	 * allocation; otherwise placements are left as they are.
	 */
	public void addVSC(VSCInfo vsc, boolean placeServers) {
		InventoryVirtualConfiguration vc = (InventoryVirtualConfiguration) _vconf;
		vc.addVEGroup(vsc);
		for (VirtualEntity ve : vsc.getVirtualEntities()) {
			vc.addVE(ve);
			if (placeServers) {
				VSInfo vs = (VSInfo) ve;
				PhysicalEntity hs = _pconf.getPE(new SAPhysicalEntityID(vs.getHsId()));
				if (hs != null) {
					placement().addPlacementElement(true, new SAPlacementElement((VirtualEntityID) vs.getID(),
							(PhysicalEntityID) hs.getID(), vs.getReservation()));
				}
			}
		}
	}

	/**
	 * The ids of all servers.
	 */
	public Set<String> getVSIds() {
		Set<String> ids = new HashSet<String>();
		for (VirtualEntity ve : _vconf.getAllVEs()) {
			ids.add(ve.getID().toString());
		}
		return ids;
	}

	/**
	 * The server with this id, or null.
	 */
	public VSInfo getVS(String vsId) {
		return (VSInfo) _vconf.getVE(new SAVirtualEntityID(vsId));
	}

	/**
	 * Places the server on the host with the given allocation, replacing its placement element.
	 * A host id that names no host of the ensemble (such as that of a server on no host) leaves
	 * the server unplaced.
	 *
	 * @throws IllegalArgumentException if the ensemble has no server vsId
	 */
	public void setAllocation(String vsId, String hsId, ResourceValues allocation) {
		VSInfo vs = getVS(vsId);
		if (vs == null) {
			throw new IllegalArgumentException("No server " + vsId + " in ensemble " + _name);
		}
		VirtualEntityID veId = (VirtualEntityID) vs.getID();
		PhysicalEntity hs = hsId == null ? null : _pconf.getPE(new SAPhysicalEntityID(hsId));
		if (hs != null) {
			placement().addPlacementElement(true, new SAPlacementElement(veId, (PhysicalEntityID) hs.getID(), allocation));
		} else {
			PlacementElement pel = placement().getVEPlacementElement(veId);
			if (pel != null) {
				placement().removePlacementElement(true, pel);
			}
		}
	}

	/**
	 * Caches the plan in the placement; it must be an SAPEEvacuationPlan.
	 */
	public void setPEEvacuationPlan(PEEvacuationPlan plan) {
		placement().setEvacuationPlan((SAPEEvacuationPlan) plan);
	}

	@Override
	public ProjectableEnvironment getProjectableEnvironmentCopy() {
		return new ProjectableEnsembleInfo(this);
	}

	/**
	 * A copy of env reduced to what the target placement touches: the hosts the target placement
	 * uses and the current hosts of the servers it places, the servers now on those hosts or placed
	 * by it, the VSCs holding any of those servers, and the current placement elements of those
	 * servers. The plan context does not change the result.
	 */
	public static EnsembleInfo copyReduceEnsembleInfo(Context planContext, EnsembleInfo env, Placement targetPlacement) {
		Placement current = env.getPlacement();
		Set<PhysicalEntityID> hosts = new HashSet<PhysicalEntityID>();
		Set<VirtualEntityID> servers = new HashSet<VirtualEntityID>();
		for (PlacementElement pel : targetPlacement.getPlacementElements()) {
			hosts.add(pel.getPEID());
			servers.add(pel.getVEID());
			PlacementElement curPel = current.getVEPlacementElement(pel.getVEID());
			if (curPel != null) {
				hosts.add(curPel.getPEID());
			}
		}
		for (PlacementElement pel : current.getPlacementElements()) {
			if (hosts.contains(pel.getPEID())) {
				servers.add(pel.getVEID());
			}
		}

		EnsembleInfo sub = new EnsembleInfo(env);
		InventoryVirtualConfiguration vc = (InventoryVirtualConfiguration) sub._vconf;
		for (PhysicalEntity pe : sub._pconf.getAllPEs()) {
			if (!hosts.contains(pe.getID())) {
				((SAPhysicalConfiguration) sub._pconf).removePE(pe);
			}
		}
		for (VirtualEntity ve : vc.getAllVEs()) {
			if (!servers.contains(ve.getID())) {
				vc.removeVE(ve);
				PlacementElement pel = sub.placement().getVEPlacementElement((VirtualEntityID) ve.getID());
				if (pel != null) {
					sub.placement().removePlacementElement(true, pel);
				}
			}
		}
		for (VirtualEntityGroup veg : new ArrayList<VirtualEntityGroup>(vc.getVEGroups())) {
			boolean held = false;
			for (VirtualEntity ve : veg.getVirtualEntities()) {
				held |= servers.contains(ve.getID());
			}
			if (!held) {
				vc.removeVEGroup(veg);
			}
		}
		return sub;
	}

	SAResilientPlacement placement() {
		return (SAResilientPlacement) _placement;
	}

	/**
	 * The virtual configuration of an ensemble. It can also take projected changes, and keeps the
	 * ids of its reserved servers in a set once trackReserved has given one.
	 */
	static class InventoryVirtualConfiguration extends SAVirtualConfiguration implements ProjectableVirtualConfiguration {
		private Set<VirtualEntityID> _reservedIds;

		InventoryVirtualConfiguration() {
			super();
		}

		/**
		 * Holds the same servers as vc. VSCs are copied, other groups shared.
		 */
		InventoryVirtualConfiguration(VirtualConfiguration vc) {
			super(vc, false, false, false);
			for (VirtualEntityGroup veg : vc.getVEGroups()) {
				addVEGroup(veg instanceof VSCInfo ? new VSCInfo((VSCInfo) veg) : veg);
			}
		}

		/**
		 * From now on reservedIds holds the ids of the reserved servers of this configuration.
		 */
		void trackReserved(Set<VirtualEntityID> reservedIds) {
			_reservedIds = reservedIds;
			for (VirtualEntity ve : getAllVEs()) {
				if (ve instanceof ReservedVirtualEntity) {
					_reservedIds.add((VirtualEntityID) ve.getID());
				}
			}
		}

		@Override
		public boolean addVE(VirtualEntity ve) {
			boolean changed = super.addVE(ve);
			if (_reservedIds != null && ve instanceof ReservedVirtualEntity) {
				_reservedIds.add((VirtualEntityID) ve.getID());
			}
			return changed;
		}

		@Override
		public boolean removeVE(GeneralID veId) {
			if (_reservedIds != null) {
				_reservedIds.remove(veId);
			}
			return super.removeVE(veId);
		}

		/**
		 * An existing server with the same id stays; that is an error unless mayHaveBeenDone.
		 */
		@Override
		public void addVirtualEntity(VirtualEntity ve, boolean mayHaveBeenDone)
				throws ProjectableEnvironment.ElementAlreadyExistsException {
			if (getVE((VirtualEntityID) ve.getID()) == null) {
				addVE(ve);
			} else if (!mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementAlreadyExistsException(ve.toString());
			}
		}

		@Override
		public void removeVirtualEntity(VirtualEntity ve, boolean mayHaveBeenDone)
				throws ProjectableEnvironment.ElementDoesNotExistException {
			if (!removeVE(ve) && !mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementDoesNotExistException(ve.toString());
			}
		}

		/**
		 * An existing group with the same id stays; that is an error unless mayHaveBeenDone.
		 */
		@Override
		public void addVirtualEntityGroup(VirtualEntityGroup veg, boolean mayHaveBeenDone)
				throws ProjectableEnvironment.ElementAlreadyExistsException {
			if (getVEGroup((VirtualEntityID) veg.getID()) == null) {
				addVEGroup(veg);
			} else if (!mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementAlreadyExistsException(veg.toString());
			}
		}

		@Override
		public void removeVirtualEntityGroup(VirtualEntityGroup veg, boolean mayHaveBeenDone)
				throws ProjectableEnvironment.ElementDoesNotExistException {
			if (!removeVEGroup(veg) && !mayHaveBeenDone) {
				throw new ProjectableEnvironment.ElementDoesNotExistException(veg.toString());
			}
		}
	}

	/**
	 * The physical configuration of an ensemble.
	 */
	static class InventoryPhysicalConfiguration extends SAPhysicalConfiguration implements ProjectablePhysicalConfiguration {
		InventoryPhysicalConfiguration() {
			super();
		}

		/**
		 * Holds the same hosts as pc.
		 */
		InventoryPhysicalConfiguration(PhysicalConfiguration pc) {
			super(pc, false, false);
		}
	}
}

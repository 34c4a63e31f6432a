// Stand-in for the host's inventory model ProjectableEnsembleInfo (an ensemble copy operations are projected on): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.ensemble.common.exceptions.StaleOperationException;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePhysicalConfiguration;
import com.ibm.vrps.iface.ProjectablePlacement;
import com.ibm.vrps.iface.ProjectableVirtualConfiguration;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.iface.WorstCaseOperationException;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAReservedPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;

import java.util.NoSuchElementException;

/**
 * A copy of an ensemble that operations can be projected on (see EnsembleInfo(EnsembleInfo) for
 * what the copy shares). The operation kinds are told apart by their interfaces, so a create is
 * projected as a place, a remote restart as a relocate and a remove as an unplace that also drops
 * the server.
 */
public class ProjectableEnsembleInfo extends EnsembleInfo implements ProjectableEnvironment {

	public ProjectableEnsembleInfo(EnsembleInfo env) {
		super(env);
	}

	@Override
	public ProjectableVirtualConfiguration getVirtualConfiguration() {
		return (ProjectableVirtualConfiguration) _vconf;
	}

	@Override
	public ProjectablePhysicalConfiguration getPhysicalConfiguration() {
		return (ProjectablePhysicalConfiguration) _pconf;
	}

	@Override
	public ProjectablePlacement getPlacement() {
		return (ProjectablePlacement) _placement;
	}

	/**
	 * Changes this ensemble as if the operation had run. Applying an operation whose effect is
	 * already there changes nothing, so completed operations may be applied again.
	 * <ul>
	 * <li>unplace: the server loses its placement element; remove also drops the server from the
	 * configuration and its VSC.</li>
	 * <li>place: the server gets an element on the target host. A server missing here is taken,
	 * with its VSC when that is missing too, from the operation's environment.</li>
	 * <li>relocate: the server's element moves to the target host.</li>
	 * <li>reallocate: the server's element gets the new allocation on the same host.</li>
	 * <li>unencapsulate: the server is replaced by an unencapsulated copy.</li>
	 * </ul>
	 * A missing allocation is the current one, or else the server's reservations.
	 *
	 * @throws StaleOperationException when the server is not in the ensemble (or, for a place, in
	 *         the operation's environment either), the target host is not in the ensemble, or a
	 *         reallocated server is not placed
	 */
	@Override
	public void applyOperationImpact(Operation op) throws StaleOperationException {
		InventoryVirtualConfiguration vc = (InventoryVirtualConfiguration) _vconf;
		SAResilientPlacement pl = placement();
		VirtualEntityID veId = (VirtualEntityID) paramValue(op, ParamNames.VEID_PARAM);
		PlacementElement curPel = pl.getVEPlacementElement(veId);

		if (op instanceof UnplaceVEOperation) {
			if (curPel != null) {
				pl.removePlacementElement(true, curPel);
			}
			if (op instanceof RemoveVEOperation) {
				VirtualEntity ve = vc.getVE(veId);
				if (ve != null) {
					vc.removeVE(ve);
					VirtualEntityGroup veg = groupOf(ve);
					if (veg instanceof VSCInfo) {
						((VSCInfo) veg).remove(ve);
					}
				}
			}
			return;
		}

		VirtualEntity ve = vc.getVE(veId);
		if (ve == null) {
			if (!(op instanceof PlaceVEOperation)) {
				throw stale(op, "server " + veId + " is not in ensemble " + _name);
			}
			ve = addServerOf(op, veId);
		}

		if (op instanceof UnEncapsulateVEOperation) {
			VSInfo vs = (VSInfo) ve;
			if (vs.getIsEncapsulated() == null || vs.getIsEncapsulated()) {
				VSInfo unencapsulated = new VSInfo(vs, veId, vs.getHsId(), Boolean.FALSE, null);
				vc.addVE(unencapsulated);
				VirtualEntityGroup veg = groupOf(vs);
				if (veg instanceof VSCInfo) {
					((VSCInfo) veg).add(unencapsulated);
				}
			}
			return;
		}

		PhysicalEntityID targetId;
		if (op instanceof ReallocateVEOperation) {
			if (curPel == null) {
				throw stale(op, "server " + veId + " is not placed");
			}
			targetId = curPel.getPEID();
		} else if (op instanceof PlaceVEOperation || op instanceof RelocateVEOperation) {
			targetId = (PhysicalEntityID) paramValue(op, ParamNames.TRG_PE_PARAM);
			if (targetId == null || _pconf.getPE(targetId) == null) {
				throw stale(op, "target host " + targetId + " is not in ensemble " + _name);
			}
		} else {
			throw new IllegalArgumentException("Unknown operation type " + op);
		}

		ResourceValues alloc = (ResourceValues) paramValue(op, ParamNames.ALLOC_PARAM);
		if (alloc == null) {
			alloc = curPel != null ? curPel.getAllocation() : ((VSInfo) ve).getReservation();
		}
		pl.addPlacementElement(true, new SAPlacementElement(veId, targetId, alloc));
	}

	/**
	 * Applies the operation's impact, then makes sure the server still holds what it held before
	 * the operation, as it may while the operation runs. "Before" is the server's placement in the
	 * operation's environment, or else here. Where the server now sits on that same host it gets
	 * the larger of both allocations; otherwise a reserved copy of it (ReservedVSInfo) holds the
	 * former allocation on the former host.
	 *
	 * @throws WorstCaseOperationException when the operation is stale here
	 */
	@Override
	public void applyWorstCaseOperationImpact(Operation op) throws WorstCaseOperationException {
		InventoryVirtualConfiguration vc = (InventoryVirtualConfiguration) _vconf;
		SAResilientPlacement pl = placement();
		VirtualEntityID veId = (VirtualEntityID) paramValue(op, ParamNames.VEID_PARAM);
		Environment opEnv = (Environment) paramValue(op, ParamNames.ENV_PARAM);
		VirtualEntity formerVe = opEnv == null ? null : opEnv.getVirtualConfiguration().getVE(veId);
		PlacementElement before = formerVe == null ? null : opEnv.getPlacement().getVEPlacementElement(veId);
		if (before == null) {
			formerVe = vc.getVE(veId);
			before = pl.getVEPlacementElement(veId);
		}

		try {
			applyOperationImpact(op);
		} catch (StaleOperationException e) {
			throw new WorstCaseOperationException(e.getMessage(), e);
		}

		if (before == null || _pconf.getPE(before.getPEID()) == null) {
			return;
		}
		PlacementElement after = pl.getVEPlacementElement(veId);
		if (after != null && after.getPEID().equals(before.getPEID())) {
			pl.addPlacementElement(true, new SAPlacementElement(veId, after.getPEID(),
					after.getAllocation().augmentToFit(before.getAllocation())));
		} else if (formerVe instanceof VSInfo) {
			ReservedVSInfo holder = new ReservedVSInfo(null, (VSInfo) formerVe, groupOf(formerVe), op,
					before.getAllocation(), before.getPEID().toString());
			vc.addVE(holder);
			pl.addPlacementElement(true, new SAReservedPlacementElement(before.getPEID(), before.getAllocation(), op, holder));
		}
	}

	/**
	 * Adds the server, taken from the operation's environment, and puts it in its VSC here; a VSC
	 * missing here is copied from there.
	 */
	private VirtualEntity addServerOf(Operation op, VirtualEntityID veId) throws StaleOperationException {
		Environment opEnv = (Environment) paramValue(op, ParamNames.ENV_PARAM);
		VirtualEntity ve = opEnv == null ? null : opEnv.getVirtualConfiguration().getVE(veId);
		if (ve == null) {
			throw stale(op, "server " + veId + " is in neither ensemble " + _name + " nor the operation's environment");
		}
		InventoryVirtualConfiguration vc = (InventoryVirtualConfiguration) _vconf;
		vc.addVE(ve);
		VirtualEntityID groupId = ve.getContainingGroupID();
		if (groupId != null) {
			VirtualEntityGroup veg = vc.getVEGroup(groupId);
			if (veg == null) {
				veg = opEnv.getVirtualConfiguration().getVEGroup(groupId);
				if (veg instanceof VSCInfo) {
					veg = new VSCInfo((VSCInfo) veg);
				}
				if (veg != null) {
					vc.addVEGroup(veg);
				}
			}
			if (veg instanceof VSCInfo) {
				((VSCInfo) veg).add(ve);
			}
		}
		return ve;
	}

	private VirtualEntityGroup groupOf(VirtualEntity ve) {
		VirtualEntityID groupId = ve.getContainingGroupID();
		return groupId == null ? null : _vconf.getVEGroup(groupId);
	}

	/**
	 * The value of the operation's parameter, or null when it has none.
	 */
	private static Object paramValue(Operation op, String name) {
		try {
			return op.getParam(name) == null ? null : op.getParam(name).getValue();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	private static StaleOperationException stale(Operation op, String reason) {
		return new StaleOperationException("Operation " + op + " is stale: " + reason);
	}
}

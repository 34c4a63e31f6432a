// Stand-in for the host's inventory model ReservedVSInfo (a server's reservation): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.iface.ReservedVirtualEntity;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The resources an operation reserves for a server, as a server of its own: a copy of the
 * original server with a new id ("RSV" + sequence number + "_" + original id), so it can stand
 * beside the original in one configuration, on the operation's target host.
 */
public class ReservedVSInfo extends VSInfo implements ReservedVirtualEntity {
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final VSInfo _originalVE;
	private final VirtualEntityGroup _originalGroup;
	private final Operation _associatedOp;

	/**
	 * @param jobContext   the reserving job (not kept)
	 * @param ve           the server the reservation is for
	 * @param group        the group holding ve
	 * @param op           the operation the reservation is for
	 * @param newAlloc     the reserved allocation; its positive values replace the server's
	 *                     reservations. With null the server's own reservations are kept.
	 * @param targetHostId the host the reservation is on, or null
	 */
	public ReservedVSInfo(IJobContext jobContext, VSInfo ve, VirtualEntityGroup group, Operation op,
			ResourceValues newAlloc, String targetHostId) {
		super(ve, new SAVirtualEntityID("RSV" + SEQUENCE.incrementAndGet() + "_" + ve.getID()), targetHostId,
				ve.getIsEncapsulated(), newAlloc);
		_originalVE = ve;
		_originalGroup = group;
		_associatedOp = op;
	}

	@Override
	public VirtualEntity getOriginalVE() {
		return _originalVE;
	}

	@Override
	public VirtualEntityGroup getOriginalGroup() {
		return _originalGroup;
	}

	@Override
	public Operation getAssociatedOp() {
		return _associatedOp;
	}
}

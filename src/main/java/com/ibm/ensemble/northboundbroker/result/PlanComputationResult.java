package com.ibm.ensemble.northboundbroker.result;

import com.ibm.avsm.planning.iface.Plan;

/**
 * What the host keeps of a computed plan. A special marker result, instead of naming a plan,
 * stands for all plans: cancelling its reservations cancels every reservation held.
 */
public class PlanComputationResult {

	/** The result that stands for every plan holding reservations. */
	public static final PlanComputationResult CANCEL_ALL_RESERVATION_RESOURCE_MARKER = new PlanComputationResult(null,
			true);

	private final Plan _plan;
	private final boolean _cancelAllMarker;

	public PlanComputationResult(Plan plan) {
		this(plan, false);
	}

	private PlanComputationResult(Plan plan, boolean cancelAllMarker) {
		_plan = plan;
		_cancelAllMarker = cancelAllMarker;
	}

	/**
	 * @return the computed plan; null for the marker
	 */
	public Plan getPlan() {
		return _plan;
	}

	public boolean isACancelAllReservationResourceMarker() {
		return _cancelAllMarker;
	}

	@Override
	public String toString() {
		return _cancelAllMarker ? "PlanComputationResult[all plans]"
				: "PlanComputationResult[" + (_plan == null ? null : _plan.getPlanId()) + "]";
	}
}

package com.ibm.ensemble.common.exceptions;

import com.ibm.avsm.planning.iface.Plan;

/**
 * A plan was expected to hold resource reservations but holds none (any more).
 */
public class StaleNonReservingPlanException extends StalePlanException {

	private static final long serialVersionUID = 1L;

	public StaleNonReservingPlanException(Plan plan, String message) {
		super(plan, message);
	}
}

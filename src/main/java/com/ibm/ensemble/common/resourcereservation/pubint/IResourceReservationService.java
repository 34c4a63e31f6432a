package com.ibm.ensemble.common.resourcereservation.pubint;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.StaleNonReservingPlanException;
import com.ibm.hcup.util.Reference;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectableReservedEnvironment;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * Holds the resources that computed plans reserve, so that plans computed later plan around
 * them, and validates placements against the reserved environment.
 */
public interface IResourceReservationService {

	/**
	 * @return a projectable copy of env with the reserved placement elements projected on it
	 */
	ProjectableEnvironment projectReservations(IJobContext jobContext, Context planContext, Environment env);

	/**
	 * @return a copy of env with the reservations of the other plans projected on it
	 */
	ProjectableReservedEnvironment computeReservedSubEnvironment(IJobContext jobContext, Context planContext,
			Environment env);

	/**
	 * Drops the reservations of a plan.
	 *
	 * @return false when the plan reserved nothing
	 */
	boolean removeReservation(Plan prePlan) throws StaleNonReservingPlanException;

	void removeAllReservations();

	/**
	 * Validates an evacuation placement; the servers to unencapsulate are handed back through
	 * unencapsRef.
	 */
	void evacValidate(Reference<Set<VirtualEntityID>> unencapsRef, boolean allowUnEncapsulation,
			IJobContext jobContext, ValidationEngine ve, Environment env, Placement rpl, Context planContext,
			Reference<AdviceRepository> arRef) throws InvalidPlacementException;

	void regularValidate(IJobContext jobContext, ValidationEngine ve, Environment env, Placement rpl,
			Context planContext, Reference<AdviceRepository> arRef) throws InvalidPlacementException;

	/**
	 * Reserves the resources the operations of prePlan need.
	 */
	void reserve(IJobContext jobContext, ValidationEngine ve, Environment env, Placement rpl, Plan prePlan,
			Reference<AdviceRepository> arRef) throws InvalidPlacementException;
}

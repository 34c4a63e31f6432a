/*
 * Computes an evacuation plan that moves S1 and a deployment plan for X1, and both can only use
 * H2. While X1's reservation stands, validating the move throws StalePlanException caused by
 * InvalidPlacementException. Once the deployment's reservations are cancelled, the same move
 * validates.
 */
package com.ibm.avsm.resourcereservation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.MigrationMethod;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;

import host.HostFixture;

import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/**
 * The reservation bookkeeping the service's validation rests on.
 */
public class ResourceReservationManagerTest {

	private HostFixture f;

	@After
	public void dropReservations() throws Exception {
		// The cancel-all marker drops every reservation a test left, so later tests start without
		// them.
		f.service.cancelPlanReservations(f.jobContext, PlanComputationResult.CANCEL_ALL_RESERVATION_RESOURCE_MARKER);
	}

	@Test
	public void validationCountsTheReservationsOfOtherPlansUntilTheyAreCancelled() throws Exception {
		// H1 has 1000 left; moving S1 and deploying X1 each fit H2 alone, not together.
		f = new HostFixture("ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16", "host H2 cpu=4000 memory=16384 vcpu=16",
				"vsc V", "server S1 vsc=V host=H1 cpu=3000 memory=4096 vcpu=2", "server P vsc=V host=H1 cpu=4000 memory=4096 vcpu=2",
				"vsc X", "server X1 vsc=X cpu=2000 memory=4096 vcpu=2");
		VSCInfo x = f.inventory.getVSCInfo("X");
		Plan move = f.service.getEvacuationPlan(f.jobContext, Collections.singleton("S1"), MigrationMethod.LIVE_MIGRATION, false,
				false, false, new HashSet<Operation>(), Collections.emptySet(), false);
		// Unlike the move, this plan is computed with its last flag true. Its reservations are the
		// ones cancelled later.
		Plan deploy = f.service.getDeploymentPlan(f.jobContext, x, new HashSet<Operation>(), Collections.emptySet(), 1, true);
		assertEquals("H2", HostFixture.target(HostFixture.byServer(deploy).get("X1")));

		try {
			validate(move);
			fail("validated onto the capacity reserved for X1");
		} catch (StalePlanException e) {
			// The message is the cause's printed form.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidPlacementException);
		}

		// This cancels only the reservations of the deploy plan.
		f.service.cancelPlanReservations(f.jobContext, new PlanComputationResult(deploy));
		// The unchanged move plan now validates, with S1 still sent to H2.
		assertEquals("H2", HostFixture.target(HostFixture.byServer(validate(move)).get("S1")));
	}

	private Plan validate(Plan plan) throws Exception {
		return f.service.validateComputePlan(f.jobContext, plan, new HashSet<Operation>(), false, false, false);
	}
}

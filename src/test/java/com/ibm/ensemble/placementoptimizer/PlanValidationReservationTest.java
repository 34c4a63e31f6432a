/*
 * Validates, reserves and cancels plans through the service, on two small inventories kept as line
 * arrays. MOVE allows only one evacuation target for S1, and in ONE_FITS a single host has room
 * for just one of two 3000-cpu servers. Each test assigns f, directly or through oneFits(), before
 * the helpers use it. After every test, dropReservations cancels all reservations, because they
 * outlive the fixture.
 */
package com.ibm.ensemble.placementoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.ParallelPlanImpl;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.StaleNonReservingPlanException;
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
 * Plan validation, reservation and cancellation through PlacementOptimizerServiceImpl as the host
 * calls them.
 */
public class PlanValidationReservationTest {

	/** S1 on the larger host H1; evacuating it can only go to H2. */
	private static final String[] MOVE = { "ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16",
			"host H2 cpu=4000 memory=16384 vcpu=16", "vsc V", "server S1 vsc=V host=H1 cpu=3000 memory=4096 vcpu=2" };

	/** One host with room for one of the two single-server VSCs. */
	private static final String[] ONE_FITS = { "ensemble E1", "host H1 cpu=4000 memory=16384 vcpu=16",
			"vsc X", "server X1 vsc=X cpu=3000 memory=4096 vcpu=2", "vsc Y", "server Y1 vsc=Y cpu=3000 memory=4096 vcpu=2" };

	private HostFixture f;

	/** Reservations are held by one manager for the whole JVM. */
	@After
	public void dropReservations() throws Exception {
		// Uses whichever fixture the test last assigned.
		f.service.cancelPlanReservations(f.jobContext, PlanComputationResult.CANCEL_ALL_RESERVATION_RESOURCE_MARKER);
	}

	private Plan evacuate(String server) throws Exception {
		// The hosts flag is false, so the id names a server. The two flags after it are false as
		// well.
		return f.service.getEvacuationPlan(f.jobContext, Collections.singleton(server), MigrationMethod.LIVE_MIGRATION, false,
				false, false, new HashSet<Operation>(), Collections.emptySet(), false);
	}

	/** The VSCs of ONE_FITS as the host hands them in. */
	private VSCInfo[] oneFits() throws Exception {
		// Assigns f as a side effect, so deploy() and cancel() then act on this fixture.
		f = new HostFixture(ONE_FITS);
		return new VSCInfo[] { f.inventory.getVSCInfo("X"), f.inventory.getVSCInfo("Y") };
	}

	private Plan deploy(VSCInfo vsc, boolean reserve) throws Exception {
		// The last argument decides whether the deployment reserves the capacity it plans to use.
		return f.service.getDeploymentPlan(f.jobContext, vsc, new HashSet<Operation>(), Collections.emptySet(), 1, reserve);
	}

	private ParallelPlan validate(Plan plan, boolean finalPlan) throws Exception {
		// The last argument marks the plan as final. The flag before it is passed as true in the
		// soft-violation test only.
		return f.service.validateComputePlan(f.jobContext, plan, new HashSet<Operation>(), false, false, finalPlan);
	}

	private void cancel(Plan plan) throws Exception {
		f.service.cancelPlanReservations(f.jobContext, new PlanComputationResult(plan));
	}

	@Test
	public void validatingOnAnUnchangedInventoryGivesBackTheValidPlanAndFinalMarksItFullyParallel() throws Exception {
		f = new HostFixture(MOVE);
		Plan plan = evacuate("S1");

		ParallelPlan valid = validate(plan, false);
		// S1 needs 3000 cpu, and H2 is the only other host, so the validated plan must keep H2 as
		// its target.
		assertEquals("H2", HostFixture.target(HostFixture.byServer(valid).get("S1")));

		ParallelPlan finalPlan = validate(plan, true);
		// With final set, the same plan object comes back rather than a copy.
		assertSame(plan, finalPlan);
		assertTrue(((ParallelPlanImpl) finalPlan).isFullyParallel());
	}

	@Test
	public void validationThatNeglectsSoftViolationsGivesBackAPlanBesideResilientServers() throws Exception {
		// Adds S2 on H2, resilient together with S1, and the unplaced VSC X with its server X1
		// from ONE_FITS.
		f = new HostFixture(MOVE[0], MOVE[1], MOVE[2], MOVE[3], MOVE[4], "server S2 vsc=V host=H2 cpu=1000 memory=4096 vcpu=2",
				"resilient S1 S2", ONE_FITS[2], ONE_FITS[3]);
		Plan plan = deploy(f.inventory.getVSCInfo("X"), false);

		// The fourth flag is true here, and validation must still return X1 with the target that
		// the deployment chose.
		ParallelPlan valid = f.service.validateComputePlan(f.jobContext, plan, new HashSet<Operation>(), false, true, false);

		assertEquals(HostFixture.target(HostFixture.byServer(plan).get("X1")), HostFixture.target(HostFixture.byServer(valid).get("X1")));
	}

	@Test
	public void validationRaisesStalePlanWhenTheMovedServerIsGoneOrItsTargetHostIsFull() throws Exception {
		f = new HostFixture(MOVE);
		Plan plan = evacuate("S1");

		// Leaves out MOVE[4], so S1 no longer exists when the plan is validated.
		f.write(MOVE[0], MOVE[1], MOVE[2], MOVE[3]);
		try {
			validate(plan, false);
			fail("server gone");
		} catch (StalePlanException e) {
			assertEquals("[S1]", e.getMissingVEs().stream().map(ve -> ve.getID().toString()).toList().toString());
		}

		// F takes 2000 of H2's 4000 cpu, which leaves too little for S1's 3000.
		f.write(MOVE[0], MOVE[1], MOVE[2], MOVE[3], MOVE[4], "server F vsc=V host=H2 cpu=2000 memory=4096 vcpu=2");
		try {
			validate(plan, false);
			fail("target host full");
		} catch (StalePlanException e) {
			// The stale plan carries the placement failure as its cause.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidPlacementException);
		}
	}

	@Test
	public void aReservingDeploymentHoldsItsCapacityUntilItsPlanIsCancelled() throws Exception {
		VSCInfo[] xy = oneFits();
		// X1 reserves 3000 of H1's 4000 cpu, leaving 1000, too little for Y1.
		Plan x = deploy(xy[0], true);
		try {
			deploy(xy[1], false);
			fail("Y placed onto the capacity reserved for X");
		} catch (InvalidPlacementException e) {
			// expected
		}

		// After the cancel, the 3000 reserved for X1 is free again for Y1.
		cancel(x);

		assertEquals("H1", HostFixture.target(HostFixture.byServer(deploy(xy[1], false)).get("Y1")));
	}

	@Test
	public void aReservationThatStaysOnItsHostIsNoMoveForTheNextDeployment() throws Exception {
		// H1's smaller memory gives X1's reservation there another memory overhead than X1 had unplaced.
		f = new HostFixture("ensemble E1", "host H1 cpu=4000 memory=16384 vcpu=16", "host H2 cpu=4000 memory=65536 vcpu=16",
				ONE_FITS[2], ONE_FITS[3], ONE_FITS[4], ONE_FITS[5]);
		String x = HostFixture.target(HostFixture.byServer(deploy(f.inventory.getVSCInfo("X"), true)).get("X1"));

		// Each host has 4000 cpu and fits only one 3000 server, so Y1 must take the host that X1's
		// reservation does not hold.
		assertNotEquals(x, HostFixture.target(HostFixture.byServer(deploy(f.inventory.getVSCInfo("Y"), false)).get("Y1")));
	}

	@Test
	public void cancellingAPlanThatHoldsNoReservationRaisesStaleNonReserving() throws Exception {
		VSCInfo[] xy = oneFits();
		// The first plan never reserved anything. The second reserves, but the cancel-all below
		// drops its reservation.
		Plan notReserving = deploy(xy[0], false);
		Plan droppedByCancelAll = deploy(xy[0], true);
		f.service.cancelPlanReservations(f.jobContext, PlanComputationResult.CANCEL_ALL_RESERVATION_RESOURCE_MARKER);
		deploy(xy[1], false);

		for (Plan plan : new Plan[] { notReserving, droppedByCancelAll }) {
			try {
				cancel(plan);
				// fail is reached only if cancel returns without raising
				// StaleNonReservingPlanException.
				fail(plan.getPlanId());
			} catch (StaleNonReservingPlanException e) {
				// The message must begin with "Stale plan", the plan id and a colon.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Stale plan " + plan.getPlanId() + ":"));
			}
		}
	}
}

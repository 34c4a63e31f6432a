/*
 * Exercises SimpleValidationEngine and VRPSAdviceElementValidator against a small inventory in
 * which host B is overcommitted. Each test first calls inventory, which writes the ensemble
 * through HostFixture, reads it back as an EnsembleInfo and builds an advice repository from
 * InventoryAdvisor's compliance advice. Tests then build candidate placements with moved and check
 * which capacity or advice violations the resulting InvalidPlacementException carries. A
 * compliance context is expected to check every host and an optimization context only the hosts a
 * placement loads, while WANT advice counts as soft.
 */
package com.ibm.vrps.validation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.placementoptimizer.VsiAdviceRepositoryFactory;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAResource;
import com.ibm.vrps.advice.impl.standalone.SAVirtualEntityResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vsi.util.DemandEstimator;

import host.HostFixture;
import host.InventoryAdvisor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The capacity and advice rules that compliance checks and plan validation rest on.
 */
public class SimpleValidationEngineTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets its own engine.
	 */
	private final SimpleValidationEngine engine = new SimpleValidationEngine(new VRPSAdviceElementValidator(), new VsiAdviceRepositoryFactory());

	/**
	 * Set by inventory; each test must call it before using these fields.
	 */
	private HostFixture f;
	private EnsembleInfo env;
	private SAAdviceRepository ar;

	/** Hosts A (8000 cpu) and B (4000 cpu, overcommitted by S1 and S2), S3 on A, S4 unplaced, and the given lines. */
	private void inventory(String... more) throws Exception {
		// B carries S1 and S2 at 3000 + 2000 = 5000 cpu against its 4000, A carries S3 at 2000 of
		// 8000, and S4 names no host, so it is in the ensemble but unplaced.
		f = new HostFixture(concat(new String[] { "ensemble E1", "host A cpu=8000 memory=32768 vcpu=16",
				"host B cpu=4000 memory=16384 vcpu=8", "vsc V", "server S1 vsc=V host=B cpu=3000 memory=4096 vcpu=2",
				"server S2 vsc=V host=B cpu=2000 memory=4096 vcpu=2", "server S3 vsc=V host=A cpu=2000 memory=4096 vcpu=2",
				"server S4 vsc=V cpu=1000 memory=1024 vcpu=1" }, more));
		env = f.inventory.getEnsembleInfo(f.jobContext, "E1", true);
		// The repository starts from the advice InventoryAdvisor derives from the inventory, so
		// extra lines such as may-not-locate become installed elements.
		ar = new SAAdviceRepository(new InventoryAdvisor(f.inventory).getCheckCompliancePlacementAdvice(f.jobContext, env));
	}

	private static String[] concat(String[] a, String[] b) {
		// copyOf pads a with nulls up to the combined length, and arraycopy then overwrites them
		// with b; with b empty the result is a copy of a.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** The current placement with the server (placed or not) on the host. */
	private Placement moved(String server, String host) {
		// Starting from a copy of the current placement keeps every other server on its host, and
		// env's own placement is left as it was.
		SAResilientPlacement pl = new SAResilientPlacement((ResilientPlacement) env.getPlacement(), "E1");
		VSInfo vs = (VSInfo) env.getVirtualConfiguration().getVE(EnvUtil.stringToVEID(server));
		// The allocation is the reservation demand DemandEstimator computes for the server, so the
		// moved server loads its new host by its reservation.
		pl.addPlacementElement(true, new SAPlacementElement((VirtualEntityID) vs.getID(), EnvUtil.stringToPEID(host), DemandEstimator.computeResourceReservationDemand(env, vs, null)));
		return pl;
	}

	private static Set<VirtualEntityID> ids(String... ids) {
		Set<VirtualEntityID> set = new HashSet<VirtualEntityID>();
		for (String id : ids) set.add(EnvUtil.stringToVEID(id));
		return set;
	}

	@Test
	public void complianceChecksEveryHostButAPlanOnlyTheHostsItLoads() throws Exception {
		inventory();
		try {
			// The unchanged placement must fail on B alone: one host capacity violation naming S1
			// and S2, and no advice violations.
			engine.validatePlacement(new CheckComplianceContext(f.jobContext), env.getPlacement(), env, ar, false, true);
			fail("overcommitted host B passed");
		} catch (InvalidPlacementException e) {
			assertEquals(1, e.getHostCapacityViolations().size());
			assertEquals(ids("S1", "S2"), e.getHostCapacityViolations().iterator().next().getVirtualEntityIDs());
			assertTrue(e.getAEViolations().isEmpty());
		}
		// Moving S2 to A leaves nothing overcommitted; a plan that loads only A is not blamed for B.
		engine.validatePlacement(new CheckComplianceContext(f.jobContext), moved("S2", "A"), env, ar, false, true);
		// With S4 added, A carries 2000 + 1000 = 3000 of 8000 cpu.
		engine.validatePlacement(new OptimizationContext(f.jobContext), moved("S4", "A"), env, ar, false, true);
		try {
			// S4 on B raises it from 5000 to 6000 cpu against 4000, and B is now a host the plan
			// loads, so it is reported.
			engine.validatePlacement(new OptimizationContext(f.jobContext), moved("S4", "B"), env, ar, false, true);
			fail("a plan loading B further passed");
		} catch (InvalidPlacementException e) {
			assertEquals(1, e.getHostCapacityViolations().size());
		}
	}

	@Test
	public void residualCapacityOfAHostIsHeldBack() throws Exception {
		inventory();
		// Holding back 5000 of A's 8000 cpu leaves 3000, and with S2 moved in A carries 2000 +
		// 2000 = 4000, over that limit.
		ar.install(ServicesFactory.getAdviceElementFactory().getResidualCapacityAE(AdviceRigorType.REQUIRE, new SAAdvisorID("t"),
				new HashSet<>(Arrays.asList(EnvUtil.stringToPEID("A"))), "held back", new SAResource(ResourceType.CPU, Long.class, 5000L)));
		try {
			engine.validatePlacement(new OptimizationContext(f.jobContext), moved("S2", "A"), env, ar, false, true);
			fail("4000 cpu on A with 5000 of 8000 held back passed");
		} catch (InvalidPlacementException e) {
			// Only A is named; B, left with S1 at 3000 of 4000, is within capacity.
			assertEquals("[A]", e.getHostCapacityViolations().iterator().next().getPhysicalEntityIDs().toString());
		}
	}

	@Test
	public void aServersResidualCountsOnlyOnItsOwnHost() throws Exception {
		inventory();
		// This residual is tied to server S1, which sits on B rather than A.
		ar.install(new SAVirtualEntityResidualCapacityAdviceElement(AdviceRigorType.REQUIRE, new SAAdvisorID("t"),
				ids("S1"), "held back", new SAResource(ResourceType.CPU, Long.class, 5000L)));
		Placement pl = env.getPlacement();
		// Equal totals with and without the repository show that S1's residual adds nothing to A.
		assertEquals(CapacityChecker.totalPlacedRequirements(EnvUtil.stringToPEID("A"), pl),
				CapacityChecker.totalPlacedRequirements(EnvUtil.stringToPEID("A"), pl, ar));
	}

	@Test
	public void requiredAdviceIsHardWantedAdviceSoftAndSkippedWhenOnlyHardCounts() throws Exception {
		// The extra inventory line yields advice against S3 on A, where S3 already is, so the
		// repository's advice fails on any placement that keeps S3 there.
		inventory("may-not-locate A S3");
		// Moving S1 to A puts it beside S3, which only the WANT element below objects to.
		Placement pl = moved("S1", "A");
		Set<AdviceElement> wanted = new HashSet<AdviceElement>();
		wanted.add(ServicesFactory.getAdviceElementFactory().getMayNotCollocateAE(AdviceRigorType.WANT, new SAAdvisorID("t"), ids("S1", "S3"), "apart"));
		try {
			// With false, soft violations fail too; the repository's rule is hard, so softOnly is
			// false.
			engine.validatePlacementByAdviceElements(pl, env, ar.getAdviceElements(null, null, null, null, null), false);
			fail("S3 on A passed");
		} catch (InvalidPlacementException e) {
			assertEquals(1, e.getAEHardViolations().size());
			assertFalse(e.softOnly());
		}
		try {
			// With only the WANT element, the exception carries no hard violations and reports
			// softOnly.
			engine.validatePlacementByAdviceElements(pl, env, wanted, false);
			fail("S1 beside S3 passed");
		} catch (InvalidPlacementException e) {
			assertTrue(e.getAEHardViolations().isEmpty());
			assertTrue(e.softOnly());
		}
		// Passing true makes only hard advice count, so the soft-only set passes without an
		// exception.
		engine.validatePlacementByAdviceElements(pl, env, wanted, true);
	}

	@Test
	public void collocationAndLocationRulesOnUnplacedServers() throws Exception {
		inventory();
		// A separate validator judges single elements through isValid, apart from the engine.
		UniversalAdviceElementValidator rules = new VRPSAdviceElementValidator();
		SAAdvisorID t = new SAAdvisorID("t");
		Placement pl = env.getPlacement();
		// S4 is unplaced: it breaks a must-collocate line, but no may-not line.
		assertFalse(rules.isValid(ServicesFactory.getAdviceElementFactory().getMustCollocateAE(AdviceRigorType.REQUIRE, t, ids("S3", "S4"), ""), env, pl));
		assertTrue(rules.isValid(ServicesFactory.getAdviceElementFactory().getMayNotCollocateAE(AdviceRigorType.REQUIRE, t, ids("S3", "S4"), ""), env, pl));
		assertTrue(rules.isValid(ServicesFactory.getAdviceElementFactory().getMayNotLocateAE(AdviceRigorType.REQUIRE, t,
				new HashSet<>(Arrays.asList(EnvUtil.stringToPEID("A"))), ids("S4"), ""), env, pl));
		// Placed: S1 and S2 share B, S3 is apart.
		assertTrue(rules.isValid(ServicesFactory.getAdviceElementFactory().getMustCollocateAE(AdviceRigorType.REQUIRE, t, ids("S1", "S2"), ""), env, pl));
		// S1 on B and S3 on A are on different hosts, so must-collocate fails.
		assertFalse(rules.isValid(ServicesFactory.getAdviceElementFactory().getMustCollocateAE(AdviceRigorType.REQUIRE, t, ids("S1", "S3"), ""), env, pl));
		// May-not-collocate fails because S1 and S2 share B, even though S3 is on another host.
		assertFalse(rules.isValid(ServicesFactory.getAdviceElementFactory().getMayNotCollocateAE(AdviceRigorType.REQUIRE, t, ids("S1", "S2", "S3"), ""), env, pl));
	}
}

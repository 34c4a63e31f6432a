/*
 * Runs the optimize, compliance check, VSC removal and deployment jobs through the service, then
 * checks the plans they return or the InvalidPlacementException they raise. Inventories come from
 * files under stubs/host through fixture() or are written inline. goal() and optimize() build a
 * one-goal set and an optimize call with a fresh, empty set of scheduled operations. One test
 * applies an optimize plan to the inventory lines, writes them back and checks compliance again.
 * The last test sets a system property before building a service and clears it in a finally block,
 * so the property cannot reach later tests.
 */
package com.ibm.ensemble.placementoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.ParallelPlanImpl;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoal;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoalType;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;

import host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Optimize, check compliance, remove a VSC and a deployment that does not fit, each through
 * PlacementOptimizerServiceImpl as the host calls it, on the inventories that ship in stubs/host.
 */
public class OptimizeCheckRemoveTest {

	/**
	 * The relative path resolves against the working directory, and each file line becomes one
	 * inventory line.
	 */
	private static HostFixture fixture(String inventory) throws Exception {
		return new HostFixture(Files.readAllLines(Paths.get("stubs/host/" + inventory)).toArray(new String[0]));
	}

	private static Set<OptimizationGoal> goal(OptimizationGoalType type) {
		// A single goal of the given type with importance 1.0.
		return Collections.singleton(new OptimizationGoal(type, new IPlacementService.GoalImportance(1.0)));
	}

	private static Plan optimize(HostFixture f, Set<OptimizationGoal> goals) throws Exception {
		return f.service.getOptimizationPlan(f.jobContext, new HashSet<Operation>(), goals, false);
	}

	@Test
	public void optimizeRelocatesUntilCapacityAndAdviceHold() throws Exception {
		HostFixture f = fixture("overloaded.inventory");
		// The same file is read a second time as plain lines, which are rewritten below once the
		// plan is known.
		List<String> lines = Files.readAllLines(Paths.get("stubs/host/overloaded.inventory"));

		// Uses an empty goal set, so only capacity and advice drive the plan.
		Map<String, Operation> ops = HostFixture.byServer(optimize(f, new HashSet<OptimizationGoal>()));

		// containsAll lets the plan move other servers too, as long as APP1 and WEB2 are among
		// them.
		assertTrue(ops.toString(), ops.keySet().containsAll(Arrays.asList("APP1", "WEB2")));
		// The exclusive or demands that exactly one of DB1 and DB2 moves, not both and not
		// neither.
		assertTrue(ops.toString(), ops.containsKey("DB1") ^ ops.containsKey("DB2"));
		for (Operation op : ops.values()) {
			// Checks the operation class rather than the instance, so any subtype of
			// RelocateVEOperation passes.
			assertTrue(op.getOpName(), RelocateVEOperation.class.isAssignableFrom(op.getOpClass()));
		}
		// The inventory with the plan applied is compliant.
		for (int i = 0; i < lines.size(); i++) {
			String[] words = lines.get(i).split(" ");
			// Only lines whose first word is "server" and whose server was moved are changed.
			// Host, VSC and advice lines stay as they were.
			if (words[0].equals("server") && ops.containsKey(words[1])) {
				// replaceAll swaps every host= token on the line for the target of that server's
				// move.
				lines.set(i, lines.get(i).replaceAll("host=\\S+", "host=" + HostFixture.target(ops.get(words[1]))));
			}
		}
		// The rewritten lines go back through the fixture before the check, and the test passes
		// only if checkPlacementCompliance throws nothing.
		f.write(lines.toArray(new String[0]));
		f.service.checkPlacementCompliance(f.jobContext, false);
	}

	@Test
	public void energyGoalPrefersAHostInUseAndPerformanceGoalTheLeastLoaded() throws Exception {
		HostFixture f = new HostFixture("ensemble E1",
				"host A cpu=8000 memory=32768 vcpu=16", "host B cpu=8000 memory=32768 vcpu=16", "host C cpu=4000 memory=16384 vcpu=8",
				"vsc V",
				"server S1 vsc=V host=C cpu=3000 memory=4096 vcpu=2", "server S2 vsc=V host=C cpu=2000 memory=4096 vcpu=2",
				"server S3 vsc=V host=A cpu=2000 memory=4096 vcpu=2");

		// C carries 3000 + 2000 = 5000 cpu on 4000, so one of its servers must leave. The energy
		// goal sends S2 to A, which already runs S3, so B stays empty.
		Map<String, Operation> energy = HostFixture.byServer(optimize(f, goal(OptimizationGoalType.ENERGY)));
		Map<String, Operation> performance = HostFixture.byServer(optimize(f, goal(OptimizationGoalType.PERFORMANCE)));

		assertEquals(Collections.singleton("S2"), energy.keySet());
		assertEquals("A", HostFixture.target(energy.get("S2")));
		// S1 rather than S2 to B loads the three hosts most alike (28, 42 and 56 percent of their availability).
		assertEquals(Collections.singleton("S1"), performance.keySet());
		assertEquals("B", HostFixture.target(performance.get("S1")));
	}

	@Test
	public void checkPassesACompliantInventoryAndReportsEachViolationWithRecommendations() throws Exception {
		HostFixture compliant = fixture("compliant.inventory");
		// Compliance here means the call returns without throwing.
		compliant.service.checkPlacementCompliance(compliant.jobContext, false);
		HostFixture f = fixture("overloaded.inventory");
		try {
			f.service.checkPlacementCompliance(f.jobContext, false);
			fail("no InvalidPlacementException");
		} catch (InvalidPlacementException e) {
			Set<HostCapacityViolation> capacity = e.getHostCapacityViolations();
			// Exactly one host is over capacity, and it must be SMALL alone.
			assertEquals(1, capacity.size());
			assertEquals("[SMALL]", capacity.iterator().next().getPhysicalEntityIDs().toString());
			Set<AdviceElementType> broken = new HashSet<AdviceElementType>();
			// Only hard violations are collected, and they must cover exactly the two advice kinds
			// below.
			for (AdviceElementViolation v : e.getAEHardViolations()) {
				broken.add(v.getViolatedAdviceElement().getAdviceElementType());
			}
			assertEquals(new HashSet<AdviceElementType>(Arrays.asList(AdviceElementType.MAY_NOT_COLLOCATE_AE,
					AdviceElementType.MAY_NOT_LOCATE_AE)), broken);
			AddResourcesRecommendation rec = e.getRecommendationsSet();
			assertNotNull(rec);
			// containsAll allows more violated servers than APP1, DB1 and DB2.
			assertTrue(rec.getViolatedVS().toString(), rec.getViolatedVS().containsAll(Arrays.asList(
					new SAVirtualEntityID("APP1"), new SAVirtualEntityID("DB1"), new SAVirtualEntityID("DB2"))));
			assertFalse(rec.getPossibleSolutions().isEmpty());
		}
	}

	@Test
	public void removalRemovesEachPlacedServerOfTheVsc() throws Exception {
		// WEB3 has no host, so it is unplaced. DB1 belongs to another VSC and shares host A with
		// WEB1.
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=8000 memory=32768 vcpu=16", "host B cpu=8000 memory=32768 vcpu=16",
				"vsc WEB", "server WEB1 vsc=WEB host=A cpu=2000 memory=4096 vcpu=2", "server WEB2 vsc=WEB host=B cpu=2000 memory=4096 vcpu=2",
				"server WEB3 vsc=WEB cpu=2000 memory=4096 vcpu=2",
				"vsc DB", "server DB1 vsc=DB host=A cpu=2000 memory=4096 vcpu=2");

		Plan plan = f.service.getRemovalPlan(f.jobContext, "WEB", new HashSet<Operation>(), new HashSet<OptimizationGoal>(), false);

		Map<String, Operation> ops = HostFixture.byServer(plan);
		// Only the placed servers of WEB get operations: WEB3, which has no host, and DB1, which
		// is in another VSC, get none.
		assertEquals(new HashSet<String>(Arrays.asList("WEB1", "WEB2")), ops.keySet());
		for (Operation op : ops.values()) {
			assertTrue(op.getOpName(), RemoveVEOperation.class.isAssignableFrom(op.getOpClass()));
		}
	}

	@Test
	public void deploymentThatFitsNowhereRaisesNamingWhatIsMissing() throws Exception {
		HostFixture f = fixture("toobig.inventory");
		VSCInfo app = f.inventory.getVSCInfo("APP");
		try {
			f.service.getDeploymentPlan(f.jobContext, app, new HashSet<Operation>(), new HashSet<OptimizationGoal>(), 1, false);
			fail("no InvalidPlacementException");
		} catch (InvalidPlacementException e) {
			// The oversized deployment yields exactly one capacity violation, one violated server
			// and one possible solution.
			assertEquals(1, e.getHostCapacityViolations().size());
			assertEquals(1, e.getRecommendationsSet().getViolatedVS().size());
			assertEquals(1, e.getRecommendationsSet().getPossibleSolutions().size());
		}

		f = new HostFixture("ensemble E1", "host A cpu=10000 memory=65536 vcpu=32", "host B cpu=10000 memory=65536 vcpu=32",
				"vsc APP", "server APP1 vsc=APP cpu=1000 memory=1024 vcpu=1", "may-not-locate A APP1", "may-not-locate B APP1");
		try {
			f.service.getDeploymentPlan(f.jobContext, f.inventory.getVSCInfo("APP"), new HashSet<Operation>(), new HashSet<OptimizationGoal>(), 1, false);
			fail("APP1 placed on no host or a barred one");
		} catch (InvalidPlacementException e) {
			// Only the first hard violation is inspected. It must be may-not-locate and name APP1
			// alone.
			AdviceElement broken = e.getAEHardViolations().iterator().next().getViolatedAdviceElement();
			assertEquals(AdviceElementType.MAY_NOT_LOCATE_AE, broken.getAdviceElementType());
			assertEquals("[APP1]", broken.getVirtualEntityIDs().toString());
		}
	}

	@Test
	public void thePrePlannerPropertyChoosesThePlanner() throws Exception {
		String property = "vsi.placementoptimizer.pre.planner";
		try {
			// Set before the fixture is built, so the service that the fixture creates uses the
			// named planner.
			System.setProperty(property, "com.ibm.avsm.planning.impl.seq.DummyParallelPlanner");
			HostFixture f = fixture("sample.inventory");
			VSCInfo app = f.inventory.getVSCInfo("APP");
			Plan plan = f.service.getDeploymentPlan(f.jobContext, app, new HashSet<Operation>(), new HashSet<OptimizationGoal>(), 1, false);
			// The sample inventory's APP deploys as three operations.
			assertEquals(3, plan.getOperations().size());
			// DummyParallelPlanner puts its one relocation step on the prefix, even when it is empty.
			assertEquals(Collections.singletonList(Collections.emptySet()), ((ParallelPlanImpl) plan).getPrefix());

			System.setProperty(property, "no.such.Planner");
			try {
				// The constructor itself reads the property, so an unloadable class name fails
				// right here with a RuntimeException.
				new PlacementOptimizerServiceImpl();
				fail("the property was not read");
			} catch (RuntimeException e) {
				assertEquals("Could not load planner", e.getMessage());
			}
		} finally {
			// Cleared even when an assertion fails, so the planner choice cannot leak into other
			// tests in the same JVM.
			System.clearProperty(property);
		}
	}
}

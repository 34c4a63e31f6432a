/*
 * Drives host evacuation, server evacuation and urgent evacuation through the service that
 * HostFixture builds, then checks which servers each plan moves and where they land. Most tests
 * load the shared evacuation inventory through fixture(), and others build a small inventory line
 * by line. evacuate() wraps getEvacuationPlan with a fresh set of scheduled operations, an empty
 * collection and false, so a test varies only what the ids name, the migration method and two
 * flags. Plans are keyed by server through HostFixture.byServer and checked against the cpu each
 * target host has left.
 */
package com.ibm.ensemble.placementoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoteRestartVEOperation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.MigrationMethod;

import host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The evacuation jobs through PlacementOptimizerServiceImpl as the host calls them, on the
 * inventory that ships for them (stubs/host/evacuation.inventory).
 */
public class EvacuationTest {

	/**
	 * The relative path resolves against the working directory, so the inventory file must be
	 * found there when the tests run.
	 */
	public static HostFixture fixture() throws Exception {
		return new HostFixture(Files.readAllLines(Paths.get("stubs/host/evacuation.inventory")).toArray(new String[0]));
	}

	/**
	 * Duplicate ids collapse into one entry, and the order in which they were given is lost.
	 */
	public static Set<String> set(String... ids) {
		return new HashSet<String>(java.util.Arrays.asList(ids));
	}

	/**
	 * As the tests use it, hosts set to true makes the ids name hosts, as in "A", and false makes
	 * them name servers, as in "WEB2" and "DB2".
	 */
	public static Plan evacuate(HostFixture f, boolean hosts, MigrationMethod method, boolean allowUnencapsulation,
			boolean noRelocation, String... ids) throws Exception {
		return f.service.getEvacuationPlan(f.jobContext, set(ids), method, hosts, allowUnencapsulation, noRelocation,
				new HashSet<Operation>(), Collections.emptySet(), false);
	}

	/** Each operation is a live relocation; the cpu it brings still fits on its target. */
	static void assertRelocatedWithinCapacity(Map<String, Operation> ops, String source) {
		// Each host starts with a fixed figure of cpu left: 9000 on A, 10000 on B and 10000 on C.
		// The map is a mutable copy because the loop below subtracts from it.
		Map<String, Long> cpuLeft = new HashMap<String, Long>(Map.of("A", 16000L - 7000, "B", 16000L - 6000, "C", 10000L));
		Map<String, Long> cpu = Map.of("WEB1", 2000L, "WEB2", 2000L, "DB1", 4000L, "DB2", 4000L);
		for (Map.Entry<String, Operation> op : ops.entrySet()) {
			// A remote restart fails this check even where it is also a relocation, because the
			// test demands a live move.
			assertTrue(op.getValue().getOpName(), op.getValue() instanceof RelocateVEOperation
					&& !(op.getValue() instanceof RemoteRestartVEOperation));
			String target = HostFixture.target(op.getValue());
			assertFalse(op.getKey() + " stays on " + source, target.equals(source));
			// A server or target missing from the two maps ends the test with a
			// NullPointerException from unboxing.
			cpuLeft.put(target, cpuLeft.get(target) - cpu.get(op.getKey()));
		}
		// Checked only after all moves, so servers that share a target are summed. For example,
		// WEB1 and DB1 both going to B leave 10000 - 2000 - 4000 = 4000.
		assertTrue(cpuLeft.toString(), cpuLeft.values().stream().allMatch(left -> left >= 0));
	}

	@Test
	public void evacuatingAHostRelocatesEachEncapsulatedServerOnItElsewhere() throws Exception {
		// Evacuates host A, where the fixture's WEB1 and DB1 run, and expects exactly those two
		// servers to move.
		Map<String, Operation> ops = HostFixture.byServer(evacuate(fixture(), true, MigrationMethod.LIVE_MIGRATION, false, false, "A"));

		assertEquals(set("WEB1", "DB1"), ops.keySet());
		assertRelocatedWithinCapacity(ops, "A");
	}

	@Test
	public void evacuatingAHostMovesAServerThatMayStayWhenThatMakesRoom() throws Exception {
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=10000 memory=65536 vcpu=32", "host B cpu=10000 memory=65536 vcpu=32",
				"host C cpu=10000 memory=65536 vcpu=32", "vsc X", "server X1 vsc=X host=A cpu=4000 memory=1024 vcpu=1",
				"server X2 vsc=X host=B cpu=4000 memory=1024 vcpu=1", "vsc Y", "server Y1 vsc=Y host=C cpu=8000 memory=1024 vcpu=1");

		// Each host has 10000 cpu, with X1 on A and X2 on B taking 4000 each. Evacuating C needs
		// 8000 for Y1, but A and B each have only 6000 free until one X joins the other.
		Map<String, Operation> ops = HostFixture.byServer(evacuate(f, true, MigrationMethod.LIVE_MIGRATION, false, false, "C"));

		// Y1 fits only beside no X: one X joins the other and Y1 takes the host it leaves.
		String y1 = HostFixture.target(ops.remove("Y1"));
		// Besides Y1's move, the plan holds exactly one operation, for X1 or X2.
		assertEquals(1, ops.size());
		boolean x1 = ops.containsKey("X1");
		// Whichever X moves must land on the other X's host, and Y1 must take the host that X
		// left.
		assertEquals(x1 ? "B" : "A", HostFixture.target(ops.values().iterator().next()));
		assertEquals(x1 ? "A" : "B", y1);
	}

	@Test
	public void anAdviceLineSpeaksOnlyOfTheServersThatExist() throws Exception {
		HostFixture f = new HostFixture("ensemble E", "host A cpu=8000 memory=32768 vcpu=16", "host B cpu=8000 memory=32768 vcpu=16",
				"vsc X", "server X1 vsc=X host=A cpu=1000 memory=1024 vcpu=1", "vsc N", "server N1 vsc=N cpu=1000 memory=1024 vcpu=1",
				"collocate X1 N1");

		// N1 has no host line, so it is unplaced.
		f.service.checkPlacementCompliance(f.jobContext, false); // N1, still to be deployed, breaks no collocation
		Map<String, Operation> ops = HostFixture.byServer(evacuate(f, true, MigrationMethod.LIVE_MIGRATION, false, false, "A"));

		assertEquals(set("X1"), ops.keySet());
		// X1 still goes to B, even though its collocation partner N1 is on no host.
		assertEquals("B", HostFixture.target(ops.get("X1")));
	}

	@Test(timeout = 60000, expected = InvalidPlacementException.class)
	public void anEvacuationWithNoPlacementThatKeepsEveryRuleEndsInBoundedTime() throws Exception {
		List<String> crowd = new ArrayList<String>(List.of("ensemble CROWD"));
		for (int h = 1; h <= 5; h++) crowd.add("host H" + h + " cpu=10000 memory=65536 vcpu=32 cores=10");
		crowd.add("vsc A");
		// Integer division (s + 3) / 4 puts servers 1-4 on H1, 5-8 on H2, 9-12 on H3 and 13-16 on
		// H4, so each of those hosts carries 8800 of its 10000 cpu.
		for (int s = 1; s <= 16; s++) crowd.add("server A" + s + " vsc=A host=H" + ((s + 3) / 4) + " cpu=2200 memory=4096 vcpu=2");
		HostFixture f = new HostFixture(crowd.toArray(new String[0]));

		// The eight servers need 17600 cpu, but H3 and H4 have 1200 free each and H5 has 10000,
		// 12400 in all. The test passes only if InvalidPlacementException comes within the
		// 60-second timeout.
		evacuate(f, true, MigrationMethod.LIVE_MIGRATION, false, false, "H1", "H2"); // eight servers do not fit on H3 to H5
	}

	@Test
	public void evacuatingServersMovesThemOffTheirHost() throws Exception {
		// With hosts false, the ids name servers. The capacity check treats B as their source, so
		// neither may stay there.
		Map<String, Operation> ops = HostFixture.byServer(evacuate(fixture(), false, MigrationMethod.LIVE_MIGRATION, false, false, "WEB2", "DB2"));

		assertEquals(set("WEB2", "DB2"), ops.keySet());
		assertRelocatedWithinCapacity(ops, "B");
	}

	@Test
	public void urgentEvacuationGivesTheResilientServersARestartTargetOnAnotherHost() throws Exception {
		HostFixture f = fixture();

		Plan plan = f.service.getUrgentEvacuationPlan(f.jobContext, set("WEB1", "DB1"), MigrationMethod.LIVE_MIGRATION, new HashSet<Operation>());

		Map<String, Operation> ops = HostFixture.byServer(plan);
		// WEB1 and DB1 are asked for, but only WEB1 gets an operation.
		assertEquals("DB1 is not resilient", set("WEB1"), ops.keySet());
		assertRelocatedWithinCapacity(ops, "A");
	}
}

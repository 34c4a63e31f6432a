/*
 * Runs evacuation jobs on the fixture shared with EvacuationTest and checks several rules. Invalid
 * evacuation sets throw InvalidInputSetException. The remote-restart method gives
 * RemoteRestartVEOperation. A failed remote-restart evacuation does not turn the next live one
 * into remote restarts. noRelocation unencapsulates the set. A lack of room gives a WANT
 * may-not-locate soft violation unless unencapsulation is allowed. The helpers wrap the failure
 * check and map each plan's operations by server.
 */
package com.ibm.avsm.services.impl.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.ibm.ensemble.placementoptimizer.EvacuationTest.fixture;
import static com.ibm.ensemble.placementoptimizer.EvacuationTest.set;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoteRestartVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.ensemble.common.exceptions.InvalidInputSetException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.MigrationMethod;
import com.ibm.ensemble.placementoptimizer.EvacuationTest;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;

import host.HostFixture;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The rules the evacuation jobs rest on, in GenericPlacementPlanningServicesBroker and what it
 * calls: the evacuation set checks, the migration method, and the unencapsulation of the servers
 * that do not move. Inventory: stubs/host/evacuation.inventory (A: WEB1, DB1 and the
 * unencapsulated LOG1; B: WEB2, DB2; C empty, room for 10000 cpu).
 */
public class EvacuationRulesTest {

	private static final MigrationMethod LIVE = MigrationMethod.LIVE_MIGRATION;

	/**
	 * Passes only on InvalidInputSetException. A normal return fails the test, and any other
	 * exception propagates and fails it.
	 */
	private static void assertInvalidInput(String what, Callable<?> job) throws Exception {
		try {
			job.call();
			fail(what + " was accepted");
		} catch (InvalidInputSetException expected) {
		}
	}

	/**
	 * The arguments go to EvacuationTest.evacuate unchanged. hosts says whether ids name hosts or
	 * servers.
	 */
	private static Map<String, Operation> evacuate(HostFixture f, boolean hosts, MigrationMethod method,
			boolean allowUnencapsulation, boolean noRelocation, String... ids) throws Exception {
		return HostFixture.byServer(EvacuationTest.evacuate(f, hosts, method, allowUnencapsulation, noRelocation, ids));
	}

	@Test
	public void invalidEvacuationSetsAreRejected() throws Exception {
		HostFixture f = fixture();
		// WEB1 is a server, so with hosts=true it is not a host. A is a host, so with hosts=false
		// it is not a placed server.
		assertInvalidInput("a host id that is no host", () -> evacuate(f, true, LIVE, false, false, "WEB1"));
		assertInvalidInput("a server id that is no placed server", () -> evacuate(f, false, LIVE, false, false, "A"));
		assertInvalidInput("servers on different hosts", () -> evacuate(f, false, LIVE, false, false, "WEB1", "WEB2"));
		// The urgent job rejects a set that holds the unencapsulated LOG1, an unknown id, an empty
		// set, or servers on two hosts.
		assertInvalidInput("an unencapsulated server (urgent)", () -> f.service.getUrgentEvacuationPlan(f.jobContext,
				set("WEB1", "LOG1"), LIVE, new HashSet<Operation>()));
		assertInvalidInput("a server id that is no server (urgent)", () -> f.service.getUrgentEvacuationPlan(f.jobContext,
				set("NOPE"), LIVE, new HashSet<Operation>()));
		assertInvalidInput("no server (urgent)", () -> f.service.getUrgentEvacuationPlan(f.jobContext,
				set(), LIVE, new HashSet<Operation>()));
		assertInvalidInput("servers without a common host (urgent)", () -> f.service.getUrgentEvacuationPlan(f.jobContext,
				set("WEB1", "WEB2"), LIVE, new HashSet<Operation>()));
	}

	@Test
	public void theRemoteRestartMethodGivesRemoteRestarts() throws Exception {
		HostFixture f = fixture();
		// Both jobs use the same fixture. The host job covers A's encapsulated servers, and the
		// urgent job covers only the server it names.
		Map<String, Operation> hostOps = evacuate(f, true, MigrationMethod.REMOTE_RESTART, false, false, "A");
		Map<String, Operation> urgentOps = HostFixture.byServer(f.service.getUrgentEvacuationPlan(f.jobContext,
				set("WEB1"), MigrationMethod.REMOTE_RESTART, new HashSet<Operation>()));

		assertEquals(set("WEB1", "DB1"), hostOps.keySet());
		assertEquals(set("WEB1"), urgentOps.keySet());
		for (Operation op : hostOps.values()) assertTrue(op.getOpName(), op instanceof RemoteRestartVEOperation);
		assertTrue(urgentOps.get("WEB1") instanceof RemoteRestartVEOperation);
	}

	@Test
	public void aFailedRemoteRestartEvacuationLeavesTheNextOneALiveMigration() throws Exception {
		HostFixture f = fixture();
		// Both failures use remote restart: first a rejected set, then an evacuation of A and B
		// without room. The following live evacuation of A must contain no remote restart.
		assertInvalidInput("servers on different hosts", () -> evacuate(f, false, MigrationMethod.REMOTE_RESTART, false, false, "WEB1", "WEB2"));
		try {
			evacuate(f, true, MigrationMethod.REMOTE_RESTART, false, false, "A", "B");
			fail("an evacuation without room was planned");
		} catch (InvalidPlacementException expected) {
		}

		Map<String, Operation> ops = evacuate(f, true, LIVE, false, false, "A");

		assertEquals(set("WEB1", "DB1"), ops.keySet());
		for (Operation op : ops.values()) assertFalse(op.getOpName(), op instanceof RemoteRestartVEOperation);
	}

	@Test
	public void withNoRelocationTheEvacuationSetIsUnencapsulated() throws Exception {
		// With noRelocation set, A's servers are unencapsulated instead of moved.
		Map<String, Operation> ops = evacuate(fixture(), true, LIVE, false, true, "A");

		assertEquals(set("WEB1", "DB1"), ops.keySet());
		for (Operation op : ops.values()) assertTrue(op.getOpName(), op instanceof UnEncapsulateVEOperation);
	}

	/** A and B hold 12000 cpu of encapsulated servers, C has room for 10000. */
	@Test
	public void serversWithoutRoomElsewhereAreUnencapsulatedOnlyWhenAllowed() throws Exception {
		HostFixture f = fixture();
		try {
			// With unencapsulation not allowed, the 12000 cpu cannot all move to C, so planning
			// fails.
			evacuate(f, true, LIVE, false, false, "A", "B");
			fail("an evacuation without room was planned");
		} catch (InvalidPlacementException e) {
			assertTrue(e.getMessage(), e.getAESoftViolations().stream().anyMatch(v -> v.getViolatedAdviceElement()
					instanceof MayNotLocateAdviceElement && v.getViolatedAdviceElement().getAdviceRigor() == AdviceRigorType.WANT));
		}

		// With unencapsulation allowed, every server gets an operation: either it is
		// unencapsulated or it is relocated to C.
		Map<String, Operation> ops = evacuate(f, true, LIVE, true, false, "A", "B");

		assertEquals(set("WEB1", "WEB2", "DB1", "DB2"), ops.keySet());
		long movedCpu = 0;
		int unencapsulated = 0;
		for (Map.Entry<String, Operation> op : ops.entrySet()) {
			if (op.getValue() instanceof UnEncapsulateVEOperation) {
				unencapsulated++;
			} else {
				assertTrue(op.getValue().getOpName(), op.getValue() instanceof RelocateVEOperation);
				assertEquals("C", HostFixture.target(op.getValue()));
				// The cpu each server takes from the inventory: DB 4000, WEB 2000. For example,
				// DB1 + DB2 + WEB1 = 10000 fits C exactly, while all four servers take 12000, so
				// at least one must be unencapsulated.
				movedCpu += op.getKey().startsWith("DB") ? 4000 : 2000;
			}
		}
		assertTrue("unencapsulated: " + unencapsulated, unencapsulated > 0);
		assertTrue("moved cpu " + movedCpu, movedCpu <= 10000);
	}
}

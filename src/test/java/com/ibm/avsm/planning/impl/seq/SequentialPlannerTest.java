/*
 * Chooses the pre-planner through a system property and runs the host's jobs through the fixture's
 * service. The property is set only while a HostFixture is built. One test evacuates host A with
 * the filtering planner and expects only unencapsulations of A's servers. The other builds four
 * full hosts whose may-not-locate rules force two swaps. It replays the serialized operations one
 * by one, checks that no host ever holds two servers, and checks that the final placement is the
 * swapped one.
 */
package com.ibm.avsm.planning.impl.seq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.MigrationMethod;

import host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The sequential planners, chosen as the pre-planner by the service's property, on the jobs the
 * host runs.
 */
public class SequentialPlannerTest {

	private static final String PRE_PLANNER = "vsi.placementoptimizer.pre.planner";

	private static HostFixture fixture(String planner, String... inventory) throws Exception {
		// The value is the class name of a planner in this package, such as SequentialPlanner.
		System.setProperty(PRE_PLANNER, "com.ibm.avsm.planning.impl.seq." + planner);
		try {
			return new HostFixture(inventory);
		} finally {
			System.clearProperty(PRE_PLANNER);
		}
	}

	@Test
	public void theFilteringPlannerUnencapsulatesAnEvacuationSetThatStays() throws Exception {
		HostFixture f = fixture("FilteringSequentialPlanner",
				Files.readAllLines(Paths.get("stubs/host/evacuation.inventory")).toArray(new String[0]));

		Plan plan = f.service.getEvacuationPlan(f.jobContext, Collections.singleton("A"), MigrationMethod.LIVE_MIGRATION, true,
				false, true, new HashSet<Operation>(), Collections.emptySet(), false);

		Map<String, Operation> ops = HostFixture.byServer(plan);
		// WEB1 and DB1 are A's servers. LOG1, the unencapsulated server on A, gets no operation.
		assertEquals(Set.of("WEB1", "DB1"), ops.keySet());
		for (Operation op : ops.values()) assertTrue(op.getOpName(), op instanceof UnEncapsulateVEOperation);
	}

	/** Two pairs of full hosts whose servers swap: each swap needs one server off its host first. */
	@Test
	public void theSequentialPlannersUnplaceABlockingServerToBreakSwaps() throws Exception {
		for (String planner : new String[] { "SequentialPlanner", "FilteringSequentialPlanner" }) {
			// Every host and every server has 4000 cpu, so a host holds one server at a time. The
			// rules leave each host one allowed server: A only S2, B only S1, C only S4, D only
			// S3. This forces the swaps A↔B and C↔D, and each swap can start only after one of its
			// servers has been unplaced.
			HostFixture f = fixture(planner, "ensemble E1", "host A cpu=4000 memory=8192 vcpu=8", "host B cpu=4000 memory=8192 vcpu=8",
					"host C cpu=4000 memory=8192 vcpu=8", "host D cpu=4000 memory=8192 vcpu=8", "vsc X",
					"server S1 vsc=X host=A cpu=4000 memory=4096 vcpu=2", "server S2 vsc=X host=B cpu=4000 memory=4096 vcpu=2",
					"server S3 vsc=X host=C cpu=4000 memory=4096 vcpu=2", "server S4 vsc=X host=D cpu=4000 memory=4096 vcpu=2",
					"may-not-locate A S1 S3 S4", "may-not-locate B S2 S3 S4", "may-not-locate C S1 S2 S3", "may-not-locate D S1 S2 S4");

			Plan plan = f.service.getOptimizationPlan(f.jobContext, new HashSet<Operation>(), Collections.emptySet(), false);

			// Each step in turn: no host ever holds two servers.
			Map<String, String> hosts = new HashMap<String, String>(Map.of("S1", "A", "S2", "B", "S3", "C", "S4", "D"));
			for (Operation op : ((SequentialPlan) plan).getSerializedOperations()) {
				String server = op.getParam(ParamNames.VEID_PARAM).getValue().toString();
				// Removing the server first frees its old host before the check, and an unplace
				// leaves it on no host.
				hosts.remove(server);
				if (!(op instanceof UnplaceVEOperation)) {
					assertFalse(planner + " " + op.getOpName() + " " + server, hosts.containsValue(HostFixture.target(op)));
					hosts.put(server, HostFixture.target(op));
				}
			}
			// An unplaced server that is never placed again is missing from the map, so this also
			// fails.
			assertEquals(planner, Map.of("S1", "B", "S2", "A", "S3", "D", "S4", "C"), hosts);
		}
	}
}

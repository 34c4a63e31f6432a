/*
 * Builds a deployment plan for the VSC "APP" of the sample inventory and passes setStaleOperations
 * an InvalidPlacementException that holds one soft violation: a WANT frozen-PE advice element on
 * the host the plan targets for APP1. The test then checks the isRemoved flag of every operation
 * of the plan. Only APP1's operation may be removed, so any other operation marked removed,
 * including one on the same host, fails the test.
 */
package com.ibm.avsm.planning.impl.seq;

import static org.junit.Assert.assertEquals;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.vrps.advice.impl.standalone.SAFrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdviceElementSoftViolation;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;

import host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The marking of a plan's stale operations from the violations its validation reports.
 */
public class ParallelPlanImplTest {

	@Test
	public void aPlacementOnAFrozenHostIsMarkedStale() throws Exception {
		HostFixture f = new HostFixture(Files.readAllLines(Paths.get("stubs/host/sample.inventory")).toArray(new String[0]));
		ParallelPlanImpl plan = (ParallelPlanImpl) f.service.getDeploymentPlan(f.jobContext, f.inventory.getVSCInfo("APP"),
				new HashSet<Operation>(), Collections.emptySet(), 1, false);
		Map<String, Operation> ops = HostFixture.byServer(plan);
		// The frozen host is the target of APP1's operation, so the test holds whichever host the
		// planner chose.
		String frozen = HostFixture.target(ops.get("APP1"));

		// The advice element names only the frozen PE, so the server is found through its
		// placement on that host. The second argument is null in both calls.
		plan.setStaleOperations(new InvalidPlacementException(Set.of(new SAAdviceElementSoftViolation(new SAFrozenPhysicalEntityAdviceElement(
				AdviceRigorType.WANT, new SAAdvisorID("test"), Set.<PhysicalEntityID>of(new SAPhysicalEntityID(frozen)), "frozen"))), null), null);

		for (Map.Entry<String, Operation> op : ops.entrySet()) {
			// The server name is the assertion message, and the expected flag is true for APP1
			// alone.
			assertEquals(op.getKey(), op.getKey().equals("APP1"), op.getValue().isRemoved());
		}
	}
}

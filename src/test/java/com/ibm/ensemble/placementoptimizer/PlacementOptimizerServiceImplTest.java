/*
 * Deploys through the service and checks where the created servers land. One test adds an unplaced
 * VSC NEXT to the sample inventory and checks that deploying APP creates only APP's servers, on
 * three different known hosts within cpu. The other deploys P, then passes P's operations as
 * scheduled when deploying Q, so Q must plan around the capacity that P already takes.
 */
package com.ibm.ensemble.placementoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.CreateVEOperation;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;

import host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Each job through PlacementOptimizerServiceImpl as the host calls it.
 */
public class PlacementOptimizerServiceImplTest {

	@Test
	public void deploymentCreatesTheServersOfItsVscAloneOnRealHostsWithinCapacityAndApart() throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("stubs/host/sample.inventory")));
		// NEXT1 has no host, just like APP's servers, so the deployment must tell them apart by
		// VSC.
		lines.addAll(List.of("vsc NEXT", "server NEXT1 vsc=NEXT cpu=1000 memory=1024 vcpu=1"));
		HostFixture f = new HostFixture(lines.toArray(new String[0]));
		VSCInfo app = f.inventory.getVSCInfo("APP");

		Plan plan = f.service.getDeploymentPlan(f.jobContext, app, new HashSet<Operation>(), Collections.emptySet(), 1, false);

		Map<String, Operation> ops = HostFixture.byServer(plan);
		assertEquals(ops.keySet(), new HashSet<String>(java.util.Arrays.asList("APP1", "APP2", "APP3")));
		// Starting cpu left is 14000 on BIG, 6000 on MID and 4000 on SMALL. Each APP server
		// deducts 3000.
		Map<String, Long> cpuLeft = new HashMap<String, Long>(Map.of("BIG", 16000L - 2000, "MID", 8000L - 2000, "SMALL", 4000L));
		for (Operation op : ops.values()) {
			assertTrue(op.getOpName(), CreateVEOperation.class.isAssignableFrom(op.getOpClass()));
			String host = HostFixture.target(op);
			// A target outside BIG, MID and SMALL fails here, before the subtraction could throw
			// on a missing key.
			assertTrue(host, cpuLeft.containsKey(host));
			cpuLeft.put(host, cpuLeft.get(host) - 3000);
		}
		assertTrue(cpuLeft.toString(), cpuLeft.values().stream().allMatch(left -> left >= 0));
		// Three distinct targets for three servers show that no two APP servers share a host.
		assertEquals(3, new HashSet<Object>(ops.values().stream().map(HostFixture::target).toList()).size());
	}

	@Test
	public void aDeploymentPlansAroundTheScheduledOperations() throws Exception {
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=10000 memory=65536 vcpu=32", "host B cpu=10000 memory=65536 vcpu=32",
				"vsc P", "server P1 vsc=P cpu=6000 memory=4096 vcpu=2", "vsc Q", "server Q1 vsc=Q cpu=6000 memory=4096 vcpu=2");
		Plan p = f.service.getDeploymentPlan(f.jobContext, f.inventory.getVSCInfo("P"), new HashSet<Operation>(), Collections.emptySet(), 1, false);

		// P1's create operation is scheduled, so A or B already counts 6000 of its 10000 cpu. Q1's
		// further 6000 fits only on the other host.
		Plan q = f.service.getDeploymentPlan(f.jobContext, f.inventory.getVSCInfo("Q"), new HashSet<Operation>(p.getOperations()),
				Collections.emptySet(), 1, false);

		assertNotEquals(HostFixture.target(HostFixture.byServer(p).get("P1")), HostFixture.target(HostFixture.byServer(q).get("Q1")));
	}
}

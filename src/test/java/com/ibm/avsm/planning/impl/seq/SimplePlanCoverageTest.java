/*
 * Validates a deployment plan for VSC X while its server X1 is on no host; the plan passes and
 * targets H1. It then rewrites the inventory with X1 already on H1. Revalidating the same plan
 * must throw StalePlanException that reports X1 and X as present.
 */
package com.ibm.avsm.planning.impl.seq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;

import host.HostFixture;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The staleness check of a plan's coverage, as validateComputePlan runs it.
 */
public class SimplePlanCoverageTest {

	@Test
	public void serversADeploymentCreatesCountAsPresentOnlyOnceTheyAreOnAHost() throws Exception {
		// X1 has no host= entry, so it is not yet placed.
		HostFixture f = new HostFixture("ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16", "vsc X",
				"server X1 vsc=X cpu=3000 memory=4096 vcpu=2");
		VSCInfo x = f.inventory.getVSCInfo("X");
		Plan plan = f.service.getDeploymentPlan(f.jobContext, x, new HashSet<Operation>(), Collections.emptySet(), 1, false);

		assertEquals("H1", HostFixture.target(HostFixture.byServer(validate(f, plan)).get("X1")));

		// These are the same lines as before, except that X1 now has host=H1.
		f.write("ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16", "vsc X", "server X1 vsc=X host=H1 cpu=3000 memory=4096 vcpu=2");
		try {
			validate(f, plan);
			fail("X1 created twice");
		} catch (StalePlanException e) {
			// Only the first present VE and VEG are checked.
			assertEquals("X1", e.getPresentVEs().iterator().next().getID().toString());
			assertEquals("X", e.getPresentVEGs().iterator().next().getID().toString());
		}
	}

	private static Plan validate(HostFixture f, Plan plan) throws Exception {
		return f.service.validateComputePlan(f.jobContext, plan, new HashSet<Operation>(), false, false, false);
	}
}

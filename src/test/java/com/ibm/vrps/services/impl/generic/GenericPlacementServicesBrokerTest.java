/*
 * Checks that getWorstCaseEnvironment throws PlacementServiceException when a pending operation
 * cannot be applied to the ensemble.
 */
package com.ibm.vrps.services.impl.generic;

import static org.junit.Assert.fail;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.operation.impl.basic.BasicRelocateVEOperation;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.vrps.util.EnvUtil;

import host.HostFixture;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The worst case projection of pending operations.
 */
public class GenericPlacementServicesBrokerTest {

	@Test
	public void anOperationWhoseWorstCaseCannotBeProjectedFailsTheProjection() throws Exception {
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=8000 memory=32768 vcpu=16", "vsc V",
				"server S1 vsc=V host=A cpu=2000 memory=4096 vcpu=2");
		EnsembleInfo env = f.inventory.getEnsembleInfo(f.jobContext, "E1", true);
		Set<Operation> ops = new HashSet<Operation>();
		// GONE names no host of this one-host ensemble, so relocating S1 there cannot be
		// projected.
		ops.add(new BasicRelocateVEOperation(env, EnvUtil.stringToVEID("S1"), EnvUtil.stringToPEID("GONE"), null));
		try {
			// The broker is built with four nulls, so the projection runs without any of its
			// collaborators.
			new GenericPlacementServicesBroker(null, null, null, null).getWorstCaseEnvironment(ops, env);
			fail("a relocation to a host that is not there was projected");
		} catch (PlacementServiceException expected) {
		}
	}
}

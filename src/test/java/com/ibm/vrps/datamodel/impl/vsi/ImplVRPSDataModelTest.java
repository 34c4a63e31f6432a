/*
 * Checks that ImplVRPSDataModel caches the environment it reads for a job context, and reads the
 * inventory again only after afterJobCleanup releases that job's entry.
 */
package com.ibm.vrps.datamodel.impl.vsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;

import host.HostFixture;

import org.junit.Test;

/**
 * The per-job inventory cache that PlacementOptimizerServiceImpl.afterJobCleanup releases.
 */
public class ImplVRPSDataModelTest {

	@Test
	public void afterJobCleanupDropsTheJobsCachedInventorySoTheNextRequestReadsItAfresh() throws Exception {
		HostFixture f = new HostFixture("ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16", "host H2 cpu=8000 memory=16384 vcpu=16",
				"vsc V", "server S1 vsc=V host=H1 cpu=1000 memory=1024 vcpu=1");
		ImplVRPSDataModel dm = new ImplVRPSDataModel();
		Environment cached = dm.getEnvironment(f.jobContext);
		// The file is rewritten to move S1 from H1 to H2; getting the same instance back shows the
		// second read came from the cache.
		f.write("ensemble E1", "host H1 cpu=8000 memory=16384 vcpu=16", "host H2 cpu=8000 memory=16384 vcpu=16",
				"vsc V", "server S1 vsc=V host=H2 cpu=1000 memory=1024 vcpu=1");
		assertSame(cached, dm.getEnvironment(f.jobContext));

		dm.afterJobCleanup(f.jobContext);

		// Cleanup leaves no cached keys, and the next read sees the rewritten file, with S1 on H2.
		assertTrue(dm.getKeys().isEmpty());
		assertEquals("H2", dm.getEnvironment(f.jobContext).getPlacement().getVEPlacementElement(new SAVirtualEntityID("S1"))
				.getPEID().toString());
	}
}

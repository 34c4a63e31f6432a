package com.ibm.vrps.placement.ha.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import host.HostFixture;
import host.InventoryAdvisor;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * A shadow's cost of covering one more server, and what it keeps when it takes servers in, is
 * merged or is copied.
 */
public class ShadowVEImplTest {

	private EnsembleInfo env;
	private SAAdviceRepository ar;

	/** S1 and S2 on host B, S3 on host A. */
	@Before
	public void inventory() throws Exception {
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=8000 memory=32768 vcpu=16",
				"host B cpu=8000 memory=32768 vcpu=16", "host C cpu=8000 memory=32768 vcpu=16", "vsc V",
				"server S1 vsc=V host=B cpu=2000 memory=4096 vcpu=2", "server S2 vsc=V host=B cpu=3000 memory=4096 vcpu=2",
				"server S3 vsc=V host=A cpu=1000 memory=1024 vcpu=1");
		env = f.inventory.getEnsembleInfo(f.jobContext, "E1", true);
		ar = new SAAdviceRepository(new InventoryAdvisor(f.inventory).getCheckCompliancePlacementAdvice(f.jobContext, env));
	}

	private ShadowVEImpl shadow(String... servers) throws Exception {
		return new ShadowVEImpl(ids(servers), env, ar, ResourceValues.INFINITE_RV);
	}

	private static Set<VirtualEntityID> ids(String... ids) {
		Set<VirtualEntityID> set = new HashSet<VirtualEntityID>();
		for (String id : ids) set.add(EnvUtil.stringToVEID(id));
		return set;
	}

	@Test
	public void coveringMoreCostsTheGrowthShareOfEachResourceOnOriginalAndCopy() throws Exception {
		ShadowVEImpl shadow = shadow("S1");
		VirtualEntityID s3 = EnvUtil.stringToVEID("S3");
		// S3 grows S1's reservation by half its CPU (0.5), its share of S1's memory (weight 20) and
		// half its vCPUs (0.5 * 5); S1 is an anti-collocation S3 does not need (3 / 2, truncated).
		double cost = 0.5 + 20.0 * memory("S3") / memory("S1") + 2.5 + 1;
		assertEquals(cost, shadow.getFitnessCost(s3), 1e-4);
		assertEquals(cost, new ShadowVEImpl(shadow).getFitnessCost(s3), 1e-4);
	}

	private long memory(String server) {
		return ResilienceUtils.buildVEReservations(EnvUtil.stringToVEID(server), ar).getValue(ResourceType.MEMORY);
	}

	@Test
	public void serversOfTwoHostsShareOneShadowSizedForTheBigger() throws Exception {
		AggregatedShadowsStructure shadows = new AggregatedShadowsStructure(env, ar, ResourceValues.INFINITE_RV);
		shadows.protectAnotherSet(EnvUtil.stringToPEID("B"), ids("S1"));
		shadows.protectAnotherSet(EnvUtil.stringToPEID("A"), ids("S3"));
		// The copy that took S3 in replaces the shadow of S1; one host fails at a time.
		assertEquals(1, shadows.getShadowsSet().size());
		assertEquals(Long.valueOf(2000), shadows.getShadowsSet().iterator().next().getTotalCapacities().getValue(ResourceType.CPU));
	}

	@Test
	public void serversOfOneHostMadePermanentOneAfterAnotherAreAllCoveredOnIt() throws Exception {
		ShadowVEImpl shadow = shadow("S1");
		shadow.makeTestedSetPermanent();
		shadow.addTestedVE(EnvUtil.stringToVEID("S2"));
		shadow.makeTestedSetPermanent();
		assertEquals(ids("S1", "S2"), shadow.getCoveredSetMap().get(EnvUtil.stringToPEID("B")));
	}

	@Test
	public void mergingShadowsOfOneHostReservesTheirSumAndLeavesTheOtherShadowAsItWas() throws Exception {
		ShadowVEImpl shadow = shadow("S1");
		ShadowVEImpl other = shadow("S2");
		shadow.mergeWithShadow(other);
		// S1 and S2 fail together with B, so the merged shadow holds room for both.
		assertEquals(Long.valueOf(5000), shadow.getTotalCapacities().getValue(ResourceType.CPU));
		assertEquals(ids("S1", "S2"), shadow.getCoveredSetMap().get(EnvUtil.stringToPEID("B")));
		assertEquals(ids("S2"), other.getCoveredSetMap().get(EnvUtil.stringToPEID("B")));
	}

	@Test
	public void adviceElementsNameTheShadowByItsId() throws Exception {
		ShadowVEImpl shadow = shadow("S1");
		Set<AdviceElement> aes = shadow.generateAEs();
		VirtualEntityID shadowId = new SAVirtualEntityID(shadow.getId());
		for (AdviceElement ae : aes) {
			assertTrue(ae + " names " + shadowId, ae.getVirtualEntityIDs().contains(shadowId));
		}
	}
}

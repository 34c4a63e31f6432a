package com.ibm.ensemble.recommendations.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.placementoptimizer.VsiAdviceRepositoryFactory;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vrps.validation.impl.SimpleValidationEngine;
import com.ibm.vrps.validation.impl.VRPSAdviceElementValidator;

import host.HostFixture;
import host.InventoryAdvisor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * Recommendations built from the violations of a compliance check: which servers must go, what
 * room the hosts have without them, and which hosts to enlarge or add.
 */
public class AddResourceRecommendationBuilderTest {

	/** The recommendation for hosts A (8000 cpu) and B (4000 cpu) with the given servers and advice. */
	private static AddResourcesRecommendation recommend(String... more) throws Exception {
		String[] base = { "ensemble E1", "host A cpu=8000 memory=32768 vcpu=16 cores=8 strength=1000",
				"host B cpu=4000 memory=16384 vcpu=8 cores=4 strength=1000", "vsc V" };
		String[] lines = Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, lines, base.length, more.length);
		HostFixture f = new HostFixture(lines);
		EnsembleInfo env = f.inventory.getEnsembleInfo(f.jobContext, "E1", true);
		SAAdviceRepository ar = new SAAdviceRepository(new InventoryAdvisor(f.inventory).getCheckCompliancePlacementAdvice(f.jobContext, env));
		try {
			new SimpleValidationEngine(new VRPSAdviceElementValidator(), new VsiAdviceRepositoryFactory())
					.validatePlacement(new CheckComplianceContext(f.jobContext), env.getPlacement(), env, ar, false, true);
		} catch (InvalidPlacementException e) {
			return new AddResourceRecommendationBuilder(e, ar, env).constructRecommendation();
		}
		fail("the placement is valid");
		return null;
	}

	private static long cpu(ExtendedHostMachine host) {
		return host.getTotalCapacity().getValue(ResourceType.CPU);
	}

	@Test
	public void anOvercommittedHostSheddingOneServerThatAHostCanTake() throws Exception {
		AddResourcesRecommendation rec = recommend("server S1 vsc=V host=B cpu=3000 memory=4096 vcpu=2",
				"server S2 vsc=V host=B cpu=2000 memory=4096 vcpu=2", "server S3 vsc=V host=A cpu=2000 memory=4096 vcpu=2");

		assertEquals(Collections.singleton(EnvUtil.stringToVEID("S1")), rec.getViolatedVS());
		// Room without S1: B keeps S2, A keeps S3.
		assertEquals(2000, rec.getHSResources(EnvUtil.stringToPEID("B")).getAvailableCPU());
		assertEquals(6000, rec.getHSResources(EnvUtil.stringToPEID("A")).getAvailableCPU());
		PossibleSolution solution = rec.getPossibleSolutions().iterator().next();
		assertTrue(solution.getNewHostsResources().isEmpty());
		assertEquals(1, solution.getModifiedHostsResources().size());
		assertTrue(cpu(solution.getModifiedHostsResources().iterator().next()) >= 3000);
	}

	@Test
	public void aServerThatMayBeOnNoHostGetsANewHostLikeTheOthers() throws Exception {
		AddResourcesRecommendation rec = recommend("server S1 vsc=V host=A cpu=3000 memory=4096 vcpu=2", "may-not-locate A S1",
				"may-not-locate B S1");

		LocationGroup group = rec.getLocationGroups().iterator().next();
		assertTrue(group.getPossibleTargetHostsID().isEmpty());
		assertEquals(new HashSet<>(Arrays.asList(EnvUtil.stringToPEID("A"), EnvUtil.stringToPEID("B"))), group.getlikeHostsID());
		PossibleSolution solution = rec.getPossibleSolutions().iterator().next();
		assertTrue(solution.getModifiedHostsResources().isEmpty());
		assertEquals(1, solution.getNewHostsResources().size());
		ExtendedHostMachine added = solution.getNewHostsResources().iterator().next();
		assertEquals(3000, cpu(added));
		assertEquals(2, added.getTotalVCPUCapacity().longValue());
	}
}

/*
 * Builds a compliance check by hand: a HostFixture inventory becomes an ensemble, InventoryAdvisor
 * supplies its advice, and SimpleValidationEngine validates the placement. The
 * InvalidPlacementException it throws is handed to AddResourceRecommendationBuilder together with
 * the advice repository and the ensemble. Tests then read which servers must go, the cpu each host
 * has left, each location group's possible targets and the hosts a solution modifies or adds.
 * labelled() injects servers with a label and isolation policy into the ensemble before advice is
 * gathered. The last test drives GroupBasedPossibleSolution directly with hand-made location
 * groups.
 */
package com.ibm.ensemble.recommendations.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.VsOperationalState;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.LocationGroupExclusion;
import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.ensemble.common.securityadvisor.pubint.SecurityPolicyType;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.placementoptimizer.VsiAdviceRepositoryFactory;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAMultiCoreHostMachine;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vrps.validation.impl.SimpleValidationEngine;
import com.ibm.vrps.validation.impl.VRPSAdviceElementValidator;

import host.HostFixture;
import host.InventoryAdvisor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Recommendations built from the violations of a compliance check: which servers must go, what
 * room the hosts have without them, and which hosts to enlarge or add.
 */
public class AddResourceRecommendationBuilderTest {

	/** The recommendation for hosts A (8000 cpu) and B (4000 cpu) with the given servers and advice. */
	private static AddResourcesRecommendation recommend(String... more) throws Exception {
		// Passes no VSCs, so only the inventory lines shape the ensemble.
		return recommend(new VSCInfo[0], more);
	}

	/** As above, the servers of the given VSCs then replacing those of the same ids. */
	private static AddResourcesRecommendation recommend(VSCInfo[] replacing, String... more) throws Exception {
		String[] base = { "ensemble E1", "host A cpu=8000 memory=32768 vcpu=16 cores=8 strength=1000",
				"host B cpu=4000 memory=16384 vcpu=8 cores=4 strength=1000", "vsc V" };
		// The extra lines follow the base ones and may add hosts as well as servers and advice.
		String[] lines = Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, lines, base.length, more.length);
		HostFixture f = new HostFixture(lines);
		EnsembleInfo env = f.inventory.getEnsembleInfo(f.jobContext, "E1", true);
		// Done before the advice repository is built, so the advice is derived from the ensemble
		// that holds these servers.
		for (VSCInfo vsc : replacing) env.addVSC(vsc, true);
		SAAdviceRepository ar = new SAAdviceRepository(new InventoryAdvisor(f.inventory).getCheckCompliancePlacementAdvice(f.jobContext, env));
		try {
			// Only a thrown InvalidPlacementException yields a recommendation. A placement that
			// validates falls through to fail.
			new SimpleValidationEngine(new VRPSAdviceElementValidator(), new VsiAdviceRepositoryFactory())
					.validatePlacement(new CheckComplianceContext(f.jobContext), env.getPlacement(), env, ar, false, true);
		} catch (InvalidPlacementException e) {
			return new AddResourceRecommendationBuilder(e, ar, env).constructRecommendation();
		}
		// fail always throws an AssertionError, so the return below is never reached. It is there
		// only because the compiler requires one.
		fail("the placement is valid");
		return null;
	}

	/** A VSC V of servers on host A (cpu 1000 each), each named with its label and isolation policy. */
	private static VSCInfo labelled(String... idLabelPolicy) {
		VSCInfo vsc = new VSCInfo("V");
		// Reads triples of id, label and policy. A length that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException on the last partial triple.
		for (int i = 0; i < idLabelPolicy.length; i += 3) {
			vsc.addVS(new VSInfo(idLabelPolicy[i], "V", 1, true, "A", VsOperationalState.VSC_STATE_STARTED, 1000, 1024, 0, 1, 0,
					false, null, null, null, null, idLabelPolicy[i + 1], idLabelPolicy[i + 2]));
		}
		return vsc;
	}

	/** The possible targets of each location group and exclusion, by its servers. */
	private static Map<Set<VirtualEntityID>, Set<PhysicalEntityID>> targets(AddResourcesRecommendation rec) {
		Map<Set<VirtualEntityID>, Set<PhysicalEntityID>> targets = new HashMap<>();
		for (LocationGroup group : rec.getLocationGroups()) {
			// Exclusions go into the same map as their groups, keyed by server set. A server set
			// that appears twice keeps only the last targets put.
			targets.put(group.getVSID(), group.getPossibleTargetHostsID());
			for (LocationGroupExclusion exclusion : group.getExclusions()) targets.put(exclusion.getVSID(), exclusion.getPossibleTargetHostsID());
		}
		return targets;
	}

	private static Set<VirtualEntityID> ves(String... ids) {
		Set<VirtualEntityID> ves = new HashSet<>();
		// Converts through EnvUtil so the ids compare equal to those the recommendation returns.
		for (String id : ids) ves.add(EnvUtil.stringToVEID(id));
		return ves;
	}

	private static Set<PhysicalEntityID> pes(String... ids) {
		Set<PhysicalEntityID> pes = new HashSet<>();
		for (String id : ids) pes.add(EnvUtil.stringToPEID(id));
		return pes;
	}

	private static long cpu(ExtendedHostMachine host) {
		// Reads the host's total CPU capacity, not what is left free.
		return host.getTotalCapacity().getValue(ResourceType.CPU);
	}

	@Test
	public void anOvercommittedHostSheddingOneServerThatAHostCanTake() throws Exception {
		// B holds S1 (3000) and S2 (2000), which is 5000 on 4000 cpu. A holds S3 (2000) on 8000.
		AddResourcesRecommendation rec = recommend("server S1 vsc=V host=B cpu=3000 memory=4096 vcpu=2",
				"server S2 vsc=V host=B cpu=2000 memory=4096 vcpu=2", "server S3 vsc=V host=A cpu=2000 memory=4096 vcpu=2");

		// Only S1 must go, because dropping its 3000 already brings B down to 2000 of its 4000.
		assertEquals(Collections.singleton(EnvUtil.stringToVEID("S1")), rec.getViolatedVS());
		// Room without S1: B keeps S2, A keeps S3.
		assertEquals(2000, rec.getHSResources(EnvUtil.stringToPEID("B")).getAvailableCPU());
		// The same host's figures, asked twice, are one in a set.
		assertEquals(1, new HashSet<>(Arrays.asList(rec.getHSResources(EnvUtil.stringToPEID("B")), rec.getHSResources(EnvUtil.stringToPEID("B")))).size());
		// Without S1, A keeps S3 and has 8000 - 2000 = 6000 free.
		assertEquals(6000, rec.getHSResources(EnvUtil.stringToPEID("A")).getAvailableCPU());
		// Only the first solution is checked. It adds no host and enlarges exactly one.
		PossibleSolution solution = rec.getPossibleSolutions().iterator().next();
		assertTrue(solution.getNewHostsResources().isEmpty());
		assertEquals(1, solution.getModifiedHostsResources().size());
		// The enlarged host must have at least the 3000 cpu that S1 needs.
		assertTrue(cpu(solution.getModifiedHostsResources().iterator().next()) >= 3000);
	}

	@Test
	public void aServerThatMayBeOnNoHostGetsANewHostLikeTheOthers() throws Exception {
		// S1 is barred from both A and B, so no existing host can take it.
		AddResourcesRecommendation rec = recommend("server S1 vsc=V host=A cpu=3000 memory=4096 vcpu=2", "may-not-locate A S1",
				"may-not-locate B S1");

		LocationGroup group = rec.getLocationGroups().iterator().next();
		assertTrue(group.getPossibleTargetHostsID().isEmpty());
		// Although S1 has no target, its group records both hosts as like hosts, which a new host
		// can resemble.
		assertEquals(new HashSet<>(Arrays.asList(EnvUtil.stringToPEID("A"), EnvUtil.stringToPEID("B"))), group.getlikeHostsID());
		PossibleSolution solution = rec.getPossibleSolutions().iterator().next();
		assertTrue(solution.getModifiedHostsResources().isEmpty());
		assertEquals(1, solution.getNewHostsResources().size());
		ExtendedHostMachine added = solution.getNewHostsResources().iterator().next();
		// The added host is sized to S1's demand: 3000 cpu and 2 vcpus.
		assertEquals(3000, cpu(added));
		assertEquals(2, added.getTotalVCPUCapacity().longValue());
	}

	@Test
	public void serversWhoseTargetSetsHashAlikeKeepTheirOwnTargets() throws Exception {
		// {A, D} and {B, C} have the same set hash code.
		AddResourcesRecommendation rec = recommend("host C cpu=4000 memory=16384 vcpu=8 cores=4 strength=1000",
				"host D cpu=4000 memory=16384 vcpu=8 cores=4 strength=1000", "server S1 vsc=V host=B cpu=1000 memory=1024 vcpu=1",
				"server S2 vsc=V host=A cpu=1000 memory=1024 vcpu=1", "may-not-locate B S1", "may-not-locate C S1",
				"may-not-locate A S2", "may-not-locate D S2");

		Map<Set<VirtualEntityID>, Set<PhysicalEntityID>> expected = new HashMap<>();
		// S1 is barred from B and C, which leaves A and D. S2 is barred from A and D, which leaves
		// B and C. Each server must keep its own pair.
		expected.put(ves("S1"), pes("A", "D"));
		expected.put(ves("S2"), pes("B", "C"));
		assertEquals(expected, targets(rec));
	}

	@Test
	public void anIsolatedLabelledServerMayTakeAFreeHost() throws Exception {
		// X carries the label red with no policy. S carries red with ISOLATE_PHYSICAL, shares host
		// A with X and is barred from A.
		AddResourcesRecommendation rec = recommend(new VSCInfo[] { labelled("X", "red", null, "S", "red", SecurityPolicyType.ISOLATE_PHYSICAL.toString()) },
				"server X vsc=V host=A cpu=1000 memory=1024 vcpu=1", "server S vsc=V host=A cpu=1000 memory=1024 vcpu=1", "may-not-locate A S");

		// The map holds only S's exclusion, and B, free of other servers, is its sole target.
		assertEquals(Collections.singletonMap(ves("S"), pes("B")), targets(rec));
	}

	@Test
	public void eachNewHostHasItsOwnId() throws Exception {
		String isolated = SecurityPolicyType.ISOLATE_PHYSICAL.toString();
		// Both servers isolate physically and are barred from A, so they need hosts of their own.
		AddResourcesRecommendation rec = recommend(new VSCInfo[] { labelled("S1", null, isolated, "S2", null, isolated) },
				"server S1 vsc=V host=A cpu=1000 memory=1024 vcpu=1", "server S2 vsc=V host=A cpu=1000 memory=1024 vcpu=1",
				"may-not-locate A S1 S2");

		Set<Object> ids = new HashSet<>();
		for (ExtendedHostMachine added : rec.getPossibleSolutions().iterator().next().getNewHostsResources()) ids.add(added.getID());
		// A set of two ids means that the added hosts do not share an id.
		assertEquals(2, ids.size());
	}

	@Test
	public void eachNewHAHostIsLikeAHostOfItsOwnUniqueSet() throws Exception {
		// All three hosts have 8000 cpu, and S2 and S3 share B.
		HostFixture f = new HostFixture("ensemble E1", "host A cpu=8000 memory=32768 vcpu=16", "host B cpu=8000 memory=32768 vcpu=16",
				"host C cpu=8000 memory=32768 vcpu=16", "vsc V", "server S1 vsc=V host=A cpu=1000 memory=1024 vcpu=1",
				"server S2 vsc=V host=B cpu=1000 memory=1024 vcpu=1", "server S3 vsc=V host=B cpu=1000 memory=1024 vcpu=1",
				"server S4 vsc=V host=C cpu=1000 memory=1024 vcpu=1");
		// Like sets A, B, B, C: the unique sets are A, B and C.
		List<LocationGroup> ha = Arrays.<LocationGroup>asList(new LocationGroupImpl(ves("S1"), pes(), pes("A"), new HashSet<>()),
				new LocationGroupImpl(ves("S2"), pes(), pes("B"), new HashSet<>()), new LocationGroupImpl(ves("S3"), pes(), pes("B"), new HashSet<>()),
				new LocationGroupImpl(ves("S4"), pes(), pes("C"), new HashSet<>()));
		// The first two lists are empty, so only the four HA groups drive which new hosts are
		// built.
		GroupBasedPossibleSolution solution = new GroupBasedPossibleSolution(Collections.<ExtendedHostMachine>emptyList(),
				Collections.<LocationGroup>emptyList(), ha);
		// Builds the solution against the fixture's ensemble, whose hosts A, B and C the like sets
		// name.
		solution.buildSoultion(f.inventory.getEnsembleInfo(f.jobContext, "E1", true));

		Set<PhysicalEntityID> likes = new HashSet<>();
		for (ExtendedHostMachine added : solution.getNewHostsResources()) likes.add(((SAMultiCoreHostMachine) added).getLikeHost());
		// The like hosts gathered from the new hosts must be exactly A, B and C. Since they are
		// collected into a set, a repeated like host would not show here.
		assertEquals(pes("A", "B", "C"), likes);
	}
}

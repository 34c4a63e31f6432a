/*
 * Checks two behaviours of SAAdviceRepository and SAResiliencyAdviceElement: an element naming no
 * servers is listed by getGlobalAdviceElements only while it is installed, and resiliency elements
 * of one level compare equal by id and server set. The element helper fixes rigor, advisor and
 * level, so only the id and servers vary.
 */
package com.ibm.vrps.advice.impl.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAScalarResiliency;
import com.ibm.vrps.util.EnvUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The repository's global index and the identity of resiliency elements.
 */
public class SAAdviceRepositoryTest {

	private static final ResiliencyLevel LEVEL = new SAScalarResiliency(ResiliencyLevel.PossibleResiliencyValues.RESILIENT);

	/**
	 * Builds a REQUIRE element at the shared RESILIENT level; with no server names its entity set
	 * is empty, the case the first test treats as global.
	 */
	private static SAResiliencyAdviceElement element(AdviceElementID id, String... ves) {
		Set<VirtualEntityID> veIDs = new HashSet<VirtualEntityID>();
		for (String ve : ves) veIDs.add(EnvUtil.stringToVEID(ve));
		return new SAResiliencyAdviceElement(id, null, AdviceRigorType.REQUIRE, new SAAdvisorID("t"), null, veIDs, "", LEVEL);
	}

	@Test
	public void anElementWithoutEntitiesLeavesTheGlobalAdviceWhenUninstalledOrReplaced() {
		SAAdviceRepository ar = new SAAdviceRepository();
		AdviceElementID id = SAAdviceElementID.createAdviceElementID();
		ar.install(element(id));
		assertEquals(1, ar.getGlobalAdviceElements(null, null).size());
		// Removal uses a fresh element of the same id, so it relies on the equality checked in the
		// second test, not on the installed instance.
		ar.uninstall(element(id));
		assertTrue(ar.getGlobalAdviceElements(null, null).isEmpty());

		ar.install(element(id));
		// Installing under the same id with server S1 replaces the global element, so the global
		// list empties without any uninstall.
		ar.install(element(id, "S1"));
		assertTrue(ar.getGlobalAdviceElements(null, null).isEmpty());
	}

	@Test
	public void resiliencyElementsOfOneLevelAreEqualOnlyForTheSameIdAndServers() {
		AdviceElementID id = SAAdviceElementID.createAdviceElementID();
		assertNotEquals(element(SAAdviceElementID.createAdviceElementID(), "S1"), element(SAAdviceElementID.createAdviceElementID(), "S2"));
		// Two separately built elements with one id and one server set collapse to one entry of a
		// HashSet, so hashCode agrees with equals.
		assertEquals(1, new HashSet<AdviceElement>(Arrays.asList(element(id, "S1"), element(id, "S1"))).size());
	}
}

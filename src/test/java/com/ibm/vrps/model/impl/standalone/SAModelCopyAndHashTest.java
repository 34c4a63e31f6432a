/*
 * Checks that SAVirtualEntity's copy constructor carries over the containing group and the
 * encapsulation flag, and that two violations built from equal arguments count as one element of a
 * HashSet.
 */
package com.ibm.vrps.model.impl.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.vrps.advice.impl.standalone.SAMustPlaceAdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.util.EnvUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The copy of a virtual entity and the hashing of violations.
 */
public class SAModelCopyAndHashTest {

	@Test
	public void aCopyKeepsTheGroupAndTheEncapsulation() {
		SAVirtualEntity grouped = new SAVirtualEntity(EnvUtil.stringToVEID("S1"), EnvUtil.stringToVEID("V"), 1, null, Boolean.FALSE);
		// The two boolean flags of the copy constructor are false here and true for the lone
		// entity below; the group id comes through in both cases.
		SAVirtualEntity copy = new SAVirtualEntity(grouped, false, false);
		assertEquals(EnvUtil.stringToVEID("V"), copy.getContainingGroupID());
		assertEquals(Boolean.FALSE, copy.getIsEncapsulated());
		SAVirtualEntity alone = new SAVirtualEntity(EnvUtil.stringToVEID("S2"), null, 1, null, Boolean.TRUE);
		// A lone entity built with a null group copies with a null group.
		assertNull(new SAVirtualEntity(alone, true, true).getContainingGroupID());
	}

	@Test
	public void violationsOfOneElementOrHostAreOneInASet() {
		SAMustPlaceAdviceElement ae = new SAMustPlaceAdviceElement(AdviceRigorType.REQUIRE, new SAAdvisorID("t"),
				new HashSet<>(Arrays.asList(EnvUtil.stringToVEID("S1"))), "");
		// Each violation is built twice from the same element or host id, so a set size of 1 shows
		// equals and hashCode follow those arguments rather than object identity.
		assertEquals(1, new HashSet<Object>(Arrays.asList(new SAAdviceElementHardViolation(ae), new SAAdviceElementHardViolation(ae))).size());
		assertEquals(1, new HashSet<Object>(Arrays.asList(new SAHostCapacityViolation(EnvUtil.stringToPEID("A"), null),
				new SAHostCapacityViolation(EnvUtil.stringToPEID("A"), null))).size());
	}
}

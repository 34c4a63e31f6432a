/*
 * Checks operation equality: two operations built from equal IDs are found in a HashSet, so equals
 * and hashCode agree. An operation with an extra parameter is unequal.
 */
package com.ibm.avsm.planning.operation.impl.basic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Operation equality, as plans and reservations compare and collect operations.
 */
public class BasicOperationTest {

	@Test
	public void operationsAreEqualByClassNameAndParametersAlsoInHashSets() {
		Operation op = new BasicUnEncapsulateVEOperation(null, new SAVirtualEntityID("S1"));
		// This is a separate SAVirtualEntityID instance, equal to the first because it has the
		// same string.
		Operation same = new BasicUnEncapsulateVEOperation(null, new SAVirtualEntityID("S1"));
		Operation noted = new BasicUnEncapsulateVEOperation(null, new SAVirtualEntityID("S1"), new BasicParameter("note", "x"));

		Set<Operation> ops = new HashSet<Operation>();
		ops.add(op);
		assertTrue(ops.contains(same));
		assertFalse(noted.equals(op)); // op has no parameter "note"
	}
}

/*
 * Wraps an advice element whose rigor is REQUIRE as a hard violation; the superclass stores it and
 * rejects null, then this constructor throws for any other rigor.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.AdviceElementHardViolation;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;

/**
 * Standalone implementation of AdviceElementHardViolation
 */
public class SAAdviceElementHardViolation extends SAAdviceElementViolation implements
		AdviceElementHardViolation {
	
	public SAAdviceElementHardViolation(AdviceElement vae) {
		super(vae);
		if (vae.getAdviceRigor() != AdviceRigorType.REQUIRE) {
			throw new RuntimeException(" Invalid argument, this is not a mandatory AE! " + vae);
		}
	}
}

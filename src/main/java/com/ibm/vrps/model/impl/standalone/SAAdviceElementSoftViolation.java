/*
 * Wraps an advice element whose rigor is WANT as a soft violation; the superclass stores it and
 * rejects null, then this constructor throws for any other rigor.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;

/**
 * Standalone implementation of AdviceElementSoftViolation
 */
public class SAAdviceElementSoftViolation extends SAAdviceElementViolation implements
		AdviceElementSoftViolation {

	public SAAdviceElementSoftViolation(AdviceElement vae) {
		super(vae);
		if (vae.getAdviceRigor() != AdviceRigorType.WANT) {
			throw new RuntimeException(" Invalid argument, this is not a non mandatory AE! " + vae);
		}
	}
}

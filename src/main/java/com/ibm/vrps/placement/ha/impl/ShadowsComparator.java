/*
 * Orders shadows by their fitness cost for one resilient VE, lowest cost first, and breaks equal
 * costs by shadow ID.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.iface.ShadowVE;

import java.util.Comparator;

public class ShadowsComparator implements Comparator<ShadowVE> {

	private VirtualEntityID resilient;

	public ShadowsComparator(final VirtualEntityID resilientVeId) {
		this.resilient = resilientVeId;
	}

	@Override
	public int compare(final ShadowVE firstShadow, final ShadowVE secondShadow) {

		double fitness1 = firstShadow.getFitnessCost(resilient);
		double fitness2 = secondShadow.getFitnessCost(resilient);
		// Rounding away from zero keeps any nonzero difference nonzero: 2.3 against 2.5 gives
		// floor(-0.2) = -1.
		if (fitness1 < fitness2) {
			return (int) Math.floor(fitness1 - fitness2);
		} else if (fitness1 > fitness2) {
			return (int) Math.ceil(fitness1 - fitness2);
		} else {
			return (firstShadow.getId().compareTo(secondShadow.getId()));
		}
	}

}

package com.ibm.vrps.iface;

/**
 * An element id paired with a cost, as listed in preference advice.
 */
public interface CostValuedID {

	GeneralID getID();

	int getCostValue();
}

package com.ibm.vrps.iface;

/**
 * How strictly an advice element binds: REQUIRE must hold, WANT is a preference.
 */
public enum AdviceRigorType {
	REQUIRE, WANT
}

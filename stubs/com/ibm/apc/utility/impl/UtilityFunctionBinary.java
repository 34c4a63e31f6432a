// Stand-in for the outside placement library's UtilityFunctionBinary: the members this program calls.
package com.ibm.apc.utility.impl;

import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

/**
 * A step utility function: full utility once the allocation reaches the threshold, the given
 * base utility below it.
 */
public class UtilityFunctionBinary implements UtilityFunction {

	private final long _threshold;
	private final double _baseUtility;

	public UtilityFunctionBinary(long threshold, double baseUtility) {
		_threshold = threshold;
		_baseUtility = baseUtility;
	}
}

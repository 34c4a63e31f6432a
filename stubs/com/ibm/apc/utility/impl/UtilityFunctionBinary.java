// Stand-in for the outside placement library's UtilityFunctionBinary: the members this program calls.
package com.ibm.apc.utility.impl;

import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

/**
 * A step utility function: full utility once the allocation reaches the threshold, the given
 * base utility below it.
 */
public class UtilityFunctionBinary implements UtilityFunction {

	/**
	 * The program only hands the function on; nothing reads its threshold or base utility.
	 */
	public UtilityFunctionBinary(long threshold, double baseUtility) {
	}
}

// Stand-in for the outside utility library's Dumper: the members this program calls.
package com.ibm.hcup.util.logging;

/**
 * Writes diagnostic dumps to standard error once enabled.
 */
public class Dumper {

	private static volatile boolean sEnabled;

	/**
	 * @param enabled whether dumps are written
	 * @param echo not used: the dumps go to standard error alone
	 */
	public static void setEnabled(boolean enabled, boolean echo) {
		sEnabled = enabled;
	}

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void dump(String msg) {
		if (sEnabled) {
			System.err.println(msg);
		}
	}
}

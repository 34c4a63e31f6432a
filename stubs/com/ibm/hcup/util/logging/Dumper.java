// Stand-in for the outside utility library's Dumper: the members this program calls.
package com.ibm.hcup.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes diagnostic dumps when enabled. Settings come from the system properties
 * hcup.dump.enable, hcup.dump.logging (dump to a java.util.logging logger rather than to
 * standard error), hcup.dump.logger (that logger's name) and hcup.dump.prefix (put before each
 * dump), read at every dump; setEnabled overrides hcup.dump.enable.
 */
public class Dumper {

	private static volatile Boolean sEnabled = null;

	/**
	 * @param enabled whether dumps are written
	 * @param echo not used: the program asks for no echo on standard error
	 */
	public static void setEnabled(boolean enabled, boolean echo) {
		sEnabled = Boolean.valueOf(enabled);
	}

	public static boolean isEnabled() {
		Boolean enabled = sEnabled;
		if (enabled != null) {
			return enabled.booleanValue();
		}
		return Boolean.getBoolean("hcup.dump.enable");
	}

	public static void dump(String msg) {
		if (!isEnabled()) {
			return;
		}
		String prefix = System.getProperty("hcup.dump.prefix");
		String text = (prefix == null || prefix.isEmpty()) ? msg : prefix + " " + msg;
		if (Boolean.getBoolean("hcup.dump.logging")) {
			Logger.getLogger(System.getProperty("hcup.dump.logger", Dumper.class.getName())).log(Level.INFO, text);
		} else {
			System.err.println(text);
		}
	}
}

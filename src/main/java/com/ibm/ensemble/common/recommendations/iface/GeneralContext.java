package com.ibm.ensemble.common.recommendations.iface;

import java.util.Map;

/**
 * Why servers are grouped: the kind of constraint and its values.
 */
public interface GeneralContext {

	/**
	 * Kinds of constraints that group servers.
	 */
	enum ContextType {
		SECURITY_POLICY,
		SECURITY_LABEL,
		COMPATIBILITY,
		LOCATION_ADVICE,
		HA
	}

	ContextType getType();

	/**
	 * @return the values of the constraint by name; callers may add to it
	 */
	Map<String, String> getValues();
}

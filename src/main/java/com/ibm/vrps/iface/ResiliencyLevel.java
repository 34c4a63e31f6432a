package com.ibm.vrps.iface;

/**
 * The resiliency a virtual entity asks for.
 */
public interface ResiliencyLevel {

	enum PossibleResiliencyValues {
		/** No protection against host failure. */
		NOT_RESILIENT,
		/** Restarted on another host when its host fails. */
		RESILIENT
	}

	PossibleResiliencyValues getValue();
}

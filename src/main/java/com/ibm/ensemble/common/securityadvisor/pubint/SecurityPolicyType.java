package com.ibm.ensemble.common.securityadvisor.pubint;

/**
 * Isolation policies a server can carry; a server's policy is the name of one of these.
 */
public enum SecurityPolicyType {
	/** The server must have a host to itself. */
	ISOLATE_PHYSICAL
}

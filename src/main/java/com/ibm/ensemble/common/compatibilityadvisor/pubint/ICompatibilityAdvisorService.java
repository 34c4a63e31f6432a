package com.ibm.ensemble.common.compatibilityadvisor.pubint;

import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;

/**
 * The host's advisor on which hosts a server is compatible with.
 */
public interface ICompatibilityAdvisorService {

	/** The id the compatibility advisor's advice carries. */
	AdvisorID ADVISOR_ID = new SAAdvisorID("COMPATIBILITY_ADVISOR");
}

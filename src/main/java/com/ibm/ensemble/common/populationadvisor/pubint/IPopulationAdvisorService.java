package com.ibm.ensemble.common.populationadvisor.pubint;

import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;

/**
 * The host's advisor on which servers must be placed or unplaced.
 */
public interface IPopulationAdvisorService {

	/**
	 * The id the population advisor's advice carries. Advice is matched against this very
	 * instance, so the advisor must use it rather than an equal id.
	 */
	AdvisorID ADVISOR_ID = new SAAdvisorID("POPULATION_ADVISOR");
}

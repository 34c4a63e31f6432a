/*
 * Declares one builder per kind of placement request, each turning a job context and an
 * environment into an AdviceRepository that callers then filter. The optimized-placement builder
 * is given the advisors as raSet, the evacuation and deploy builders are given the entities
 * concerned, and the compliance builder is given neither.
 */
package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;

import java.util.Set;

/**
 * Builds advice repositories from what the registered advisors advise for a job.
 */
public interface AdviceRepositoryFactory {

	/**
	 * The only builder given the advisor set explicitly.
	 */
	AdviceRepository generateAdviceRepositoryGetOptimizedPlacement(
			IJobContext jobContext, Environment env,
			Set<RegisteredAdvisor> raSet) throws AdvisorException,
			DataModelException;

	AdviceRepository generateAdviceRepositoryGetEvacVEPlacement(
			IJobContext jobContext, Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException, DataModelException;

	AdviceRepository generateAdviceRepositoryGetEvacPEPlacement(
			IJobContext jobContext, Environment env, Set<PhysicalEntityID> peIDs)
			throws AdvisorException, DataModelException;

	AdviceRepository generateAdviceRepositoryGetVEPlacement(
			IJobContext jobContext, Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException, DataModelException;

	/**
	 * Takes no entity set and declares only AdvisorException, like RegisteredAdvisor's compliance
	 * request.
	 */
	AdviceRepository generateAdviceRepositoryCheckPlacementCompliance(
			IJobContext jobContext, Environment env) throws AdvisorException;

	/**
	 * Builds the repository the kind of the computation context calls for.
	 */
	AdviceRepository generateContextAdviceRepository(IJobContext jobContext,
			Context computationContext, Environment env)
			throws AdvisorException, DataModelException;
}

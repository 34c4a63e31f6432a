/*
 * Each method answers one kind of request with a set of advice elements for the given job and
 * environment; the evacuation and deploy requests also name the virtual or physical entities
 * concerned.
 */
package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.vrps.ae.iface.AdviceElement;

import java.util.Set;

/**
 * An advisor registered with the host. For each kind of request it supplies the advice elements
 * it has about the environment.
 */
public interface RegisteredAdvisor {

	Set<AdviceElement> getOptimizedPlacementAdvice(IJobContext jobContext,
			Environment env) throws AdvisorException, DataModelException;

	Set<AdviceElement> getEvacVEPlacementAdvice(IJobContext jobContext,
			Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException, DataModelException;

	/**
	 * Same arguments as getEvacVEPlacementAdvice; only the request kind differs.
	 */
	Set<AdviceElement> getUrgentEvacVEPlacementAdvice(IJobContext jobContext,
			Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException, DataModelException;

	Set<AdviceElement> getEvacPEPlacementAdvice(IJobContext jobContext,
			Environment env, Set<PhysicalEntityID> peIDs)
			throws AdvisorException, DataModelException;

	Set<AdviceElement> getVEPlacementAdvice(IJobContext jobContext,
			Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException, DataModelException;

	/**
	 * Declares only AdvisorException and takes no entity set.
	 */
	Set<AdviceElement> getCheckCompliancePlacementAdvice(IJobContext jobContext,
			Environment env) throws AdvisorException;
}

/*
 * Declares a factory method for each kind of advice element, and each method returns that kind's
 * interface type. Every method takes the rigor and the issuing advisor first, then the entities
 * the element binds and a reason string. Any further argument carries what the kind needs: a
 * resource, a single host, a slot count, cost-valued ids, a resiliency level or a utility
 * function. The interface fixes no call order among the methods.
 */
package com.ibm.ensemble.common.aefs.pubint;

import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.ae.iface.ExpectedResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MaximumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MustCollocateAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.ae.iface.PreferToCollocateAdviceElement;
import com.ibm.vrps.ae.iface.PreferToLocateAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

import java.util.List;
import java.util.Set;

/**
 * Makes advice elements. Advisors and the program's own code get their advice through it, so
 * every element is of the implementation the program validates.
 */
public interface IAdviceElementFactoryService {

	/**
	 * Takes nothing beyond the arguments common to every method: rigor, advisor, the bound virtual
	 * entities and the reason.
	 */
	LockedVirtualEntityAdviceElement getLockedVirtualEntityAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason);

	/**
	 * Like the minimum and expected demand methods, it takes a single Resource, so bounding
	 * several resources takes one element per resource.
	 */
	MaximumResourceDemandAdviceElement getMaxResourceDemandAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resource);

	MayNotCollocateAdviceElement getMayNotCollocateAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason);

	/**
	 * Unlike the may-only form below, it takes a set of hosts for the listed virtual entities.
	 */
	MayNotLocateAdviceElement getMayNotLocateAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs, String reason);

	/**
	 * Takes exactly one host, peID, rather than a set, for all the virtual entities in assocVEs.
	 */
	MayOnlyLocateAdviceElement getMayOnlyLocateAE(AdviceRigorType rigor, AdvisorID advisorid, PhysicalEntityID peID,
			Set<VirtualEntityID> assocVEs, String reason);

	MinimumResourceDemandAdviceElement getMinResourceDemandAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resource);

	MustCollocateAdviceElement getMustCollocateAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason);

	/**
	 * Describes hosts only: it takes physical entities and an integer slot count but no virtual
	 * entities.
	 */
	PhysicalEntityCapabilityAdviceElement getPhysicalEntityCapabilityAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, int slots);

	/**
	 * cvidList is a List, so the cost-valued ids keep the order the caller gives.
	 */
	PhysicalEntityPreferenceAdviceElement getPhysicalEntityPreferenceAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, List<CostValuedID> cvidList);

	PreferToCollocateAdviceElement getPreferToCollocateAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason);

	PreferToLocateAdviceElement getPreferToLocatedAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, List<CostValuedID> cvidList);

	/**
	 * The only method here that takes both hosts and virtual entities together with a resource.
	 */
	ExpectedResourceDemandAdviceElement getExpectedResourceDemandAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs, String reason, Resource resource);

	/**
	 * Takes hosts and a resource but no virtual entities.
	 */
	ResidualCapacityAdviceElement getResidualCapacityAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, Resource resource);

	/**
	 * The resiliency level is its only argument beyond those common to every method.
	 */
	ResilientVirtualEntityAdviceElement getResilientVirtualEntityAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, ResiliencyLevel resiliencyLevel);

	/**
	 * Carries a UtilityFunction from the placement interfaces for the given virtual entities.
	 */
	UtilityFunctionAdviceElement getUtilityFunctionAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, UtilityFunction uf);
}

/*
 * Turns placement-advice requests into standalone advice-element objects, and wraps sets of those
 * objects in an advice repository. Each factory method takes a rigor level, an advisor id, a
 * free-text reason and the entities the advice concerns. Some also take one extra value, such as a
 * resource, a slot count, a cost list, a resiliency level, a utility function, a mobility cost or
 * power data. The method hands its arguments straight to the matching SA constructor without
 * checking or changing them, so null, empty or duplicate input is handled only by those
 * constructors. The class has no fields, so calls share no state and need no order; a caller
 * usually builds elements first and then passes them together to getAdviceRepository.
 */
package com.ibm.ensemble.aefs;

import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAExpectedResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAFrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SALockedVirtualEntityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMaximumResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMayNotCollocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMayNotLocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMayOnlyLocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMinimumResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMobilityCostAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMustCollocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMustPlaceAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMustUnplaceAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPhysicalEntityEnergyUtilsAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPreferToCollocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPreferToLocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAResidualCapacityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAResiliencyAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAVirtualEntityResidualCapacityAdviceElement;
import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.advice.other.impl.standalone.SAUtilityFunctionAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ExpectedResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MaximumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MobilityCostAdviceElement;
import com.ibm.vrps.ae.iface.MustCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MustPlaceVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MustUnplaceVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityEnergyUtilsAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.ae.iface.PreferToCollocateAdviceElement;
import com.ibm.vrps.ae.iface.PreferToLocateAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.IHostPowerData;
import com.ibm.vrps.iface.IMobilityCost;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

import java.util.List;
import java.util.Set;

/**
 * Every method body is a single `new` expression, so each call yields a distinct object and
 * nothing is cached between calls.
 */
public class AdviceElementFactoryServiceImpl implements IAdviceElementFactoryService {

	/**
	 * Takes a set of PhysicalEntityID rather than VirtualEntityID, so this advice is attached to
	 * hosts instead of to the entities being placed.
	 */
	public FrozenPhysicalEntityAdviceElement getFrozenPhysicalEntityAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason) {
		return new SAFrozenPhysicalEntityAdviceElement(rigor, advisorid, assocPEs, reason);
	}

	@Override
	public LockedVirtualEntityAdviceElement getLockedVirtualEntityAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason) {
		return new SALockedVirtualEntityAdviceElement(rigor, advisorid, assocVEs, reason);
	}

	/**
	 * Takes the same arguments as getMinResourceDemandAE, and only the constructed class differs;
	 * a mix-up between the two still compiles, so the method name is the only guard.
	 */
	@Override
	public MaximumResourceDemandAdviceElement getMaxResourceDemandAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resource) {
		return new SAMaximumResourceDemandAdviceElement(rigor, advisorid, assocVEs, reason, resource);
	}

	@Override
	public MayNotCollocateAdviceElement getMayNotCollocateAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason) {
		return new SAMayNotCollocateAdviceElement(rigor, advisorid, assocVEs, reason);
	}

	/**
	 * The only collocation or location method here that takes both entity kinds; the physical set
	 * goes before the virtual set, both here and in the constructor call.
	 */
	@Override
	public MayNotLocateAdviceElement getMayNotLocateAE(AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs,
			Set<VirtualEntityID> assocVEs, String reason) {
		return new SAMayNotLocateAdviceElement(rigor, advisorid, assocPEs, assocVEs, reason);
	}

	/**
	 * Names exactly one PhysicalEntityID instead of a set, and passes it through unchanged; a null
	 * id is not rejected here.
	 */
	@Override
	public MayOnlyLocateAdviceElement getMayOnlyLocateAE(AdviceRigorType rigor,
			AdvisorID advisorid, PhysicalEntityID peID,
			Set<VirtualEntityID> assocVEs, String reason) {
		return new SAMayOnlyLocateAdviceElement(rigor, advisorid, peID, assocVEs, reason);
	}

	@Override
	public MinimumResourceDemandAdviceElement getMinResourceDemandAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, Resource resource) {
		return new SAMinimumResourceDemandAdviceElement(rigor, advisorid, assocVEs, reason, resource);
	}

	@Override
	public MustCollocateAdviceElement getMustCollocateAE(AdviceRigorType rigor,
			AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason) {
		return new SAMustCollocateAdviceElement(rigor, advisorid, assocVEs, reason);
	}

	/**
	 * The int slot count is forwarded without a range check, so zero or a negative value reaches
	 * the constructor exactly as given.
	 */
	@Override
	public PhysicalEntityCapabilityAdviceElement getPhysicalEntityCapabilityAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, int slots) {
		return new SAPhysicalEntityCapabilityAdviceElement(rigor, advisorid, assocPEs, reason, slots);
	}

	/**
	 * The cost-valued list is passed by reference, so the list the caller supplied, not a copy
	 * made here, goes to the constructor.
	 */
	@Override
	public PhysicalEntityPreferenceAdviceElement getPhysicalEntityPreferenceAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, List<CostValuedID> cvidList) {
		return new SAPhysicalEntityPreferenceAdviceElement(rigor, advisorid, reason, cvidList);
	}

	@Override
	public PreferToCollocateAdviceElement getPreferToCollocateAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason) {
		return new SAPreferToCollocateAdviceElement(rigor, advisorid, assocVEs, reason);
	}

	/**
	 * A literal null fills the third constructor argument, between the advisor id and the VE set,
	 * so the element gets no caller-supplied value in that position.
	 */
	@Override
	public PreferToLocateAdviceElement getPreferToLocatedAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, List<CostValuedID> cvidList) {
		return new SAPreferToLocateAdviceElement(rigor, advisorid,
				null, assocVEs, reason, cvidList);
	}

	/**
	 * The only demand-type advice here that takes both a physical and a virtual entity set along
	 * with the Resource.
	 */
	@Override
	public ExpectedResourceDemandAdviceElement getExpectedResourceDemandAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs,
			String reason, Resource resource) {
		return new SAExpectedResourceDemandAdviceElement(rigor, advisorid, assocPEs, assocVEs, reason, resource);
	}

	/**
	 * Residual capacity measured against physical entities; compare
	 * getVirtualEntityResidualCapacityAE, which builds a different class from a VE set.
	 */
	@Override
	public ResidualCapacityAdviceElement getResidualCapacityAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason, Resource resource) {
		return new SAResidualCapacityAdviceElement(rigor, advisorid, assocPEs, reason, resource);
	}
	
	/**
	 * Declares the same return type as getResidualCapacityAE, so callers cannot tell PE-based from
	 * VE-based residual capacity by the static type alone.
	 */
	public ResidualCapacityAdviceElement getVirtualEntityResidualCapacityAE(
			AdviceRigorType rigor, AdvisorID advisorid, Set<VirtualEntityID> assocVEs, 
			String reason, Resource resource) {
		
		return new SAVirtualEntityResidualCapacityAdviceElement(rigor, advisorid, assocVEs, reason, resource);
	}

	/**
	 * The ResiliencyLevel is forwarded as given, and the element type built here is
	 * SAResiliencyAdviceElement.
	 */
	@Override
	public ResilientVirtualEntityAdviceElement getResilientVirtualEntityAE(
			AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason,
			ResiliencyLevel resiliencyLevel) {
		return new SAResiliencyAdviceElement(rigor, advisorid, assocVEs, reason, resiliencyLevel);
	}
	
	/**
	 * Wraps a placement UtilityFunction in an advice element, so that function can travel through
	 * a repository along with the other advice.
	 */
	@Override
	public UtilityFunctionAdviceElement getUtilityFunctionAE(AdviceRigorType rigor, AdvisorID advisorid,
			Set<VirtualEntityID> assocVEs, String reason, UtilityFunction uf) {
		return new SAUtilityFunctionAdviceElement(rigor, advisorid, assocVEs, reason, uf);
	}
	
	/**
	 * Uses veIdSet and advisorId as parameter names, but they fill the same constructor positions
	 * as assocVEs and advisorid in the other methods.
	 */
	public MobilityCostAdviceElement getMobilityCostAE(AdviceRigorType rigor, AdvisorID advisorId,
			Set<VirtualEntityID> veIdSet, String reason, IMobilityCost cost) {
		
		// The rigor value is passed in the same position as rigor in the other methods.
		return new SAMobilityCostAdviceElement(rigor, advisorId, veIdSet, reason, cost);
	}
	
	/**
	 * The IHostPowerData argument, named costFunc, is attached to the given physical entity set;
	 * it is passed in the final position, like the extra value in the other methods.
	 */
	public PhysicalEntityEnergyUtilsAdviceElement getPhysicalEntityEnergyUtilsAE(AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, String reason, IHostPowerData costFunc) {
		
		return new SAPhysicalEntityEnergyUtilsAdviceElement(rigor, advisorid, assocPEs, reason, costFunc);
	}
	
	/**
	 * Takes the same arguments as getMustUnplaceVirtualEntityAdviceElement; only the constructed
	 * class decides whether the VEs are to be placed or removed.
	 */
	public MustPlaceVirtualEntityAdviceElement getMustPlaceVirtualEntityAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason) {
		
		return new SAMustPlaceAdviceElement(rigor, advisorid, assocVEs, reason);
	}
	
	/**
	 * This is the counterpart of the must-place method and takes identical parameters, so swapping
	 * the two calls compiles without any error.
	 */
	public MustUnplaceVirtualEntityAdviceElement getMustUnplaceVirtualEntityAdviceElement(AdviceRigorType rigor,
		    AdvisorID advisorid, Set<VirtualEntityID> assocVEs, String reason) {
		return new SAMustUnplaceAdviceElement(rigor, advisorid, assocVEs, reason);
	}
	
	/**
	 * Builds a repository over the supplied set of elements, which are typically the ones returned
	 * by the factory methods above; the set is passed as is, and no element is checked or copied
	 * here.
	 */
	public AdviceRepository getAdviceRepository(Set<AdviceElement> aeSet) {
		
		return new SAAdviceRepository(aeSet);
	}
}

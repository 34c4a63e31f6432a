package com.ibm.vrps.standalone.util;

import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAExpectedResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMaximumResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMayNotLocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMinimumResourceDemandAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAPreferToLocateAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAResidualCapacityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAResiliencyAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ExpectedResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.ae.iface.MaximumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Oversees the advice repository in standalone VSI. 
 * Advice repo should have no or minimal groups and set based adviceElements. 
 * AdviceElements should be atomic if possible.
 *
 */
public class SAAdviceUtil
{
	/**
	 * This variable represents when resource capacity/demand is not yet set. 
	 */
	public static final Long RESOURCE_UNSET = null; 
	
	private static Logger sLOGGER = Logger.getLogger( "vsilogger" );
	
	/**
	 * Converts Frozen PE advice elements to May Not Locate advice elements. 
	 * May Not Locate advice elements has single PE - Set of VE complement mapping. 
	 * However Frozen PE advice elements has Set of PE - Set of VE mapping.
	 * When everything processes well, VE cannot be on more than one PE at any time. So 
	 * we can convert a frozen AE to a set of mayNotLocates. 
	 *  
	 * @param ar
	 * @param env
	 * @return
	 */
	public static AdviceRepository frozenToMayNotLocate(AdviceRepository ar, Environment env)
	{
		SAAdviceRepository saar = new SAAdviceRepository(ar);
		
		Set<AdviceElementType> aetSet = new HashSet<AdviceElementType>();
		aetSet.add(AdviceElementType.FROZEN_PE_AE);
		// Only FROZEN_PE_AE elements are looked up here. Other kinds are not touched.
		Set<AdviceElement> frozenAESet = ar.getAdviceElements(aetSet, null, null, null);
		
		Set<VirtualEntityID> allVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		
		for ( AdviceElement ae : frozenAESet )
		{
			FrozenPhysicalEntityAdviceElement fpeae = (FrozenPhysicalEntityAdviceElement) ae;
			
			AdvisorID advisorID = fpeae.getAdvisorID();
			AdviceRigorType rigor = fpeae.getAdviceRigor();
			String reason = fpeae.getReason();
			
			// The frozen element is removed before its replacements go in. The barred VEs come
			// from the current placement, not from this element.
			saar.uninstall(fpeae);
			
			
			Set<PhysicalEntityID> frozenPEIDs = fpeae.getPhysicalEntityIDs();
			
			for ( PhysicalEntityID peID : frozenPEIDs)
			{
				Set<VirtualEntityID> pePlacedVEIDs = EnvUtil.placedVEsOf(env.getPlacement(), peID);
				Set<VirtualEntityID> peUnplacedVEIDs = new HashSet<>(allVEIDs);
				// Every VE not currently placed on this PE is barred from it, so no new VE can
				// land on the frozen PE. Example: VEs {v1, v2, v3} with only v1 on p1 give
				// MayNotLocate(p1, {v2, v3}).
				peUnplacedVEIDs.removeAll(pePlacedVEIDs);
				
				// A PE that already hosts every VE needs no element, so none is installed for it.
				if (  peUnplacedVEIDs.size() >0 )
				{
					Set<PhysicalEntityID> singlePEIDSet = new HashSet<>();
					singlePEIDSet.add(peID);
					
					saar.install( new SAMayNotLocateAdviceElement( rigor
																  , advisorID
																  , singlePEIDSet
																  , peUnplacedVEIDs
																  , reason
																  ) );
				}
			} 
		}
		
		return saar;
	}

	/**
	 * Ungroups advice elements in grouped advice repository, and returns new advice repository 
	 * 
	 * @param groupedAr
	 * @param type may be null. if null, ungrouping all types. 
	 * @return
	 * @throws PlacementServiceException
	 */
	public static SAAdviceRepository unGroupAr(SAAdviceRepository groupedAr, AdviceElementType type ) throws PlacementServiceException
	{
		SAAdviceRepository ar;
		if ( type == null )
		{
			// With no type, the result is built from scratch and every element, grouped or not,
			// passes through unGroupAe.
			ar = new SAAdviceRepository(); 
			for ( AdviceElement nextAe : groupedAr.getAdviceElements(null, null, null, null) )
			{
				ar.installAll( unGroupAe(nextAe) );
			}
		}
		else 
		{
			ar = new SAAdviceRepository(groupedAr);
			Set<AdviceElement> targetSet = groupedAr.getAdviceElements( SetUtil.setOf( AdviceElementType.class, type ) , null, null, null);
			
			// The targets are uninstalled before their pieces are installed. unGroupAe hands back
			// the very same element when it is already atomic, and this order puts that element
			// back instead of dropping it.
			ar.uninstallAll( targetSet );
			
			for ( AdviceElement nextAe : targetSet)
			{
				ar.installAll( unGroupAe(nextAe) );
			}
		}
		
		return ar;
	}

	/**
	 * This function breaks a grouped single advice element of arity [M..1] [1..N] to atomic ones of arity [1..1] [1..1]. 
	 * Number of elements in the returned set is equal to cartesian product of arities of groups. 
	 * 
	 * Generated AEs are exactly equivalent. No information is lost or gained. 
	 * 
	 * @param ambiguousAe The AdviceElement that has ambiguous advice type. 
	 * @return equivalent advice element set.  If only VE or only PE grouped, then
	 * simple breakdown to equivalent VE groups, or equivalent PE groups. 
	 * @throws PlacementServiceException 
	 */
	public static Set<AdviceElement> unGroupAe( AdviceElement ambiguousAe ) throws PlacementServiceException 
	{
		Set<AdviceElement> equivalentSet =  new HashSet<AdviceElement>();
		
		Set<PhysicalEntityID> peIds = ambiguousAe.getPhysicalEntityIDs();
		Set<VirtualEntityID> veIds = ambiguousAe.getVirtualEntityIDs();
				
		// Null and empty id sets are treated alike. When both sides are filled, the result is
		// their product: 2 PEs and 3 VEs give 6 elements, each with one PE and one VE.
		if ( (peIds!=null) && (peIds.size()>0) )
		{
			if ( (veIds!=null) && (veIds.size()>0) )
			{	
				//simple cartesian multiplication necessary, as both are set based.
				for ( PhysicalEntityID nextPeId : peIds )
				{
					for ( VirtualEntityID nextVeId : veIds )
					{
						equivalentSet.add( generateGranularAe(ambiguousAe, nextPeId, nextVeId) );
					}
				}
			}
			else 
			{ // just a PE group. 
				if( peIds.size()==1)
				{// no need to break down. Already atomic
					equivalentSet.add(ambiguousAe);
				}
				else
				{
					// PE group to be expanded to multiple singular AEs. 
					for ( PhysicalEntityID nextPeId : peIds )
					{
						
						equivalentSet.add( generateGranularAe(ambiguousAe, nextPeId, null) );
					}
				}
			}
		}
		else if ( (veIds!=null) && (veIds.size()>1) )
		{// NOTE we avoided generating singular AEs for a single singular VE. 
			for ( VirtualEntityID nextVeId : veIds )
			{
				equivalentSet.add( generateGranularAe(ambiguousAe, null, nextVeId) );
			}
		}
		else
		{// no need to break down.  Already atomic
			equivalentSet.add(ambiguousAe);
		}
		
		return equivalentSet;
	}

	/**
	 * Builds one element of the same kind, rigor, advisor and reason, limited to the given PE and
	 * VE. Either id may be null when that side is not being split.
	 */
	private static AdviceElement generateGranularAe( AdviceElement ambiguousAe, PhysicalEntityID nextPeId, VirtualEntityID nextVeId ) throws PlacementServiceException
	{
		IAdviceElementFactoryService aeFactory = ServicesFactory.getAdviceElementFactory();
		
		AdviceRigorType rigor = ambiguousAe.getAdviceRigor();
		AdvisorID advisorid = ambiguousAe.getAdvisorID();
		Set<VirtualEntityID> assocVEs = SetUtil.createSetContaining(nextVeId);
		Set<PhysicalEntityID> assocPEs = SetUtil.createSetContaining(nextPeId);
		String reason = ambiguousAe.getReason();
		
		AdviceElement generatedAe = null;
		
		AdviceElementType ambiguousType = null;
		
		Class<? extends Object> ambiguousClass = ambiguousAe.getClass();
		// The kind comes from the first interface that the concrete class itself declares and
		// AdviceElementType maps. Interfaces reached only through a superclass are not searched.
		for( Class<?> nextIf : ambiguousClass.getInterfaces() )
		{
			ambiguousType = AdviceElementType.getAETypeOfClass(nextIf);
			if ( ambiguousType !=null )
			{
				break;
			}
		}
		
		if (  ambiguousType == null )
		{
			// With no mapped interface the element cannot be rebuilt, so this is a hard error
			// rather than a pass-through.
			throw new PivotSoftwareErrorException("no AE type fitting for AE to ungroup:"+ambiguousAe);
		}
		
		Resource resource;
		List<CostValuedID> cvidList;
		int slots;
		
		ResiliencyLevel resiliencyLevel;
		
		
		switch (ambiguousType)
		{
		// The casts below expect the standalone implementations. Any other implementation of the
		// same interface fails with ClassCastException.
		case MIN_DEMAND_AE :
			resource = ((SAMinimumResourceDemandAdviceElement)ambiguousAe).getResourceDemand();
			// Demand, preference, collocation, locked and resilient kinds take only the VE, so any
			// PE passed in is dropped.
			generatedAe = aeFactory.getMinResourceDemandAE(rigor, advisorid, assocVEs, reason, resource);
			break;
		case MAX_DEMAND_AE :
			resource = ((SAMaximumResourceDemandAdviceElement)ambiguousAe).getResourceDemand();
			generatedAe = aeFactory.getMaxResourceDemandAE(rigor, advisorid, assocVEs, reason, resource);
			break;
		case EXPECTED_DEMAND_AE :
			resource = ((SAExpectedResourceDemandAdviceElement)ambiguousAe).getResourceDemand();
			generatedAe = aeFactory.getExpectedResourceDemandAE(rigor, advisorid, assocPEs, assocVEs, reason, resource);
			break;
		// Capability and residual capacity take only the PE, so any VE passed in is dropped.
		case PE_CAPABILITY_AE :
			slots = ((SAPhysicalEntityCapabilityAdviceElement)ambiguousAe).getMaxVirtualEntities();
			generatedAe = aeFactory.getPhysicalEntityCapabilityAE(rigor, advisorid, assocPEs, reason, slots);
			break;
		case RESIDUAL_CAPACITY_AE :
			resource = ((SAResidualCapacityAdviceElement)ambiguousAe).getResidualCapacity();
			generatedAe = aeFactory.getResidualCapacityAE(rigor, advisorid, assocPEs, reason, resource);
			break;
		case MAY_NOT_LOCATE_AE :
			generatedAe = aeFactory.getMayNotLocateAE(rigor, advisorid, assocPEs, assocVEs, reason);
			break;
		case PREFER_TO_LOCATE_AE :
			cvidList = ((SAPreferToLocateAdviceElement)ambiguousAe).getCostValuedPEList();
			generatedAe = aeFactory.getPreferToLocatedAE(rigor, advisorid, assocVEs, reason, cvidList);
			break;
		case MAY_ONLY_LOCATE_AE :
			// MayOnlyLocate takes the single PE id itself, not a set.
			generatedAe = aeFactory.getMayOnlyLocateAE(rigor, advisorid, nextPeId, assocVEs, reason);
			break;
		case MUST_COLLOCATE_AE :
			//same group
			generatedAe = aeFactory.getMustCollocateAE(rigor, advisorid, assocVEs, reason);
			break;
		case PREFER_TO_COLLOCATE_AE :
			generatedAe = aeFactory.getPreferToCollocateAE(rigor, advisorid, assocVEs, reason);
			break;
		case MAY_NOT_COLLOCATE_AE :
			generatedAe = aeFactory.getMayNotCollocateAE(rigor, advisorid, assocVEs, reason);
			break;
		case FROZEN_PE_AE :
			// Frozen elements must become MayNotLocate ones, for example through
			// frozenToMayNotLocate, before they are ungrouped. Reaching this case throws.
			throw new PivotSoftwareErrorException("FROZEN_PE_AE should not appear in the planner!");
		case PE_PREFERENCE_AE :
			cvidList = ((SAPhysicalEntityPreferenceAdviceElement)ambiguousAe).getCostValuedPEList();
			generatedAe = aeFactory.getPhysicalEntityPreferenceAE(rigor, advisorid, assocVEs, reason, cvidList);
			break;
		case LOCKED_VE_AE :
			generatedAe = aeFactory.getLockedVirtualEntityAE(rigor, advisorid, assocVEs, reason);
			break;
		case RESILIENT_VE_AE :
			resiliencyLevel = ((SAResiliencyAdviceElement)ambiguousAe).getRequiredResiliencyLevel();
			generatedAe = aeFactory.getResilientVirtualEntityAE(rigor, advisorid, assocVEs, reason, resiliencyLevel);
			break;
		case OTHER_AE :
			// need to put it as is for planner to deal with. 
			sLOGGER.warning("Following violated AE is of OTHER_AE type!"+ambiguousAe);
			// The original element comes back unchanged. The caller collects results in a set, so
			// repeated calls for each id pair leave it there once.
			generatedAe = ambiguousAe;
			break;
			
		default:
			// need to put it as is for planner to deal with. 
			sLOGGER.warning("Unknown advice element type !"+ambiguousType);
			generatedAe = ambiguousAe;
			break;
		}
		
		return generatedAe;
	}

	/**
	 * For each resource type the largest minimum wins, being the tightest lower bound: minimums 2
	 * and 4 give 4. Types with no element stay RESOURCE_UNSET.
	 */
	public static ResourceValues getMinimumDemand(VirtualEntityID veID,AdviceRepository ar)
	{
		ResourceValues minDemand = new ResourceValues(RESOURCE_UNSET); 
		
		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.MIN_DEMAND_AE );
		Set<AdviceElement> veAeSet = ar.getAdviceElements( aeTypes, SetUtil.setOf(VirtualEntityID.class,veID), null, null );
		
		for ( AdviceElement ae : veAeSet)
		{
			MinimumResourceDemandAdviceElement minAE = (MinimumResourceDemandAdviceElement)ae;
			Resource r = minAE.getResourceDemand();
			
			Long minVal = minDemand.getValue(r.getType());
			
			// Comparing with RESOURCE_UNSET is a null check, so the first value seen for a type is
			// always taken.
			if ( minVal==RESOURCE_UNSET || r.getValue() > minVal)
			{
				minDemand = minDemand.setValue(r.getType(), r.getValue());
			}
		}
		
		return minDemand;
	}

	/**
	 * For each resource type the smallest maximum wins: maximums 8 and 6 give 6. Types with no
	 * element stay RESOURCE_UNSET.
	 */
	public static ResourceValues getMaximumDemand(VirtualEntityID veID,AdviceRepository ar)
	{
		ResourceValues maxDemand = new ResourceValues(RESOURCE_UNSET); 
		
		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAX_DEMAND_AE );
		Set<AdviceElement> veAeSet = ar.getAdviceElements( aeTypes, SetUtil.setOf(VirtualEntityID.class,veID), null, null );
		
		for ( AdviceElement ae : veAeSet)
		{
			MaximumResourceDemandAdviceElement maxAE = (MaximumResourceDemandAdviceElement)ae;
			Resource r = maxAE.getResourceDemand();
			
			Long maxVal = maxDemand.getValue(r.getType());
			
			if ( maxVal==RESOURCE_UNSET || r.getValue() < maxVal)
			{
				maxDemand = maxDemand.setValue(r.getType(), r.getValue());
			}
		}
		
		return maxDemand;
	}
	
	/**
	 * When several elements give the same type, whichever the set yields last wins. There is no
	 * summing or comparison.
	 */
	public static ResourceValues getExpectedDemand(VirtualEntityID veID,AdviceRepository ar)
	{
		ResourceValues expDemand = new ResourceValues(RESOURCE_UNSET);

		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.EXPECTED_DEMAND_AE);
		Set<AdviceElement> veAeSet = ar.getAdviceElements( aeTypes, SetUtil.setOf(VirtualEntityID.class,veID), null, null );

		for ( AdviceElement ae : veAeSet)
		{
			ExpectedResourceDemandAdviceElement expAE = (ExpectedResourceDemandAdviceElement)ae;
			Resource r = expAE.getResourceDemand();

			expDemand = expDemand.setValue(r.getType(), r.getValue());
		}

		return expDemand;
	}
	
	/**
	 * Same rule as the VE overload, but it selects elements that name this PE.
	 */
	public static ResourceValues getExpectedDemand(PhysicalEntityID peID,AdviceRepository ar)
	{
		ResourceValues expDemand = new ResourceValues(RESOURCE_UNSET); 
		
		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.EXPECTED_DEMAND_AE);
		Set<AdviceElement> peAeSet = ar.getAdviceElements( aeTypes
				                                         , null
				                                         , SetUtil.setOf(PhysicalEntityID.class, peID)
				                                         , null 
				                                         );
		
		for ( AdviceElement ae : peAeSet)
		{
			ExpectedResourceDemandAdviceElement expAE = (ExpectedResourceDemandAdviceElement)ae;
			Resource r = expAE.getResourceDemand();
			
			expDemand = expDemand.setValue(r.getType(), r.getValue());
		}
		
		return expDemand;
	}

	/**
	 * retrieves resources that a physical entity can offer for hosting/scaling/other 
	 * @param peID the entity id
	 * @param ar the advice repository
	 * @return
	 */
	public static ResourceValues getResidualCapacity(PhysicalEntityID peID,AdviceRepository ar)
	{
		ResourceValues resCapacity = ResourceValues.ZERO_RV;
		
		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESIDUAL_CAPACITY_AE);
		Set<AdviceElement> peAESet = ar.getAdviceElements( aeTypes
                                                         , null
                                                         , SetUtil.setOf(PhysicalEntityID.class, peID)
						                                 , null 
						                                 );
		
		for ( AdviceElement ae : peAESet)
		{
			ResidualCapacityAdviceElement  rcae = (ResidualCapacityAdviceElement)ae;
			Resource r = rcae.getResidualCapacity();
			
			// The increment holds just this one type, so add changes only that type.
			ResourceValues increment = ResourceValues.ZERO_RV.setValue(r.getType(), r.getValue());
			resCapacity = resCapacity.add( increment );

		}
		
		return resCapacity;
	}

	/**
	 * retrieves resources that a virtual entity can offer for hosting information 
	 * @param veID the virtual id
	 * @param ar the advice repository
	 * @return
	 */
	public static ResourceValues getResidualCapacity(VirtualEntityID veID, AdviceRepository ar)
	{
		ResourceValues resCapacity = new ResourceValues(RESOURCE_UNSET);  

		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESIDUAL_CAPACITY_AE);
		Set<AdviceElement> veAESet = ar.getAdviceElements( aeTypes, SetUtil.setOf(VirtualEntityID.class,veID), null, null );

		for ( AdviceElement ae : veAESet)
		{
			ResidualCapacityAdviceElement  rcae = (ResidualCapacityAdviceElement)ae;
			Resource r = rcae.getResidualCapacity();
			
			Long resVal = resCapacity.getValue(r.getType()); 

			if ( resVal == RESOURCE_UNSET || r.getValue() > resVal  )
			{
				resCapacity = resCapacity.setValue(r.getType(), r.getValue());
			}
		}

		return resCapacity;
	}
	
	/**
	 * Does not look for duplicates etc.
	 * 
	 * @param veIDs
	 * @param ar
	 * @return
	 */
	public static ResourceValues getTotalResidualCapacity(Set<VirtualEntityID> veIDs, AdviceRepository ar)
	{
		ResourceValues resCapacity = new ResourceValues(RESOURCE_UNSET);  

		Set<AdviceElementType> aeTypes = SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESIDUAL_CAPACITY_AE);
		Set<AdviceElement> veAESet = ar.getAdviceElements( aeTypes, veIDs, null, null );

		for ( AdviceElement ae : veAESet)
		{
			ResidualCapacityAdviceElement  rcae = (ResidualCapacityAdviceElement)ae;
			Resource r = rcae.getResidualCapacity();
			
			try
			{
				resCapacity = resCapacity.addResource(r);
			}
			catch (NoSuchFieldException e)
			{
				// A resource that addResource rejects is printed and skipped, and the remaining
				// elements are still added.
				e.printStackTrace();
			}
		}

		return resCapacity;
	}
	
}

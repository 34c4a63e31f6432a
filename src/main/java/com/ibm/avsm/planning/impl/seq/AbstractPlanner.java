package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.Planner;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationFactory;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationImplMap;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.hcup.util.collections.GenericSetMap;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.MustCollocateAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.ae.iface.PreferToCollocateAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.ResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base class for the resilient change planners. It defines a
 * set of common methods needed by all planners.
 */
public abstract class AbstractPlanner
implements Planner {
    
    
    protected static Class<? extends AbstractPlanner>   sCLASS      = AbstractPlanner.class;
    /**
     * Computed once when the class is initialised, so reassigning sCLASS later does not change the
     * logged class name.
     */
    protected static String                             CLASSNAME   = sCLASS.getSimpleName();
    protected static Logger                       		sLOGGER     = Logger.getLogger("vsilogger");
    
    private OperationSelector           				_opSel;
    private ValidationEngine            				_ve;
    private BasicOperationFactory                       _opFactory  = new BasicOperationFactory(new BasicOperationImplMap());

    // Set of Advice elements referring to VEs, the VEIDs carried in the VAEs are key in the map
    protected SetMap<VirtualEntityID, AdviceElement>	veaeMap;
        
	// VEs to relocate, keyed by the PEID of their target placement element
    protected SetMap<PhysicalEntityID, VirtualEntityID>	peTargetMap;

    // Set of Advice Elements referring to PEs that form target placement, their PEIDs are keys in the map 
    protected SetMap<PhysicalEntityID, AdviceElement>	peaeMap;

    // Set of target PEs of the VEs to relocate
    protected Set<PhysicalEntityID>                     deltaPEIDSet;
    
    
    
	public Plan computePlan(Environment env,
							ResilientPlacement targetPlacement,
							Set<AdviceElement> refinedAeSet,
							Set<VirtualEntityID> unencapsulateSet,
							Context planContext,
							boolean hardOnly) throws PlannerException {
		
		// The refined set is wrapped in an SAAdviceRepository. Later casts in this class rely on
		// that repository type.
		return computePlan(env, targetPlacement, new SAAdviceRepository(refinedAeSet), unencapsulateSet, planContext, hardOnly);
		
	}
    
    public Plan computePlan(Environment env,
                            ResilientPlacement fixedTargetPlacement,
                            AdviceRepository groupedAr,
                            Set<VirtualEntityID> unencapsulateSet,
                            Context planContext,
                            boolean hardOnly) throws PlannerException {
        
    	sLOGGER.info ("$$$$$$$$$$$$ Old placement: " +  EnvUtil.placementToString(env));
    	sLOGGER.info ("$$$$$$$$$$$$ New placement: " +  EnvUtil.placementToString(fixedTargetPlacement));
    	
        String METHOD = "computePlan" ;
        sLOGGER.entering(CLASSNAME, METHOD);  
        
        // The current placement of env is cast to ResilientPlacement; any other placement type
        // fails here. changePlacement is updated step by step as planning proceeds.
        SAResilientPlacement changePlacement = new SAResilientPlacement((ResilientPlacement) env.getPlacement(), env.getEnvironmentName()) ;
        SAResilientPlacement targetPlacement = new SAResilientPlacement(fixedTargetPlacement, env.getEnvironmentName()) ;
        Set<VirtualEntityID> unplaceVEs = new HashSet<VirtualEntityID> () ;
        Set<VirtualEntityID> placeVEs = new HashSet<VirtualEntityID> () ;
        Set<VirtualEntityID> shuffleVEs = new HashSet<VirtualEntityID> () ;
        
        // A null set is treated as empty so that the membership tests in findChangedVEs never see
        // null.
        if ( unencapsulateSet == null )
            unencapsulateSet = new HashSet<VirtualEntityID> () ;
        
        // This must run before initStructures, which is built from shuffleVEs.
        findChangedVEs(env, changePlacement, targetPlacement, unplaceVEs, placeVEs, shuffleVEs, unencapsulateSet) ;
        
        
    	try {
			// Evacuation plans are built from the grouped repository, before
			// transformAdviceRepository un-groups it. Any invalid ensemble id surfaces as a
			// PlannerException.
			targetPlacement.buildEvacuationPlan(env.getEnvironmentName(), env.getPhysicalConfiguration(), env.getVirtualConfiguration(), groupedAr);
	    	changePlacement.buildEvacuationPlan(env.getEnvironmentName(), env.getPhysicalConfiguration(), env.getVirtualConfiguration(), groupedAr);
		} catch (InvalidEnsembleIdException e) {
			throw new PlannerException(e);
		}

        /*
         * Un-group the AR for the old and target placements to do the
         * change operation planning.
         */
        
        AdviceRepository simplifiedAR = transformAdviceRepository(groupedAr, env);       
        
        // Auxiliary map structures needed for efficiently evaluating an intermediate placement.
        initStructures(targetPlacement, shuffleVEs, simplifiedAR);
        
        Plan thePlan;
        try {

            // An attempt count of 0 and isTop true mark the outermost planning call. doPlanning
            // works on the un-grouped repository, not groupedAr.
            thePlan = doPlanning(env, changePlacement, targetPlacement, simplifiedAR, unplaceVEs, placeVEs, shuffleVEs, unencapsulateSet, planContext, 0, true) ; 
            
        } catch (PlannerException pe) {
            sLOGGER.severe(METHOD + " " + pe) ;
            throw pe ;
        }
         
        // Planning must leave changePlacement equal to the target. A mismatch fails the whole call
        // rather than returning a plan that would not reach the target.
        if ( !EnvUtil.placementEquals(changePlacement, targetPlacement, unencapsulateSet) )
            throw new PlannerException("Change placement differs from target placement at the end of the planning\n" +
            							"Change Placement:\n"+EnvUtil.placementToString(changePlacement)+"Target Placement:\n" + 	EnvUtil.placementToString(targetPlacement));
        sLOGGER.exiting(CLASSNAME, METHOD) ;
        
        // Set plan coverage
        ((PlanImpl)thePlan).setPlanCoverage(new SimpleResilientPlanCoverage(env, thePlan, targetPlacement));
        
        return thePlan ;
    }
    
    /*
     * Given a raw AdviceRepository, transform it by
     *  1.  Handling Frozen AEs
     *  2.  Un-grouping Resilient VE AEs
     */
    private AdviceRepository transformAdviceRepository(AdviceRepository groupedAr, Environment env) 
    	throws PlannerException {

    	// Convert Frozen AEs to may-not-locate constraints
    	AdviceRepository preProcessedAr = SAAdviceUtil.frozenToMayNotLocate(groupedAr, env);
    	
    	// Un-group the resilient VE AEs in the AR
        try {
            // The repository returned by frozenToMayNotLocate is assumed to be an
            // SAAdviceRepository.
            return SAAdviceUtil.unGroupAr((SAAdviceRepository) preProcessedAr, AdviceElementType.RESILIENT_VE_AE);
        } catch (PlacementServiceException e) {
            throw new PlannerException(e);
        }

    }
    
    /**
     * peTargetMap must be built before peaeMap, whose keys are its target PEs. deltaPEIDSet is a
     * separate HashSet, so changing it leaves peTargetMap's keys untouched.
     */
    private void initStructures(ResilientPlacement targetPlacement, Set<VirtualEntityID> shuffleVEs, AdviceRepository ar) {
    	
    	veaeMap = computeVEAdvice(shuffleVEs, ar);
    	peTargetMap = buildTargetMap(targetPlacement, shuffleVEs);
    	peaeMap = computePEAdvice(peTargetMap.keySet(), ar);
    	deltaPEIDSet = new HashSet<PhysicalEntityID>(peTargetMap.keySet());
    }
    
    protected abstract Plan doPlanning(Environment env,
                                   ResilientPlacement changePlacement,
                                   ResilientPlacement targetPlacement,
                                   AdviceRepository ar,
                                   Set<VirtualEntityID> unplaceVEs,
                                   Set<VirtualEntityID> placeVEs,
                                   Set<VirtualEntityID> shuffleVEs,
                                   Set<VirtualEntityID> unencapsulateSet,
                                   Context planContext,
                                   int planningAttemptCount,
                                   boolean isTop) throws PlannerException ;
    
    /* 
     * Sequence the operations to migrate existing VEs from the changePlacement config to the
     * target placement.
     * @param env Current environment
     * @param changedVEs Set of VEs that will change to given target placement,
     *                   i.e. on the new placement, they are located at different PEs than in the old placement.
     * @param changePlacement The initial placement tracking the incremental plan computation progress. 
     * @param targetPlacement Target placement for the instance for resilient placement
     * @param rationale Sequencing rationale passed to the operation selector
     * @return Set of change operations that move VE from a PE to another.
     *           Note that the order of operations in this set is not important.
     * @throws PlannerException
     */
    
    protected Set<Operation> sequenceChangeOperations(Environment env, Set<VirtualEntityID> changedVEs, SAPlacement changePlacement, Placement targetPlacement, 
    												  Operation.SequencingRationale rationale) throws PlannerException {
        
        // A HashSet keeps no order, and operations that are equal collapse into one.
        Set<Operation> opSet = new HashSet<Operation> () ;
        
        for ( VirtualEntityID veID : changedVEs ) {

        	PlacementElement currPEL = changePlacement.getVEPlacementElement(veID);
        	PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID);
        	// The operation is chosen while changePlacement still holds the VE at currPEL, and
        	// switchPEL runs only afterwards. Each later VE in the loop therefore sees the moves
        	// already applied for earlier ones.
        	opSet.add(selectOperation(env, changePlacement, targetPlacement, veID, rationale, getOpSel()));
        	
        	// switchPEL throws when currPEL equals nextPEL, so changedVEs must hold only VEs whose
        	// placement element actually differs between the two placements.
        	switchPEL(changePlacement, currPEL, nextPEL);

        }

        return opSet ;
    }

    // Accessors
    
    public ValidationEngine getValidationEngine() {
        return _ve ;
    }       
        
    protected BasicOperationFactory getOpFactory() {
        return _opFactory ;
    }

    // Constructor
    
    protected AbstractPlanner(OperationSelector sel, ValidationEngine ve) {
        
        _opSel = sel ;
        _ve = ve ;
    }
    
    public OperationSelector getOpSel() {
        return _opSel ;
    }


    

    
    /*
     * Finds the VirtualEntities whose hosting PhysicalEntities are different in the old and new placements.
     * 
     * This method accounts three categories.
     * 1.  The VEs currently in the state, but not in the desired state. These need to be unplaced. 
     * 2.  The VEs currently not in the state, but in the desired state. These need to be placed. 
     * 3.  The VEs currently in the state, and also in the desired state. These need to be relocated.
     * 
     */
    protected void findChangedVEs(Environment env, SAResilientPlacement changePlacement, Placement targetPlacement, 
    						      Set<VirtualEntityID> unplaceVEs, Set<VirtualEntityID> placeVEs, Set<VirtualEntityID> shuffleVEs, 
    						      Set<VirtualEntityID> unencapsulateSet) {
        
        Set<VirtualEntityID> allVEIDs = EnvUtil.allVEIDs(env.getVirtualConfiguration()) ;              
        
        for ( VirtualEntityID veID : allVEIDs ) {
        	
            PlacementElement currPEL = changePlacement.getVEPlacementElement(veID) ;
            PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID) ;

            if ( !EnvUtil.placementElementEquals(currPEL, nextPEL) ) {
            	
            	// A VE in unencapsulateSet with no target element, or one that keeps an element
            	// but moves, lands in none of the three sets. One with no current element still
            	// goes to placeVEs.
            	if ((nextPEL == null) && (!unencapsulateSet.contains(veID)))
            		unplaceVEs.add(veID) ;
            	else if (currPEL == null)
            		placeVEs.add(veID) ;
            	else if (!unencapsulateSet.contains(veID))
            		shuffleVEs.add(veID) ;
            }
         }

    }
    
    /*
     * Returns a map of Advice elements per VE id for all of the given VEs.
     */
    protected SetMap<VirtualEntityID, AdviceElement> computeVEAdvice(Set<VirtualEntityID> veIDSet, AdviceRepository ar) {
    	
    	SetMap<VirtualEntityID, AdviceElement> veaeMap = new GenericSetMap<VirtualEntityID, AdviceElement>();

    	for (VirtualEntityID veID : veIDSet)
    		veaeMap.put(veID, ar.getAdviceElements(null, SetUtil.setOf(VirtualEntityID.class, veID), null, null));
    	
    	return veaeMap;
    	
    }

    /*
     * Returns a map of VE ids per target PE id for the given VEs
     * in the targeted placement.
     */
    protected SetMap<PhysicalEntityID, VirtualEntityID> buildTargetMap(Placement targetPlacement, Set<VirtualEntityID> veIDSet) {
    	
    	SetMap<PhysicalEntityID, VirtualEntityID> peveMap = new GenericSetMap<PhysicalEntityID, VirtualEntityID>(false, true, false);

    	for (VirtualEntityID veID : veIDSet)
    		peveMap.setAdd(targetPlacement.getVEPlacementElement(veID).getPEID(), veID);

    	return peveMap;
    	
    }
     
    /*
     * Returns a map of Advice elements per PE id for all of the given PEs.
     */
    
    protected SetMap<PhysicalEntityID, AdviceElement> computePEAdvice(Set<PhysicalEntityID> peIDSet, AdviceRepository ar) {
    	
    	SetMap<PhysicalEntityID, AdviceElement> peaeMap = new GenericSetMap<PhysicalEntityID, AdviceElement>();

    	for (PhysicalEntityID peID : peIDSet)
    		peaeMap.put(peID, ar.getAdviceElements(null, null, SetUtil.setOf(PhysicalEntityID.class, peID), null));
    	
    	return peaeMap;
    }

    
    /*
     * Compute the set of advice elements that would have to be true about PE peID
     * for a solution to be possible: the advice elements about PE peID and about
     * the VEs placed at peID.
     */
    protected Set<AdviceElement> computeBaseAESet(PhysicalEntityID peID, 
    											  Set<VirtualEntityID> placedVEs,
    											  SetMap<PhysicalEntityID, AdviceElement> peaeMap,
    											  SetMap<VirtualEntityID, AdviceElement> veaeMap) {
		Set<AdviceElement> peSet = peaeMap.get(peID);
    	// The PE's advice set is copied so that adding VE advice below never alters peaeMap.
    	Set<AdviceElement> retSet = (peSet == null ? new HashSet<AdviceElement>() : new HashSet<AdviceElement>(peSet));
    	
    	for (VirtualEntityID placedVEID : placedVEs)
    		retSet.addAll(veaeMap.get(placedVEID));
    	
    	return retSet;
    }


    public static void switchPEL (SAPlacement sapl, PlacementElement currPEL, PlacementElement targetPEL) {
        
    	// A switch must change something. Two null elements or two equal elements are rejected. A
    	// null current element means a pure add, and a null target element a pure remove.
    	if (currPEL == null) {
    		if (targetPEL == null)
    			throw new RuntimeException("Trying to switch between identical null PELs ") ; 
    	}
    	else if (currPEL.equals(targetPEL))
    		throw new RuntimeException("Trying to switch between identical PELs " + currPEL) ; 
    	
        // The old element is removed before the new one is added.
        if ( currPEL != null )
            sapl.removePlacementElement(true, currPEL) ;
        if ( targetPEL != null )
            sapl.addPlacementElement(true, targetPEL);
    }    
    
    /*
     * Do a placement validation.
     * 
     * @param sourcePlacement -- the placement as it exists partway through
     * 							 execution of a set of operations
     * @param peIDs -- the set of PEs whose capacity needs to be validated
     * @param sourceAeSet -- VE and PE assumptions about the source placement
     * @param targetAeSet -- VE and PE assumptions about the target placement
     * @return -- true if the placement is valid as indicated
     */
    protected boolean validPlacement(Environment env,
    								 SAResilientPlacement sourcePlacement,
    								 Set<PhysicalEntityID> peIDs,
    								 Set<AdviceElement> sourceAeSet,
    								 Set<AdviceElement> targetAeSet) {
    	
    	// Null advice sets are treated as empty.
    	if ( sourceAeSet == null )
    		sourceAeSet = new HashSet<AdviceElement>();
    	if ( targetAeSet == null )
    		targetAeSet = new HashSet<AdviceElement>();   
  	
    	try {
			// Any advice violation rejects the placement before capacity is checked. Capacity is
			// checked only for the PEs in peIDs.
			getValidationEngine().validatePlacementByAdviceElements(sourcePlacement, env, SetUtil.setUnion(sourceAeSet, targetAeSet), false);
		} catch (InvalidPlacementException ipe) {
			return false;
		}
		
		for (PhysicalEntityID nextPeID : peIDs)	
			if (CapacityChecker.exceedsCapacity(nextPeID, env.getPhysicalConfiguration().getPE(nextPeID).getTotalCapacity(),  sourcePlacement)) {
			return false;
		}
		
		return true;
		
    }
    

	/*
	 * Given an instance (source placement and target placement), figure out which
	 * constraints are violated, and get rid of them.
	 */

    protected void filterOutViolatedAdviceElements(Environment env, SAResilientPlacement changePlacement, ResilientPlacement targetPlacement, AdviceRepository ar) throws PlannerException {
    
	   // Starts empty, because validation that does not throw reports no violations.
	   Set<AdviceElement> violatedAESet = new HashSet<>();
	   
	   try {
		   getValidationEngine().validatePlacementByAdviceElements(changePlacement, env, ar.getAdviceElements(null, null, null, null), false);
		} catch (InvalidPlacementException ipe) {
			// The set carried by the exception replaces the empty one, and violations from the
			// target placement are then added to it.
			violatedAESet = ipe.getViolatedAESet();
		}
	   
	   try {
		   getValidationEngine().validatePlacementByAdviceElements(targetPlacement, env, ar.getAdviceElements(null, null, null, null), false);
		} catch (InvalidPlacementException ipe) {
			violatedAESet.addAll(ipe.getViolatedAESet());
		}
	   
	   // now we have a set of violated ae's. Only those need disambiguation.

    	if (violatedAESet.size() > 0) {

    	   // The loop runs over a snapshot because violatedAESet is modified inside it.
    	   HashSet<AdviceElement> initialSet = new HashSet<AdviceElement>(violatedAESet);
    		
           for (AdviceElement nextAe : initialSet) {

	       // An ambiguous violated element is replaced, in the set and in the repository, by its
	       // un-grouped parts. A non-ambiguous one is removed outright.
	       if (isAmbiguous(nextAe)) {
	
	           try {	    	   
	        	   Set<AdviceElement> equivalentSet = SAAdviceUtil.unGroupAe(nextAe); 
	        	   violatedAESet.addAll(equivalentSet);
	        	   violatedAESet.remove(nextAe);
	        	   ((SAAdviceRepository) ar).uninstall(nextAe);
	        	   ((SAAdviceRepository) ar).installAll(equivalentSet);
					
	           } catch (PlacementServiceException e1) {
	                    
	        	   throw new PlannerException(e1);					
	           }
	       } else {
	    	   
	    	   violatedAESet.remove(nextAe);
	    	   ((SAAdviceRepository) ar).uninstall(nextAe);
	       }
	   }
    }

	// Only the un-grouped parts remain to check. They are validated again against both placements,
	// so only the parts still violated are uninstalled.
	if (violatedAESet.size() > 0) {
	
		// Stays empty if neither validation below throws, so nothing is uninstalled.
		Set<AdviceElement> disambiguatedViolatedAESet = new HashSet<AdviceElement> ();
		
		   try {
			   getValidationEngine().validatePlacementByAdviceElements(changePlacement, env, violatedAESet, false);
			} catch (InvalidPlacementException ipe) {
				disambiguatedViolatedAESet = ipe.getViolatedAESet();
			}
		   
		   
		   try {
			   getValidationEngine().validatePlacementByAdviceElements(targetPlacement, env, violatedAESet, false);
			} catch (InvalidPlacementException ipe) {
				disambiguatedViolatedAESet.addAll(ipe.getViolatedAESet());
			}
	
		   
		   if (disambiguatedViolatedAESet == null) {
			    String msg = "BAD: no violation found afer disambiguation";
			    sLOGGER.info(msg);
			    throw new PlannerException(msg);
		   }		   
		   else {
			   
			   // Un-grouped parts that pass validation stay installed.
			   for (AdviceElement nextAe : disambiguatedViolatedAESet) {
				   
				   ((SAAdviceRepository) ar).uninstall(nextAe);
			   }		   
		}
	}
}
    
    /*
     * Whether the AE refers to enough entities to be un-grouped into simpler AEs.
     */
    private boolean isAmbiguous (AdviceElement theAe) {
    	
    	// Both sizes are read before the type test, so every element must return non-null entity
    	// sets. Example: a MayNotCollocate element over 3 VEs is kept whole, while one over 4 VEs
    	// is un-grouped. A MayNotLocate element over one VE and one PE is never un-grouped.
    	int pSize = theAe.getPhysicalEntityIDs().size();
    	int vSize = theAe.getVirtualEntityIDs().size();
    	
 	    if (theAe instanceof FrozenPhysicalEntityAdviceElement) {
    	
    	return true; // always
    	
    	} else if (theAe instanceof LockedVirtualEntityAdviceElement) {
        	
      	return vSize > 1;
      	

	    } else if (theAe instanceof MayNotCollocateAdviceElement) {
	    	
	  	  return vSize > 3;
	  	
	  	} else if (theAe instanceof MayNotLocateAdviceElement) {
	    	
	  	  	return vSize > 1 || pSize > 1;
		  	
	  	} else if (theAe instanceof MayOnlyLocateAdviceElement) {
	        	
	  	return vSize > 1;
	  	
	    } else if (theAe instanceof MustCollocateAdviceElement) {
		  	
	  	return vSize > 2;
	  	
	    } else if (theAe instanceof PhysicalEntityCapabilityAdviceElement) {
	    	
	  	return vSize > 2;
	  	
	    } else if (theAe instanceof PhysicalEntityPreferenceAdviceElement) {
	    	
	  	return false;
	  	
	    } else if (theAe instanceof PreferToCollocateAdviceElement) {
	    	
	  	return vSize > 2;
	  	
	    } else if (theAe instanceof ResidualCapacityAdviceElement) {
	  		
	  	return pSize > 1;

	    	
	    } else if (theAe instanceof ResilientVirtualEntityAdviceElement) {		  	
	    	
	  	return vSize > 1;
	  	
	    } else if (theAe instanceof ResourceDemandAdviceElement) {
	  		  	
	  		return vSize > 1;
	  		
	    } else if (theAe instanceof UtilityFunctionAdviceElement) {		  	

	  		return vSize > 1;
	  		
	    } else {
	    	
	    	// Any element type not listed here aborts filtering, so the repository must hold only
	    	// these types.
	    	throw new RuntimeException("Unexpected typed AE:" + theAe);
	    }
    }
    
    public Set<Operation> sequenceUnencapsulateOperations (Environment env, Set<VirtualEntityID> unencapsulateSet,
    		                                               PEEvacuationPlan currentEvacPlan) {
				
		Set<Operation> opSet = new HashSet<Operation> ();
		
		// A null set yields no operations. Otherwise currentEvacPlan must be non-null.
		if ( unencapsulateSet != null ) {
			
			for ( VirtualEntityID veID : unencapsulateSet ) {
				
				// Any relocation target the evacuation plan holds for the VE is dropped before its
				// unencapsulate operation is created. This relies on the plan being an
				// SAPEEvacuationPlan.
				if (currentEvacPlan.getRelocationTarget(veID) != null)
					((SAPEEvacuationPlan) currentEvacPlan).removeRelocationTarget(veID);
				
				opSet.add(getOpFactory().createOperation(UnEncapsulateVEOperation.class, env, veID)) ;			
			}
		}
		
		return opSet ;
	}

    protected static Operation selectOperation (Environment env, Placement oldPlacement, Placement newPlacement, VirtualEntityID affectedVEID, 
   												      Operation.SequencingRationale rationale, OperationSelector selector)
    throws PlannerException {
    	
        Operation op = selector.selectOperation(env, oldPlacement, newPlacement, affectedVEID, rationale);
        
        // A selector that yields no operation aborts planning, and the message shows both
        // placements and the VE.
        if (op == null) {
            throw new PlannerException ("Null operation thrown for \n old Placement="+EnvUtil.placementToString(oldPlacement)+"\n newPlacememt="+EnvUtil.placementToString(newPlacement)+"\n affectedVEID="+affectedVEID+"") ;
        }
 
        return op;
     }
}

/*
 * Tries to break a relocation deadlock among a set of virtual entities by moving one of them to a
 * host that holds no member of the cycle. It takes its environment, advice repository, shuffle
 * set, current and target placements, validation engine and plan context from a CoreProblem.
 * breakDeadlock tries each member in turn. relocateToThirdParty looks for an outside host that
 * passes hard validation, and noLongerDeadlocked checks whether, with that member removed, another
 * member can now make its move to the target. testSwitchPELs underlies both checks by validating
 * one placement-element switch against the advice that concerns the two elements. The first member
 * that passes both checks yields an SACycleResolution, which is kept for getCycleResolution.
 */
package com.ibm.avsm.planning.impl;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.CycleResolutionElement;
import com.ibm.avsm.planning.iface.RelocationCycle;
import com.ibm.avsm.planning.iface.UnbreakableCycleException;
import com.ibm.avsm.planning.impl.seq.AbstractPlanner;
import com.ibm.avsm.planning.impl.seq.CoreProblem;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class SACycleProblem
    implements RelocationCycle
{
    private static Logger sLOGGER = Logger.getLogger("vsilogger" );
    private static final String    CLASSNAME              = SACycleProblem.class.getSimpleName(); 

    private Environment cycleEnv;
	private AdviceRepository generalAr ;
	/**
	 * Members of the deadlocked cycle, taken from the core problem's shuffle set; breakDeadlock
	 * tries them in this set's iteration order.
	 */
	private Set<VirtualEntityID> deadlockMembers ;
    private DeadlockCause cause;
	private Set<RelocationCycle> subACCycles ;
    /**
     * Stays null until breakDeadlock finds a resolution.
     */
    private CycleResolution cycleResolution;
    private SAResilientPlacement deadlockedPlacement ;
    private ValidationEngine validationEngine;
    /**
     * Read here only by toString.
     */
    private Set<PhysicalEntityID> corePeMembers;
    private ResilientPlacement targetPlacement;
    private Context planContext;
    
    public SACycleProblem( CoreProblem coreProblem,
                           DeadlockCause cause)
    {
        this.cycleEnv = coreProblem.getEnvironment();
        this.generalAr = coreProblem.getRepository() ;
        this.deadlockMembers = coreProblem.getShuffleSet() ;
        this.corePeMembers = coreProblem.getCorePeMembers() ;
        this.cause = cause ;
        this.deadlockedPlacement = coreProblem.getChangePlacement(); // The problem placement to be solved
        this.validationEngine = coreProblem.getValidationEngine();
        this.targetPlacement = coreProblem.getTargetPlacement() ; 
        this.planContext = coreProblem.getPlanContext() ;

    }

    public SACycleProblem(VirtualEntityID seedVeId, SACycleProblem parentCycleProblem)
    {
    	throw new RuntimeException(" Code still to be done !");
    }

    /**
     * Returns on the first member that can both leave for a third-party host and, once gone, let
     * another member reach its target; if no member qualifies, or the member set is empty, it
     * throws UnbreakableCycleException.
     */
    public CycleResolution breakDeadlock( ) 
        throws UnbreakableCycleException
    {
        final String METHOD =  "breakDeadlock " + "PP-> " ;
        sLOGGER.info(METHOD + " entry");
         // try to relocate each DM to a third party, then check
         // that the cycle is no longer deadlocked without it
        for (VirtualEntityID nextCandidate: this.deadlockMembers) 
        {
        	// Built anew for each candidate from the deadlocked and target placements; the
        	// candidate is removed only from these working placements, never through the fields.
        	SAResilientPlacement tmpCurrentPlacement = new SAResilientPlacement(
                                 this.deadlockedPlacement, 
                                 this.deadlockedPlacement.getEnsembleId()) ;
        	SAResilientPlacement tmpTargetPlacement = new SAResilientPlacement(
                     this.targetPlacement, 
                     this.deadlockedPlacement.getEnsembleId()) ;
        	Set<VirtualEntityID> tmpDeadlockMembers = new HashSet<VirtualEntityID>(this.deadlockMembers);
        	
        	// The search runs on the deadlocked placement field before any removal, so the
        	// candidate still sits on its current host and the hosts of all members stay excluded.
        	PhysicalEntityID thirdPartyHost= relocateToThirdParty(this.deadlockedPlacement, nextCandidate) ;
        	if (thirdPartyHost == null)
        	{
        		// Not able to find a valid placement for VirtualEntity nextCandidate
        		continue ;
        	}
        	// Kept so that the resolution element can record the candidate's current host.
        	PlacementElement currPel = tmpCurrentPlacement.getVEPlacementElement(nextCandidate) ;
    		try
    		{
    			tmpCurrentPlacement.removePlacementElement(currPel, false) ;
    		}
    		catch (ProjectableEnvironment.ElementDoesNotExistException e) 
    		{
    			// this should never happen(candidate was chosen out of existing in it!)
    			throw new RuntimeException(e);
    		} 
        	// Kept so that the resolution element can record the host the candidate was meant to
        	// reach.
        	PlacementElement priorTargetPel = tmpTargetPlacement.getVEPlacementElement(nextCandidate) ;
    		try
    		{
    			tmpTargetPlacement.removePlacementElement(priorTargetPel, false) ;
    		}
    		catch (ProjectableEnvironment.ElementDoesNotExistException e) 
    		{
    			// this should never happen(candidate was chosen out of existing in it!)
    			throw new RuntimeException(e);
    		} 

    		// Example: with members {A, B, C} and candidate A, only B and C are checked, against
    		// placements without A; if either can switch to its target element, moving A out
    		// counts as breaking the cycle.
    		tmpDeadlockMembers.remove(nextCandidate);
    		if (!this.noLongerDeadlocked(tmpDeadlockMembers, tmpCurrentPlacement, tmpTargetPlacement))
    		{
    			continue ;
    		}
    		
            // The resolution holds exactly one third-party relocation element and is marked SOLVED
            // before it is stored and returned.
            CycleResolution resolution = new SACycleResolution(this) ;
            CycleResolutionElement cre = new SACycleResolutionElement(
            		/*ResolutionType type*/CycleResolutionElement.ResolutionType.THIRD_PARTY_RELOCATION,
            		/*candidate vmId*/nextCandidate,
            		/*thirdPartyHostID*/thirdPartyHost, 
            		/*currentHostID*/currPel.getPEID(),
            		/*targetHostID*/priorTargetPel.getPEID()) ;
            resolution.addSolutionElement(cre) ;
            resolution.setStatus(CycleResolution.CycleResolutionStatus.SOLVED);
            this.cycleResolution = resolution ;
            return resolution ;
        }
        throw new UnbreakableCycleException(" Not able to break cycle! ", this);
    }

    
    /**
     * Returns the first host, outside the hosts of all deadlock members, to which the candidate
     * can move while passing hard validation, or null if there is none.
     */
    private PhysicalEntityID relocateToThirdParty(SAResilientPlacement currentPlacement,
                                                    VirtualEntityID candidateVeId)
    {
        final String METHOD =  "relocateToThirdParty " + "PP->" ;
        
        Set<PhysicalEntityID> deadlockedHosts = deadlockedHosts(currentPlacement) ;
        Set<PhysicalEntityID> allHostsIDs = new HashSet<PhysicalEntityID>() ;
        for (PhysicalEntity nextPe: this.cycleEnv.getPhysicalConfiguration().getAllPEs())
        {
        	allHostsIDs.add((PhysicalEntityID) nextPe.getID()) ;
        }
        // Example: with hosts H1 to H4 and members on H1 and H2, only H3 and H4 are tried, in
        // HashSet order; if members occupy every host, the set is empty and null comes back.
        Set<PhysicalEntityID> candidateHosts = new HashSet<PhysicalEntityID>(allHostsIDs) ;
        candidateHosts.removeAll(deadlockedHosts);
                // =============== Iterate on Hosts   ===============
        for (PhysicalEntityID nextHostCandidate: candidateHosts)
        {
            final PlacementElement currPEL = currentPlacement.getVEPlacementElement(candidateVeId) ;
    	    // The new element keeps the candidate's current allocation and changes only its host.
    	    final PlacementElement nextPEL = new SAPlacementElement(
    	    		candidateVeId, nextHostCandidate, currPEL.getAllocation()) ;
    	    
    		// Only hard advice is checked here, so a move that breaks soft advice can still be
    		// accepted.
    		if (testSwitchPELs(currentPlacement, currPEL, nextPEL, true /*hardOnly*/,this.cycleEnv)) 
            {
           		 sLOGGER.info(METHOD + " thirdParty " + nextHostCandidate + " found for " + candidateVeId);
           		 return nextHostCandidate ;
            } 
        }
		 sLOGGER.info(METHOD + " no thirdParty found for " + candidateVeId);
		 return null ;
    }

    /**
     * Collects the host of each deadlock member in the given placement; duplicates merge, so two
     * members on one host add that host once.
     */
    private Set<PhysicalEntityID> deadlockedHosts(ResilientPlacement currentPlacement)
    {
        Set<PhysicalEntityID> deadlockedHosts = new HashSet<PhysicalEntityID>() ;
        for (VirtualEntityID nextDeadlockedVE: this.deadlockMembers)
        {
        	PhysicalEntityID nextHost = currentPlacement.getVEPlacementElement(nextDeadlockedVE).getPEID() ;
        	deadlockedHosts.add(nextHost);
        }
        return deadlockedHosts ;
    }

    /**
     * Returns true as soon as any one member's switch from its current element to its target
     * element passes testSwitchPELs, and false for an empty set.
     */
    boolean noLongerDeadlocked(Set<VirtualEntityID> tmpDeadlockMembers,
                                        SAResilientPlacement currentPlacement,
                                        SAResilientPlacement targetPlacement) 
    {
        final boolean hardOnly = true; 
        for (VirtualEntityID veID: tmpDeadlockMembers) 
        {
            final PlacementElement currPEL = currentPlacement.getVEPlacementElement(veID) ;
    	    final PlacementElement nextPEL = targetPlacement.getVEPlacementElement(veID) ;
    		if (testSwitchPELs(currentPlacement, currPEL, nextPEL, hardOnly,this.cycleEnv)) 
    		{
           		 return true ;
    		}
        }
        return false ;
    }
    
    
    /**
     * Accepts a switch from currPEL to nextPEL if the switched placement validates, or if it fails
     * less severely than thePlacement itself does.
     */
    boolean testSwitchPELs(ResilientPlacement thePlacement,
    						PlacementElement currPEL,
    						PlacementElement nextPEL,
    						boolean hardOnly,
    						Environment env) 
    {
        SAResilientPlacement tmpPlacement = new SAResilientPlacement(thePlacement,   env.getEnvironmentName()) ;
        InvalidPlacementException newIpe = null;
        InvalidPlacementException currentIpe = null ;

        // Validation is limited to the advice that CoreProblem picks for these two elements, so
        // advice that concerns neither is not checked.
        AdviceRepository arSubset = CoreProblem.computeARSubset(currPEL, nextPEL, this.generalAr);
    	try
    	{
    		// A failure here is recorded rather than thrown; currentIpe stays null when the
    		// placement before the switch is valid.
    		validationEngine.validatePlacement(this.planContext,
                                           thePlacement, env, arSubset,
                                           hardOnly, true);
    	}
    	catch (InvalidPlacementException ipe)
    	{
    	    currentIpe = ipe ;
    	}
    	
    	// The switch is made on tmpPlacement, which is built from thePlacement, and only
    	// tmpPlacement is validated next.
    	AbstractPlanner.switchPEL(tmpPlacement, currPEL, nextPEL) ;

        try
        {
            validationEngine.validatePlacement(this.planContext,
                                               tmpPlacement, env,
                                               arSubset, hardOnly, true);
            
            return true ;
        }
        catch (InvalidPlacementException ipe_)
        {
        	newIpe = ipe_ ; 
        }
        // an invalid switch still counts if it is less severe than the current state
        if ((currentIpe != null) && (currentIpe.moreSevereThan(newIpe)))
        {
            return true ;
        }
        // Reached when the switch is invalid and either the placement before it was valid or its
        // failure was not more severe.
        return false ;
    }

    
    private Set<RelocationCycle> generateSubACCycles()
    {
        Set<RelocationCycle> acCyclesSet = new HashSet<RelocationCycle>();
        final String METHOD =  "generateSubACCycles " + "PP-> " ;
        sLOGGER.info(METHOD + " entry");
        // ==============================================
        //         Find VEs named in MayNotCollocate AEs
        // ==============================================
        Set<VirtualEntityID> candidatesToACCycles =
                buildCandidateToACCycles(this.generalAr,
                                         this.deadlockMembers) ;

        HashSet<VirtualEntityID> tmpACDeadlockCandidates =
            new HashSet<VirtualEntityID>(candidatesToACCycles);

        for (VirtualEntityID nextCandidate: candidatesToACCycles)
        {
            if (!tmpACDeadlockCandidates.contains(nextCandidate))
            {
    	        continue ;
            }
        	RelocationCycle nextACCycle = new SACycleProblem(nextCandidate, this);
        	if (nextACCycle.getDeadlockMembers().size() > 1)
        	{
        		acCyclesSet.add(nextACCycle);
        		tmpACDeadlockCandidates.removeAll(nextACCycle.getDeadlockMembers());
        	}
        }
        sLOGGER.info(METHOD + " exit #AC Cycles=" + acCyclesSet.size());
        return acCyclesSet ;
    }

   
    /**
     * Keeps each member named in at least one MAY_NOT_COLLOCATE advice element of REQUIRE rigor;
     * an empty members set gives an empty result.
     */
    private Set<VirtualEntityID> buildCandidateToACCycles(
                                         AdviceRepository ar,
    		                                 Set<VirtualEntityID> members)
    {
        Set<VirtualEntityID> candidates = new HashSet<VirtualEntityID>() ;
        
        for (VirtualEntityID nextCandidate: members)
        {
        	Set<AdviceElement> aeVESubset =
                    ar.getAdviceElements(
                            SetUtil.setOf(AdviceElementType.class,
                            		AdviceElementType.MAY_NOT_COLLOCATE_AE),
                            SetUtil.setOf(VirtualEntityID.class,
                            		nextCandidate),
                            null,
                            null,
                            SetUtil.setOf(AdviceRigorType.class,
                            		AdviceRigorType.REQUIRE));
        	if (aeVESubset.size() > 0)
        	{
        		candidates.add(nextCandidate);
        	}

        }
        return candidates;
    }

    
    @Override
    public Set<RelocationCycle> getAntiCollocationCycles()
    {
        return null ;
    }

    @Override
    public Set<VirtualEntityID> getDeadlockMembers()
    {
        return this.deadlockMembers;
    }

    @Override
    public CycleResolution getCycleResolution()
    {
        return this.cycleResolution;
    }

    @Override
    public RelocationCycle.DeadlockCause getDeadlockCause()
    {
        return RelocationCycle.DeadlockCause.UNKNOWN;
    }

    @Override
    public AdviceRepository getRelatedAdviceRepository()
    {
        return this.generalAr ;
    
    }

    @Override 
    public Environment getRelatedEnvironment()
    {
        return this.cycleEnv;
    
    }

    
    /**
     * Each field goes on its own line so that long placements stay readable in log output.
     */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer() ;
        sb.append("\n deadlockMembers=" + SetUtil.stringify(this.deadlockMembers," +")) ;  
        sb.append("\n  corePeMembers=" + SetUtil.stringify(this.corePeMembers," :")) ;  
    	sb.append("\n  deadlocked placement=" + this.deadlockedPlacement);
    	
    	sb.append("\n  target placement=" + this.targetPlacement);
       	
    	sb.append("\n  cycleResolution=" + this.cycleResolution);
        
        return sb.toString() ;
   
    }

}

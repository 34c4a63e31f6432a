/*
 * Holds the proposed resolution of one SACycleProblem: a set of resolution elements that is
 * created on first use, and a status that starts as CREATED. SACycleProblem.breakDeadlock adds one
 * third-party relocation element and sets the status to SOLVED. improveSolution then checks the
 * element count against a limit and leaves the set unchanged.
 */
package com.ibm.avsm.planning.impl;

import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.CycleResolutionElement;
import com.ibm.avsm.planning.iface.RelocationCycle;
import com.ibm.avsm.planning.iface.UnbreakableCycleException;

import java.util.HashSet;
import java.util.Set;

public class SACycleResolution implements CycleResolution
{
	private SACycleProblem associatedCycle ;
	 /**
	  * Stays null until the first addSolutionElement call, so getProposedSolution returns null for
	  * a resolution with no elements.
	  */
	 public Set<CycleResolutionElement> proposedResolution ;
	 public CycleResolutionStatus status = CycleResolutionStatus.CREATED;
   
	public SACycleResolution(SACycleProblem associatedCycle)
	{
		this.associatedCycle = associatedCycle ;
	}
	
	@Override
	public RelocationCycle getCycle()
	{
		return this.associatedCycle;
	}
	@Override
	public Set<CycleResolutionElement> getProposedSolution()
	{
		return this.proposedResolution;
	}
	/**
	 * Creates the set on first use; elements that are equal to ones already held merge in the
	 * HashSet.
	 */
	public void addSolutionElement(Set<CycleResolutionElement> additionalSet)
	{
		if (this.proposedResolution == null)
		{
			this.proposedResolution =
				new HashSet<CycleResolutionElement>() ;
		}

		this.proposedResolution.addAll(additionalSet) ;
	}

	@Override
	public void addSolutionElement(CycleResolutionElement additionalElement)
	{
		// Wraps the element in a set so that creating the set on first use is handled in one
		// place.
		Set<CycleResolutionElement> additionalSet = new HashSet<CycleResolutionElement>();
		additionalSet.add(additionalElement);
		this.addSolutionElement(additionalSet) ;
	}
	@Override
	public CycleResolutionStatus getStatus()
	{
		return this.status ;
	}
	@Override
	public void setStatus(CycleResolutionStatus newStatus)
	{
		this.status = newStatus ;
	}

	
	@Override
	public void improveSolution(CycleResolutionElement.ResolutionIntent hint, int maxElementNumber)
			throws UnbreakableCycleException
	{
        final String METHOD =  "improveSolution " + "PP->" ;

        // Only a SOLVED resolution may be checked; any other status throws an unchecked exception.
        if (this.status != CycleResolutionStatus.SOLVED)
        {
        	throw new RuntimeException(METHOD + " invoked with bad status " + this.status);
        }
        // A limit of zero or less means no limit. Example: two elements with a limit of 1 throws,
        // while one element with a limit of 1 passes.
        if ((maxElementNumber > 0) &&
                (this.proposedResolution.size()>maxElementNumber))
        {
         	throw new UnbreakableCycleException(
         			" Could not find a solution to break the cycle " + 
         			"with " + maxElementNumber + " abused VSes or less",
                    this.associatedCycle);
        }
	}

    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer() ;
    	sb.append(" status = " + status) ;
    	sb.append(
    			" proposedResolution=" + proposedResolution);

        return sb.toString() ;
   
    }

}

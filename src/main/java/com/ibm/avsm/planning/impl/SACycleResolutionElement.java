/*
 * Records one step of a cycle resolution: which virtual entity moves, the kind of step, and its
 * current, third-party and target hosts. SACycleProblem.breakDeadlock builds one for each solved
 * cycle, and the fields are set only in the constructor.
 */
package com.ibm.avsm.planning.impl;

import com.ibm.avsm.planning.iface.CycleResolutionElement;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

public class SACycleResolutionElement
    implements CycleResolutionElement
{
    private PhysicalEntityID thirdPartyHost ;
    private VirtualEntityID veId;
    private ResolutionType type;
    private PhysicalEntityID currentPeId;
    private PhysicalEntityID targetPeId;
    
    public SACycleResolutionElement(ResolutionType type,
    							VirtualEntityID nextCandidate, 
                                PhysicalEntityID thirdPartyHost,
                                PhysicalEntityID currentPeId,
                                PhysicalEntityID targetPeId)
    {
    	 this.type = type ;
    	 this.thirdPartyHost = thirdPartyHost ;
    	 this.currentPeId = currentPeId ;
    	 this.targetPeId = targetPeId ;
    	 this.veId = nextCandidate ;
    	 // A third-party relocation must name a host other than the current one; a null or equal
    	 // host throws. Other resolution types are not checked.
    	 if (type.equals(ResolutionType.THIRD_PARTY_RELOCATION))
    	 {
    		 if ((thirdPartyHost == null) ||
    				 (thirdPartyHost.equals(currentPeId))) 
    		 {   
    			 throw new RuntimeException(
    					 " thirdPartyHost " + thirdPartyHost + 
                         " is same as current host!  veId=" + nextCandidate) ;
    		 }
    	 }
    }

	@Override
	public PhysicalEntityID getCurrentPeId()
	{
		return this.currentPeId;
	}

	@Override
	public ResolutionType getResolutionType()
	{
		return this.type;
	}

	@Override
	public PhysicalEntityID getTargetPeId()
	{
		return this.targetPeId;
	}

	@Override
	public PhysicalEntityID getThirdPartyPeId()
	{
		return this.thirdPartyHost;
	}

	@Override
	/**
	* getVeId -	VirtualEntity/PlacementElementID invoked on.
	*
	*/
	public VirtualEntityID getVeId()
	{
		return veId;
	}
	
    @Override
    public String toString()
    {
    	// Uses one line with space-separated key=value pairs so that a set of elements prints
    	// compactly inside SACycleResolution.toString.
    	StringBuffer sb = new StringBuffer() ;
    	sb.append(" Type=" + type);
    	sb.append(" veId=" + veId);
    	sb.append(" currentHost=" + currentPeId);
    	sb.append(" 3dPartyHost=" + thirdPartyHost);
    	sb.append(" targetHost=" + targetPeId);
     
         return sb.toString() ;
   
    }

}

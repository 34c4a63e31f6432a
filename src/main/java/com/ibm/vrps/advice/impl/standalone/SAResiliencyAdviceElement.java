package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

/**
 * An implementation of {@link ResilientVirtualEntityAdviceElement}.
 */
public class SAResiliencyAdviceElement extends SAVirtualEntityAdviceElement
        implements ResilientVirtualEntityAdviceElement {

    // The level of resiliency requested - see API.
    //
    private ResiliencyLevel resiliencyLevel;

    /**
     * Constructs a resiliency advice element used:
     * 
     * - by an advisor to return resiliency advice, - by AdviceRepository to interact with advice returned by advisors.
     * 
     * @param aeID
     *            The id of this advice element.
     * @param aid
     *            The id of the advice the ae is part of.
     * @param rigor
     *            The rigor of the advice.
     * @param advisorID
     *            The advisor ID
     * @param assocEvacTargets
     *            The evacuation map for this VE.
     * @param assocVEs
     *            The VEs included in this advice
     * @param reason
     *            The reason for this advice.
     * @param resiliencyLevel
     *            The level of resiliency requested. See API.
     */
    public SAResiliencyAdviceElement(AdviceElementID aeID, AdviceID aid, AdviceRigorType rigor,
            AdvisorID advisorID, HashMap<VirtualEntityID, PhysicalEntityID> assocEvacTargets,
            Set<VirtualEntityID> assocVEs, String reason, ResiliencyLevel resiliencyLevel) {
        // The type is fixed to RESILIENT_VE_AE. Only assocVEs and the reason reach the superclass,
        // and the level is kept here.
        super(aeID, AdviceElementType.RESILIENT_VE_AE, aid, rigor, advisorID, assocVEs, reason);
        this.resiliencyLevel = resiliencyLevel;
    }

    /**
     * Creates an instance of an Advice element - to be used by Advisors. Note: no AE ID or Advice ID is passed in.
     * 
     * @param rigor
     *            The rigor demanded by the advisor
     * @param advisorID
     *            The advisor ID
     * @param assocVEs
     *            VEs associated with this resiliency advice.
     * @param reason
     *            The reason for this advice.
     * @param resiliencyLevel
     *            The level of resiliency desired.
     */
    public SAResiliencyAdviceElement(AdviceRigorType rigor, AdvisorID advisorID,
            Set<VirtualEntityID> assocVEs, String reason, ResiliencyLevel resiliencyLevel) {
        super(AdviceElementType.RESILIENT_VE_AE, rigor, advisorID, assocVEs, reason);
        this.resiliencyLevel = resiliencyLevel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends on the exact runtime class, resiliencyLevel, the element ID and the
        // associated VEs.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass() is used rather than instanceof, so a subclass instance never equals an
        // instance of this class, and the check stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        SAResiliencyAdviceElement other = (SAResiliencyAdviceElement) obj;
        // Two elements whose levels are both null count as equal.
        if (resiliencyLevel == null) {
            if (other.resiliencyLevel != null)
                return false;
        } else if (!resiliencyLevel.equals(other.resiliencyLevel))
            return false;
        if (!Objects.equals(_aeID, other._aeID) || !_associatedVEs.equals(other._associatedVEs))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(resiliencyLevel, _aeID, _associatedVEs);
    }

    /**
     * see super class.
     */
    public ResiliencyLevel getRequiredResiliencyLevel() {
        // Returns the reference given to the constructor, which may be null.
        return resiliencyLevel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.vrps.advice.impl.standalone.SAVirtualEntityAdviceElement#toString()
     */
    @Override
    public String toString() {
        // A null level prints as "null", as equals accepts it.
        return "SAResiliencyAdviceElement [resiliencyLevel=" + resiliencyLevel + "]" + super.toString();
    }
}

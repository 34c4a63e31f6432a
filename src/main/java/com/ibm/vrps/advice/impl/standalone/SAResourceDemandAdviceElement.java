package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.ResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * 
 * A class to store advice related to resource demands.
 * 
 */
abstract class SAResourceDemandAdviceElement extends SAAdviceElement implements ResourceDemandAdviceElement {

    // The resource demand that this advice deals with.
    //
    protected Resource _resource;

    /**
     * Constructs a resource advice element used:
     * 
     * - by an advisor to return advice, - by AdviceRepository to interact with advice returned by advisors.
     * 
     * @param aeID
     *            The id of this advice element.
     * @param aeType
     *            The type of advice element, see impl.
     * @param aid
     *            The id of the advice the ae is part of.
     * @param rigor
     *            The rigor of the advice.
     * @param advisorID
     *            The advisor ID.
     * @param assocPEs
     *            The set of {@link PhysicalEntityID}s associated with this advice.
     * @param assocVEs
     *            The set of {@link VirtualEntityID}s associated with this advice.
     * @param resource
     *            The {@link Resource} demanded that this advice element deals with.
     */
    protected SAResourceDemandAdviceElement(AdviceElementID aeID, AdviceElementType aeType,
            AdviceID adviceID, AdviceRigorType rigor,
            AdvisorID advisorID,
            Set<PhysicalEntityID> assocPEs,
            Set<VirtualEntityID> assocVEs,
            String reason, Resource resource) {
        // The superclass constructor must run first, so the resource can only be wrapped
        // afterwards.
        super(aeID, aeType, adviceID, rigor,
                advisorID, assocPEs, assocVEs, reason);
        // Store the resource IN AN IMPL. RESOURCE JUST TO BE SURE!!
        //
        _resource = new SAResource(resource);
    }

    /**
     * Creates an instance of an Advice element - to be used by Advisors. Note: no AE ID or Advice ID is passed in.
     * 
     * @param aeType
     *            The type of the advice element, see api.
     * @param rigor
     *            The rigor demanded by the advisor
     * @param advisorID
     *            The advisor ID.
     * @param assocPEs
     *            The PEs involved in this advice element.
     * @param assocVEs
     *            The VEs involved in this advice element.
     * @param reason
     *            The reason for this advice.
     * @param resource
     *            The resource requested
     */
    protected SAResourceDemandAdviceElement(AdviceElementType aeType,
            AdviceRigorType rigor, AdvisorID advisorID,
            Set<PhysicalEntityID> assocPEs,
            Set<VirtualEntityID> assocVEs,
            String reason, Resource resource) {

        // Same order as the other constructor: superclass state first, then the resource.
        super(aeType, rigor, advisorID, assocPEs, assocVEs, reason);
        // Store the resource IN AN IMPL. RESOURCE JUST TO BE SURE!!
        //
        _resource = new SAResource(resource);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.vrps.ae.iface.ResourceDemandAdviceElement#getResourceDemand()
     */
    public Resource getResourceDemand() {
        // Returns the SAResource made in the constructor, never the caller's own Resource object.
        // Concrete subclasses and callers can therefore rely on the implementation type.
        return _resource;
    }
}

package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.ExpectedResourceDemandAdviceElement;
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
 * An implementation of ExpectedResourceDemandAdviceElement.
 * 
 *
 */
public class SAExpectedResourceDemandAdviceElement extends SAResourceDemandAdviceElement implements ExpectedResourceDemandAdviceElement
{
    /**
     * Constructor for internal use only.
     * 
     * @param aeID
     *            The ID of the AdviceElement
     * @param adviceid
     *            The ID of the Advice
     * @param rigor
     *            The AdviceRigorType that determines which Advisors will
     *            generate an AdviceElement about this AdviceElement
     * @param advisorid
     *            The ID of the Advisor that generated the AdviceElement
     * @param assocPEs
     *            The set of PE IDs associated with this AdviceElement
     * @param assocVEs
     *            The set of VE IDs associated with this AdviceElement
     * @param reason
     *            A string describing the reason for that this AdviceElement was
     *            created.
     * @param resources
     *            The set of resources that are specified by the AdviceElement
     * 
     */
    protected SAExpectedResourceDemandAdviceElement(AdviceElementID aeID, AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs,
            String reason, Resource resources)
    {
        // The element type is fixed to EXPECTED_DEMAND_AE, so the repository's type index always
        // files these elements under that type. This constructor keeps the given element ID.
        super(aeID, AdviceElementType.EXPECTED_DEMAND_AE, adviceid, rigor, advisorid, assocPEs, assocVEs, reason, resources);
    }

    /**
     * Constructor for use by the Advisor.
     * 
     * @param rigor
     *            An AdviceRigorType indicating the rigor of the
     *            AdviceElementType
     * @param advisorid
     *            The ID of the advisor that generates the AdviceElement
     * @param assocPEs
     *            The set of PE IDs associated with this AdviceElement
     * @param assocVEs
     *            The set of VE IDs associated with this AdviceElement
     * @param reason
     *            The reason for the generation of this AdviceElement
     * @param resources
     *            The set of Resources that the AdviceElement specifies
     */
    public SAExpectedResourceDemandAdviceElement(AdviceRigorType rigor, AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, Set<VirtualEntityID> assocVEs, String reason, Resource resources)
    {
        // The element type is fixed here as well. The caller supplies no ID, so one is assigned
        // during construction further up the class chain.
        super(AdviceElementType.EXPECTED_DEMAND_AE, rigor, advisorid, assocPEs, assocVEs, reason, resources);
    }
}

/*
 * Wraps a ScalarResiliency in a virtual-entity advice element, so one object carries VE advice and
 * also answers getValue by asking the wrapped value. Either constructor tags the element as a
 * resilient VE advice element; only the first takes element and advice IDs.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.ScalarResiliency;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAScalarResiliencyAdviceElement extends SAVirtualEntityAdviceElement implements ScalarResiliency {

    /**
     * Set once by a constructor and never replaced; if it is null, getValue throws
     * NullPointerException.
     */
    private ScalarResiliency resiliency;

    // The given type is ignored; the element is always a resilient VE advice element.
    public SAScalarResiliencyAdviceElement(AdviceElementID aeID, AdviceElementType aeType, AdviceID aid,
            AdviceRigorType rigor, AdvisorID advisorID, Set<VirtualEntityID> assocVEs,
            String reason,
            ScalarResiliency resiliency) {
        super(aeID, AdviceElementType.RESILIENT_VE_AE, aid, rigor,
                advisorID, assocVEs, reason);
        this.resiliency = resiliency;
    }

    public SAScalarResiliencyAdviceElement(AdviceElementType aeType,
            AdviceRigorType rigor,
            AdvisorID advisorID,
            Set<VirtualEntityID> assocVEs,
            String reason,
            ScalarResiliency resiliency) {
        // As in the other constructor, aeType is not used, so the element type stays fixed
        // whatever is passed.
        super(AdviceElementType.RESILIENT_VE_AE, rigor, advisorID, assocVEs, reason);
        this.resiliency = resiliency;
    }

    /**
     * Returns whatever the wrapped resiliency reports at call time.
     */
    public ResiliencyLevel.PossibleResiliencyValues getValue() {
        return resiliency.getValue();
    }

}

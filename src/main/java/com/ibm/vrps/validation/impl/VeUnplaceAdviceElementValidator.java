package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/*
 * Validator for VeUnplaceAdviceElement.  With REQUIRE rigor it
 * returns false if any of the advised VEs is still placed.
 */
 
public class VeUnplaceAdviceElementValidator implements AdviceElementValidator {

    /*
     * Creates a new instance of VeUnplaceAdviceElementValidator
     */
    public VeUnplaceAdviceElementValidator() {
    } //VeUnplaceAdviceElementValidator
   
   
    /* (non-Javadoc)
     * @see com.ibm.vrps.validation.impl.AdviceElementValidator#isValid(com.ibm.vrps.ae.iface.AdviceElement, com.ibm.vrps.iface.Environment, com.ibm.vrps.iface.Placement)
     */    
    @Override
    public boolean isValid(AdviceElement ae, Environment env, 
            Placement pl) {
        // Only REQUIRE rigor is checked, and other rigor values always pass.
        if (ae.getAdviceRigor().equals(AdviceRigorType.REQUIRE)) {
            Set<VirtualEntityID> toBeUnplacedVeIDs = ae.getVirtualEntityIDs();
            Set<VirtualEntityID> placedVeIds = pl.getPlacedVEIDs();
            // removeAll returns true when at least one advised VE was in the placed set, so one
            // placed VE is enough to fail. For example, advised {a, b} with {b, d} placed fails,
            // while {c, d} placed passes.
            if (placedVeIds.removeAll(toBeUnplacedVeIDs)) {
                return false;
            }
        }
        return true;   
    } //isValid

} //VeUnplaceAdviceElementValidator

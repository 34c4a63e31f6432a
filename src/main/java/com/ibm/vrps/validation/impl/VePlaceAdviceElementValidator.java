package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/*
 * Validator for VePlaceAdviceElement.  With REQUIRE rigor it
 * returns false if any of the advised VEs is not placed.
 */
 
public class VePlaceAdviceElementValidator implements AdviceElementValidator {

    /*
     * Creates a new instance of VePlaceAdviceElementValidator
     */
    public VePlaceAdviceElementValidator() {
    } //VePlaceAdviceElementValidator
   
   
    /* (non-Javadoc)
     * @see com.ibm.vrps.validation.impl.AdviceElementValidator#isValid(com.ibm.vrps.ae.iface.AdviceElement, com.ibm.vrps.iface.Environment, com.ibm.vrps.iface.Placement)
     */    
    @Override
    public boolean isValid(AdviceElement ae, Environment env, 
            Placement pl) {
        // Only REQUIRE rigor is checked, and any other rigor always passes.
        if (ae.getAdviceRigor().equals(AdviceRigorType.REQUIRE)) {
            Set<VirtualEntityID> toBePlacedVeIDs = ae.getVirtualEntityIDs();
            Set<VirtualEntityID> placedVeIds = pl.getPlacedVEIDs();
            // Removing the placed IDs leaves the advised VEs missing from the placement. For
            // example, advised {a, b, c} with {a, c} placed leaves {b} and fails. An empty advised
            // set always passes.
            toBePlacedVeIDs.removeAll(placedVeIds);
            if (toBePlacedVeIDs.size() > 0) {
                return false;
            }
        }
        return true;   
    } //isValid

} //VePlaceAdviceElementValidator

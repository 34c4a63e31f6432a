package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;

public class PhysicalEntityEnergyUtilsAdviceElementValidator
    implements AdviceElementValidator
{
    @Override
    public boolean isValid(AdviceElement ae,
                           Environment env,
                           Placement pl)
    {
        // TODO aggregate the energy utilization of PLACED VEs on each PE
        // and compute the associated sigma(utilFactor(PE_i)) when VEs
        // are placed on the PE, ensuring that the total does not exceed
        // the limit (policy)
        return true;
    }
}

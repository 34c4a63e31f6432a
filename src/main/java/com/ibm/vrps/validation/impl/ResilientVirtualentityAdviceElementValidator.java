/*
 * Checks a resilient-VE advice element against the evacuation plan cached on a resilient
 * placement, which is wrapped together with the environment name before the plan is read; the
 * element passes only if a plan exists and names a relocation target for each of its VEs.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;

/**
 * A ResilientVirtualentityAdviceElement is valid if the cached evacuation plan
 * provides a relocation target for each of its VEs.
 */
public class ResilientVirtualentityAdviceElementValidator implements AdviceElementValidator
    {

    @Override
    public boolean isValid(AdviceElement ae, Environment env, Placement pl)
        {
        // The cast throws ClassCastException if the placement is not a ResilientPlacement.
        SAResilientPlacement saResilientPlacement = new
          SAResilientPlacement((ResilientPlacement)pl, env.getEnvironmentName());


        PEEvacuationPlan evacPlan = saResilientPlacement.getCachedEvacuationPlan();
        if (evacPlan != null)
          {
          for (VirtualEntityID nextVeId : ae.getVirtualEntityIDs())
            {
            if (evacPlan.getRelocationTarget(nextVeId) == null)
              {
              return false;
              }
            }
          return true;
          }
        // With no cached plan the element is invalid, even if it lists no VEs.
        return false;
        }

}

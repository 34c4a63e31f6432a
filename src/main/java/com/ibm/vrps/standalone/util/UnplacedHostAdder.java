/*
 * Models VEs that have no placement by giving each one its own placeholder host, whose ID is the
 * UNPLACED- prefix followed by the VE's ID. addUnplacedHosts builds an extended environment that
 * holds those hosts and frozen placements of the VEs on them. The ID helpers recognise placeholder
 * hosts by that prefix. addUnplacedHostAdvice reads the placeholder IDs back out of an
 * environment, so it finds something only in an environment already extended by addUnplacedHosts;
 * it then installs required advice that keeps VEs off those hosts and freezes them.
 */
package com.ibm.vrps.standalone.util;

import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAFrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.advice.impl.standalone.SAMayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAHostMachine;
import com.ibm.vrps.model.impl.standalone.SAPhysicalConfiguration;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.util.AdviceUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UnplacedHostAdder
{
    /**
     * Every placeholder host ID starts with this prefix, and isUnplacedPEID relies on it to tell
     * placeholder hosts from real ones.
     */
    public static final    String     UNPLACED_HOST_ID_PREFIX      = "UNPLACED-";
    /**
     * Both advice elements that addUnplacedHostAdvice installs are attributed to this advisor ID.
     */
    public static final    AdvisorID  UNPLACED_ADVISOR_ID          = new SAAdvisorID(UNPLACED_HOST_ID_PREFIX);
    public static final    String     UNPLACED_REASON              = "VE does not want to be UNPLACED";

    /**
     *  Returns a copy of the input Environment with one dummy host machine
     *  (with the maximum capacity found among the existing PEs) added for
     *  each un-placed VE, and each such VE placed (frozen) on its dummy host.
     *  If unplacedVEIDs is null, all VEs not placed in the input Environment
     *  are treated as un-placed.
     */
    public static Environment addUnplacedHosts(Environment env, Set<VirtualEntityID> unplacedVEIDs)
    {
        // All hosts and placements below are added to this SAEnvironment built from env, and it is
        // the value returned.
        SAEnvironment              extEnv          = new SAEnvironment(env);
        SAPlacement                sap             = (SAPlacement) extEnv.getPlacement();
        Set<VirtualEntityID>       unplacedVEs     = null;

        if (unplacedVEIDs == null)
        {
            // With no explicit set, unplaced means every VE in the virtual configuration minus
            // those the input placement has placed; e.g. VEs {v1,v2,v3} with only v2 placed gives
            // {v1,v3}.
            unplacedVEs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
            unplacedVEs.removeAll(env.getPlacement().getPlacedVEIDs());
        }
        else
        {
            // A caller-supplied set is used as given, with no check against the existing
            // placement.
            unplacedVEs = unplacedVEIDs;
        }

        // Computed once from env's own PEs, so every placeholder host gets the same capacity.
        ResourceValues           maxCapacity =
                EnvUtil.computeMaxCapacity(env.getPhysicalConfiguration().getAllPEs());

        for (VirtualEntityID veID : unplacedVEs)
        {
            // Each VE gets its own host, e.g. VE v1 maps to host UNPLACED- followed by v1's
            // toString.
            PhysicalEntityID  unplacedPEID   = unplacedPEIDOfVEID(veID);
            SAHostMachine     unplacedPE     = 
                    new SAHostMachine(unplacedPEID,
                                      maxCapacity,
                                      new HashMap());
            SAPhysicalConfiguration   sapc       = (SAPhysicalConfiguration) extEnv.getPhysicalConfiguration();

            sapc.addPE(unplacedPE);
            Dumper.dump("Added UNPLACED host: " + EnvUtil.physicalEntityToString(unplacedPE));

           // Zero resource values mean this placement allocates nothing on the placeholder host.
           PlacementElement unplacedPEL = new SAPlacementElement(veID,
                                                         unplacedPEID,
                                                         ResourceValues.ZERO_RV);
            sap.addPlacementElement(/*frozen= */ true, unplacedPEL);
            Dumper.dump ("Placed VE in UNPLACED host: " + EnvUtil.placementElementToString(unplacedPEL));
        }

        return extEnv;
    }

    public static PhysicalEntityID unplacedPEIDOfVEID(VirtualEntityID veID)
    {
        return new SAPhysicalEntityID (UNPLACED_HOST_ID_PREFIX + veID.toString());
    }

    public static boolean isUnplacedPEID(PhysicalEntityID peID)
    {
        // A null ID is never a placeholder; otherwise only the prefix of its string form is
        // checked, so UNPLACED-v1 counts and HOST-1 does not.
        return ((peID == null) ? false : 
                peID.toString().startsWith(UNPLACED_HOST_ID_PREFIX + ""));
    }

    public static Set<PhysicalEntityID> getUnplacedPEIDs(Set<PhysicalEntityID> peIDSet)
    {
        // Null input gives null rather than an empty set.
        if (peIDSet == null) return null;

        Set<PhysicalEntityID> retSet = new HashSet<PhysicalEntityID>();
        for (PhysicalEntityID peID : peIDSet)
        {
            if (isUnplacedPEID(peID)) retSet.add(peID);
        }

        return retSet;
    }

    public static AdviceRepository addUnplacedHostAdvice(Environment env,
                                                         AdviceRepository ar,
                                                         boolean addAntiLocation,
                                                         boolean addFrozen)
    {
        SAAdviceRepository  sar           = new SAAdviceRepository(ar);
        Set<VirtualEntityID> allVEIDSet =
                EnvUtil.allVEIDs(env.getVirtualConfiguration());
        Set<PhysicalEntityID> unplacedPEIDSet =
                        // Returns the set of UNPLACED PEIDs in the environment
                        getUnplacedPEIDs(EnvUtil.allPEIDs(env.getPhysicalConfiguration()));
        AdviceElement ae = null;

        // If either set is empty there is nothing to constrain, so the repository built from ar is
        // returned without new advice.
        if (allVEIDSet.isEmpty())
        {
            Dumper.dump("Empty VE ID Set - no UNPLACED advice generated");
            return sar;
        }
        
        if (unplacedPEIDSet.isEmpty())
        {
            Dumper.dump("Empty UNPLACED PE ID Set - no UNPLACED advice generated");
            return sar;
        }

        // The two flags are independent; with both set, two elements are installed, each covering
        // all placeholder hosts.
        if (addAntiLocation)
        {
            // Required rule that no VE in the environment may be located on any placeholder host.
            ae = new SAMayNotLocateAdviceElement(AdviceRigorType.REQUIRE,
                                                 UNPLACED_ADVISOR_ID,
                                                 unplacedPEIDSet,
                                                 allVEIDSet,
                                                 UNPLACED_REASON);
            sar.install(ae);
            Dumper.dump("Added UNPLACED MAY_NOT_LOCATE AE: " + AdviceUtil.toString(ae));
        }

        if (addFrozen)
        {
            // Required rule that freezes every placeholder host, so a validator compares what each
            // one holds against the current placement.
            ae = new SAFrozenPhysicalEntityAdviceElement(AdviceRigorType.REQUIRE,
                                                 UNPLACED_ADVISOR_ID,
                                                 unplacedPEIDSet,
                                                 UNPLACED_REASON);
            sar.install(ae);
            Dumper.dump("Added UNPLACED FROZEN AE: " + AdviceUtil.toString(ae));
        }
        
        return sar;
    }



}

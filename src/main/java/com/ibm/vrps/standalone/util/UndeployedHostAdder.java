package com.ibm.vrps.standalone.util;

import com.ibm.hcup.util.collections.SetUtil;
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
import java.util.Set;

/**
 * A utility to add a reserved undeployed host to an environment, and
 * add advice to keep VEs off this host.
 */
public class UndeployedHostAdder {

    // A non-configurable reserved PE name.
    public static final String UNDEPLOYED_HOST_ID_STR = "*UNDEPLOYED*";

    /**
     * The host ID and the advisor ID share the same reserved name.
     */
    public static final PhysicalEntityID UNDEPLOYED_HOST_ID = new SAPhysicalEntityID(UNDEPLOYED_HOST_ID_STR);
    public static final AdvisorID UNDEPLOYED_ADVISOR_ID = new SAAdvisorID(UNDEPLOYED_HOST_ID_STR);

    public static final String UNDEPLOYED_REASON = "No VE wants to be UNDEPLOYED";

    /**
     * Given an associated environment, add an undeployed host to it.
     * Return a new environment incorporating this new host, with
     * all VEs that are NOT placed in the given environment
     * placed on it.
     *
     * @param env The environment to modify
     * @return a new environment identical to the old but incorporating the undeployed host
     */
    public static Environment addUndeployedHost(Environment env) {
        // Always operate on a copy.
        SAEnvironment extEnv = new SAEnvironment(env);

        // The reserved host is given zero resource values, and each VE placed on it below also
        // uses zero resource values.
        SAHostMachine undeployedPE = new SAHostMachine(
                UNDEPLOYED_HOST_ID,
                ResourceValues.ZERO_RV,
                new HashMap<>()
        );

        // Type cast to get the add in to the mutable physical configuration
        SAPhysicalConfiguration sapc = (SAPhysicalConfiguration) extEnv.getPhysicalConfiguration();

        // Now add the special reserved physical entity ID
        sapc.addPE(undeployedPE);
        Dumper.dump("Added UNDEPLOYED host: " + EnvUtil.physicalEntityToString(undeployedPE));

        // Now add an initial placement for all currently not-placed VEs
        // to the undeployed host. The placement is not validated here.

        // Calculate the unplaced VEs in the environment
        Set<VirtualEntityID> unplacedVEs = EnvUtil.allVEIDs(env.getVirtualConfiguration());
        // Unplaced VEs are computed from the original env, while new elements go into the copy's
        // placement. For example, VEs {a, b, c} with only a placed put b and c on the undeployed
        // host.
        unplacedVEs.removeAll(env.getPlacement().getPlacedVEIDs());

        // This cast requires the copy's placement to be an SAPlacement; any other type throws
        // ClassCastException.
        SAPlacement sap = (SAPlacement) extEnv.getPlacement();
        for (VirtualEntityID veID : unplacedVEs) {
            sap.addPlacementElement(
                    true,
                    new SAPlacementElement(
                            veID,
                            UNDEPLOYED_HOST_ID,
                            ResourceValues.ZERO_RV
                    )
            );
            Dumper.dump("Placed VE in UNDEPLOYED host: " + veID.toString());
        }
        // The returned environment always contains the undeployed host, even when every VE was
        // already placed and nothing went onto it.
        return extEnv;
    }

    /**
     * May not locate all VEs to UNDEPLOYED_HOST_ID
     * Frozen PE UNDEPLOYED_HOST_ID
     *
     * @param env used to get all VE IDs
     * @param ar to add to
     */
    public static AdviceRepository addUndeployedHostEvacAdvice(Environment env, AdviceRepository ar) {
        // Advice is installed into sar, and sar is what is returned, so callers must use the
        // returned repository.
        SAAdviceRepository sar = new SAAdviceRepository(ar);
        Set<VirtualEntityID> allVEIDSet = EnvUtil.allVEIDs(env.getVirtualConfiguration());

        // The rule covers every VE in the virtual configuration, not only those that were
        // unplaced.
        AdviceElement ae = new SAMayNotLocateAdviceElement(
                AdviceRigorType.REQUIRE,
                UNDEPLOYED_ADVISOR_ID,
                SetUtil.setOf(PhysicalEntityID.class, UNDEPLOYED_HOST_ID),
                allVEIDSet,
                UNDEPLOYED_REASON
        );
        sar.install(ae);

        Dumper.dump("Added UNDEPLOYED evacuation AE: " + AdviceUtil.toString(ae));

        // The reserved host is also frozen. Both elements have REQUIRE rigor and share the same
        // advisor ID and reason.
        ae = new SAFrozenPhysicalEntityAdviceElement(
                AdviceRigorType.REQUIRE,
                UNDEPLOYED_ADVISOR_ID,
                SetUtil.setOf(PhysicalEntityID.class, UNDEPLOYED_HOST_ID),
                UNDEPLOYED_REASON
        );
        sar.install(ae);

        Dumper.dump("Added UNDEPLOYED evacuation AE: " + AdviceUtil.toString(ae));

        return sar;
    }
}

/*
 * Stores evacuation plans in one static map shared across the process, keyed by ensemble id. The
 * job-context methods first resolve the id with JobUtilities.extractEnsembleId and then read or
 * write the map, so a plan set for one job can be read back later with that job's context or its
 * plain id.
 */
package com.ibm.ensemble.placementoptimizer;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.vrps.iface.PEEvacuationPlan;

import java.util.HashMap;
import java.util.logging.Logger;

public class EvacPlanRepository {

    /**
     * A second set for the same ensemble id replaces the earlier plan.
     */
    private static HashMap<String, PEEvacuationPlan> evacuationPlansTable = new HashMap<>();
    static final Class<EvacPlanRepository> sCLASS = EvacPlanRepository.class;
    static final String CLASSNAME = sCLASS.getName();
    static Logger sLOGGER = Logger.getLogger("vsilogger");


    public static PEEvacuationPlan getEvacuationPlan(IJobContext jobContext) throws PlacementServiceException,
    InvalidEnsembleIdException {
        String ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
        return getEvacuationPlan(ensembleId);
    }


    /**
     * Returns null when no plan is stored for the id, including after clean().
     */
    public static PEEvacuationPlan getEvacuationPlan(String ensembleId) {
        PEEvacuationPlan plan = evacuationPlansTable.get(ensembleId);
        sLOGGER.info("ensembleId=" + ensembleId + " getEvacPlan returns " + plan );
        return plan;
    }


    public static void setEvacPlan(IJobContext jobContext, PEEvacuationPlan evacPlan) throws
    PlacementServiceException, InvalidEnsembleIdException {
        String ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
        sLOGGER.info("ensembleId=" + ensembleId + " set evacPlan=" + evacPlan );
        evacuationPlansTable.put(ensembleId, evacPlan);
    }


    /**
     * Drops the plans of every ensemble at once.
     */
    public static void clean() {
        sLOGGER.info(" cleaning...");
        evacuationPlansTable.clear();
    }
}

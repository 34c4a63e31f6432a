/*
 * Keeps a plan's SimplePlanCoverage in step with the virtual entities and groups that the plan
 * creates, removes and uses. The update methods turn ID sets into entities through EnvUtil against
 * the given Environment and write them into the coverage. The add methods also take the added IDs
 * out of the used set. The query methods scan the plan's non-STALE operations and collect each
 * one's VE ID parameter, so the used set is everything operated on minus what was added or
 * removed.
 */
package com.ibm.vrps.standalone.util;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.SimplePlanCoverage;
import com.ibm.avsm.planning.operation.common.iface.CreateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;

public class SAPlanUtil {
    public static void updatePlanCoverageAddedVEs(Plan plan,
                                                  Environment env,
                                                  Set<VirtualEntityID> veIDSet,
                                                  VirtualEntityID vscID)
    {
        // The cast assumes the plan's coverage is a SimplePlanCoverage; any other coverage type
        // throws ClassCastException.
        SimplePlanCoverage spc = (SimplePlanCoverage) plan.getPlanCoverage();

        spc.setAddedVirtualEntities(env,
                                    EnvUtil.getVEsByIDs(env,
                                                        veIDSet),
                                    vscID);

        // Added VEs are no longer counted as used
        Set<VirtualEntityID> updatedUsedVEIDs =
                EnvUtil.IDsOf(new VirtualEntityID[] {},
                              spc.getUsedVirtualEntities());        
        // Example: used {a,b,c} with added {b} leaves {a,c}, which is resolved back to entities
        // and replaces the used set.
        updatedUsedVEIDs.removeAll(veIDSet);
        spc.setUsedVirtualEntities(EnvUtil.getVEsByIDs(env, updatedUsedVEIDs));
    }


    public static void updatePlanCoverageAddedVEGs(Plan plan, Environment env, Set<VirtualEntityID> vegIDSet) {
        SimplePlanCoverage spc = (SimplePlanCoverage) plan.getPlanCoverage();

        spc.setAddedVirtualEntityGroups(EnvUtil.getVEGsByIDs(env, vegIDSet));

        // Added VEGs are no longer counted as used
        Set<VirtualEntityID> updatedUsedVEGIDs =
                EnvUtil.IDsOf(new VirtualEntityID[] {},
                              spc.getUsedVirtualEntityGroups());        
        // Same subtraction as for VEs, applied to group IDs before the used groups are rewritten.
        updatedUsedVEGIDs.removeAll(vegIDSet);
        spc.setUsedVirtualEntityGroups(EnvUtil.getVEGsByIDs(env, updatedUsedVEGIDs));
    }

    public static void updatePlanCoverageRemovedVEs(Plan plan, Environment env, Set<VirtualEntityID> veIDSet) {
        SimplePlanCoverage spc = (SimplePlanCoverage) plan.getPlanCoverage();

        spc.setRemovedVirtualEntities(EnvUtil.getVEsByIDs(env, veIDSet));
    }

    public static void updatePlanCoverageRemovedVEGs(Plan plan, Environment env, Set<VirtualEntityID> vegIDSet) {
        SimplePlanCoverage spc = (SimplePlanCoverage) plan.getPlanCoverage();

        spc.setRemovedVirtualEntityGroups(EnvUtil.getVEGsByIDs(env, vegIDSet));
    }

    public static void updatePlanCoverageUsedVEs(Plan plan, Environment env) {
        SimplePlanCoverage spc = (SimplePlanCoverage) plan.getPlanCoverage();

        // Replaces the used set wholesale, so earlier used entries that no current operation backs
        // are dropped.
        spc.setUsedVirtualEntities(EnvUtil.getVEsByIDs(env, getPlanUsedVEs(plan)));
    }

    // Plan State management util methods
    public static Set<VirtualEntityID> getPlanOperatedVEs(Plan plan, Class<? extends Operation> opClass) {
        Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>();
        Set<Operation> ops = plan.getOperations();

        for (Operation op : ops) {
            // Stale operations contribute nothing to the added, removed or used sets.
            if (op.getStatus() == Operation.OperationStatus.STALE) {
                continue;
            }

            // Only operations that are instances of opClass are relevant
            boolean isRelevantOp = false;
            try {
                // asSubclass throws ClassCastException when the operation's class is neither
                // opClass nor a subtype of it, and that exception marks the operation as skipped;
                // passing Operation.class therefore accepts every operation.
                op.getClass().asSubclass(opClass);
                isRelevantOp = true;
            } catch (ClassCastException cce) {
            }

            if (!isRelevantOp) {
                continue;
            }

            VirtualEntityID veID =
                (VirtualEntityID) op.getParam(ParamNames.VEID_PARAM).getValue();
            // Operations that carry no VE ID value are left out of the result.
            if (veID == null) {
                continue;
            }

            // Being a set, several operations on the same VE collapse into one entry.
            retSet.add(veID);
        }

        return retSet;
    }

    public static Set<VirtualEntityID> getPlanAddedVEs(Plan plan) {
        return getPlanOperatedVEs(plan, CreateVEOperation.class);
    }

    public static Set<VirtualEntityID> getPlanRemovedVEs(Plan plan) {
        return getPlanOperatedVEs(plan, RemoveVEOperation.class);
    }

    /*
     * This assumes that at the end of the state derivation resolution,
     * the plan is non-STALE and that all other operations performed on
     * the initial environment's VEs is captured by these operations
     * (really only interested in migrations).
     */
    public static Set<VirtualEntityID> getPlanUsedVEs(Plan plan) {
        // Example: operations create x, migrate y and remove z give {x,y,z}, and the two removals
        // below leave {y}.
        Set<VirtualEntityID> retSet = getPlanOperatedVEs(plan, Operation.class);

        // Remove all inserted and removed VEs from the retSet.
        retSet.removeAll(getPlanAddedVEs(plan));
        retSet.removeAll(getPlanRemovedVEs(plan));

        return retSet;
    }
}

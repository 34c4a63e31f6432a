/*
 * A checked exception that reports why a planner test failed on one target host: a capacity or an
 * anti-collocation failure, along with the VEs that are candidates for relocation.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

public class PlannerTestException extends Exception {

    public enum FailureReason {
        CAPACITY_FAILURE, ANTI_COLLOCATION_FAILURE
    }

    private static final long serialVersionUID = 6444402247310054703L;
    private PhysicalEntityID examinedTargetHost;
    private FailureReason reason;
    private HashSet<VirtualEntityID> relocatingCandidatesVeIdSet;

    public PlannerTestException(PhysicalEntityID examinedTargetHost, FailureReason reason,
            Set<VirtualEntityID> relocatingCandidatesVeIdSet) {
        this.examinedTargetHost = examinedTargetHost;
        this.reason = reason;
        // Stores its own copy, so later changes to the caller's set do not alter the report; a
        // null set fails here.
        this.relocatingCandidatesVeIdSet = new HashSet<VirtualEntityID>(relocatingCandidatesVeIdSet);
    }

    @Override
    public String toString() {
        // Candidate ids are joined with the separator " $# ".
        return "examinedHost = " + examinedTargetHost + " failure reason = " + reason + " relocating candidates are "
                + SetUtil.stringify(relocatingCandidatesVeIdSet, " $# ");
    }

}

/*
 * A sequential plan that also records evacuation plans: it starts with the one cached for the
 * environment's current placement, then appends one for each operation added through the
 * two-argument addOperation.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ResilientPlan;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;

import java.util.Vector;

public class ResilientSequentialPlan extends SequentialPlan implements ResilientPlan {

    private Vector<PEEvacuationPlan> _evacVector = new Vector<PEEvacuationPlan>();
    public PEEvacuationPlan targetEvacPlan;

    public ResilientSequentialPlan(ResilientPlacement targetPlacement, Environment env, Context ctx) {
        super(targetPlacement, ctx);
        // The first entry describes the environment's placement at construction time, before any
        // operation in this plan.
        _evacVector.add(new SAResilientPlacement((ResilientPlacement) env.getPlacement(), ctx.getEnsembleId())
                .getCachedEvacuationPlan());
    }

    public PEEvacuationPlan getTargetEvacuationPlan() {
        return this.targetEvacPlan;
    }

    public void setTargetEvacPlan(PEEvacuationPlan evacPlan) {
        this.targetEvacPlan = evacPlan;
    }

    @Override
    public void addOperation(Operation op) {
        // Records no evacuation plan, so the vector can hold fewer entries than the plan has
        // operations.
        super.addOperation(op);
    }

    /*
     * Adds the operation and records the evacuation plan that goes with it.
     */
    public void addOperation(Operation op, PEEvacuationPlan evacPlan) {
        super.addOperation(op);
        this._evacVector.add(evacPlan);
    }

}

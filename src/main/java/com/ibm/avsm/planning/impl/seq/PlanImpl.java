/*
 * Base plan state shared by sequential plans: context, coverage, advisors, ordered handler lists
 * and operation filters, plus a process-wide unique plan id. The id, assigned once from a
 * synchronized static counter, defines equality, hashing and ordering. The completion, validation
 * and abort-policy queries are derived from getOperations and the context.
 */
package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.NoValidatingOperation;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.PlanCoverage;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.UrgentEvacuationContext;
import com.ibm.ensemble.common.handler.RegisteredHandler;
import com.ibm.ensemble.common.handler.StepInfo;
import com.ibm.ensemble.common.handler.StepStatus;
import com.ibm.ensemble.common.logging.LogUtilities;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.RegisteredOperationFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

public abstract class PlanImpl implements Plan {

    private static final String PLAN_ID_PREFIX = "PLAN_ID_";

    protected static Class<? extends PlanImpl> sCLASS = PlanImpl.class;
    protected static String CLASSNAME = sCLASS.getSimpleName() + "@#@";

    protected static Logger sLOGGER = Logger.getLogger("vsilogger");

    private String planId;
    private Context _ctx;
    private PlanCoverage _coverage;
    private Set<RegisteredAdvisor> raSet;
    private List<RegisteredHandler> rhPreOrderList;
    private List<RegisteredHandler> rhInversePreOrderList;
    private List<RegisteredHandler> rhPostOrderList;
    private List<RegisteredOperationFilter> rofOrderedList;

    /**
     * Copies field references, not copies of the collections, from another plan; the plan id is
     * not copied, so each plan keeps its own.
     */
    protected void inheritState(PlanImpl dummyPlan) {
        _ctx = dummyPlan.getContext();
        _coverage = dummyPlan.getPlanCoverage();
        raSet = dummyPlan.getAvailableAdvisors();
        rhPreOrderList = dummyPlan.getPreOrderedHandlers();
        rhInversePreOrderList = dummyPlan.getInversePreOrderedHandlers();
        rhPostOrderList = dummyPlan.getPostOrderedHandlers();
        rofOrderedList = dummyPlan.getOrderedOperationFilters();
    }

    /**
     * Returns a new list in reverse order, for example [h1, h2, h3] gives [h3, h2, h1]; the input
     * list is left unchanged.
     */
    private List<RegisteredHandler> reverseOrder(List<RegisteredHandler> list) {
        Stack<RegisteredHandler> stack = new Stack<RegisteredHandler>();
        List<RegisteredHandler> retList = new ArrayList<RegisteredHandler>();
        
        for (RegisteredHandler h : list) {
            stack.push(h);
        }
        
        while (!stack.empty()) {
            retList.add(stack.pop());
        }
        return retList;
    }

    @Override
    public PlanCoverage getPlanCoverage() {
        return _coverage;
    }

    @Override
    public Context getContext() {
        return _ctx;
    }

    public void setContext(Context ctx) {
        _ctx = ctx;
    }

    public void setPlanCoverage(PlanCoverage planCoverage) {
        _coverage = planCoverage;
    }

    public void setAvailableAdvisors(Set<RegisteredAdvisor> raSet) {
        this.raSet = raSet;
    }

    public Set<RegisteredAdvisor> getAvailableAdvisors() {
        return raSet;
    }

    public void setPreOrderedAvailableHandlers(List<RegisteredHandler> rhSet) {
        this.rhPreOrderList = rhSet;
        // The inverse list is rebuilt on each set, so the two lists stay in step; it is a separate
        // list, so later changes to the passed list do not reach it.
        rhInversePreOrderList = reverseOrder(rhPreOrderList);
    }

    public List<RegisteredHandler> getPreOrderedHandlers() {
        return rhPreOrderList;
    }

    public List<RegisteredHandler> getInversePreOrderedHandlers() {
        return rhInversePreOrderList;
    }

    public void setPostOrderedAvailableHandlers(List<RegisteredHandler> rhSet) {
        this.rhPostOrderList = rhSet;
    }

    public void setOrderedOperationFilters(List<RegisteredOperationFilter> rofList) {
        this.rofOrderedList = rofList;
    }

    public List<RegisteredHandler> getPostOrderedHandlers() {
        return rhPostOrderList;
    }

    public List<RegisteredOperationFilter> getOrderedOperationFilters() {
        return rofOrderedList;
    }

    /**
     * An empty plan counts as completed; any removed or interrupted operation makes it incomplete.
     */
    public boolean wasCompleted() {
        for (Operation nextOp : this.getOperations()) {
            // First make sure this operation wasn't removed from the plan
            if(nextOp.isRemoved()){
                return false;
            }
            StepInfo info = nextOp.getStepInfo();
            // TODO: See if there's cancel/pause as well
            if (StepStatus.INTERRUPTED.equals(info.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is called just after a plan is created. Do not call it from any other point in the code.
     */
    void setNextPlanId() {
        // Ids must be assigned only once, since equals, hashCode and compareTo depend on them.
        if (this.planId != null) {
            throw new RuntimeException("PlanId already set! " + this.planId);
        }
        this.planId = getNextPlanId();
        LogUtilities.addLogEntry("PlanId", this.planId);
    }

    /**
     * Synchronized on the class so concurrent plans never receive the same counter value.
     */
    static synchronized String getNextPlanId() {
        return PLAN_ID_PREFIX + planCounter++;
    }

    private static long planCounter = 0;

    @Override
    public String getPlanId() {
        return this.planId;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof Plan)) {
            return false;
        }
        // Two plans are equal exactly when their ids match, whatever their operations.
        return this.getPlanId().equals(((Plan) that).getPlanId());
    }

    @Override
    public int hashCode() {
        return this.getPlanId().hashCode();
    }
    
    @Override
    public boolean necessitatesValidation() {
        // True as soon as any operation is not a NoValidatingOperation; an empty plan needs no
        // validation.
        for (Operation nextOp : this.getOperations()) {
            if (!(nextOp instanceof NoValidatingOperation)) {
                return true;
            }
        }
        return false;   
    }

    @Override
    public int compareTo(Plan o) {
        if (o == null) {
            throw new RuntimeException(" invalid null parameter ");
        }
        // Ids share the prefix, so a shorter id has the smaller counter: PLAN_ID_9 before PLAN_ID_10.
        int byLength = Integer.compare(this.getPlanId().length(), o.getPlanId().length());
        // Ids of equal length are compared as strings, which orders them by counter value, for
        // example PLAN_ID_12 before PLAN_ID_31.
        return byLength != 0 ? byLength : this.getPlanId().compareTo(o.getPlanId());
    }

    /**
     * Only deploy and urgent-evacuation contexts can turn aborting off; any other context,
     * including null, gives true.
     */
    public boolean abortPlanOnFirstFailure() {
       if(this._ctx instanceof DeployContext){
           return 
              ((DeployContext)this._ctx).isAbortOnFirstFailure();
       }
       else if(_ctx instanceof UrgentEvacuationContext){
           return ((UrgentEvacuationContext)_ctx).isAbortOnFirstFailure();
       }
       return true;
    }
}

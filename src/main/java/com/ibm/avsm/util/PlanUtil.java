package com.ibm.avsm.util;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.SequentialPlan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers on plans: printing, operation parameters, and the resource reservation mark a plan
 * carries through its context.
 */
public class PlanUtil {

  private PlanUtil() {
  }

  /**
   * Lists the plan's operations in execution order, one a line, each with its server, source host
   * and target host.
   */
  public static String toString(Plan plan) {
    if (plan == null) {
      return "null plan";
    }
    List<Operation> ops = serializedOperations(plan);
    StringBuffer sb = new StringBuffer();
    sb.append("Plan id=" + plan.getPlanId() + " #operations=" + ops.size() + "\n");
    int step = 1;
    for (Operation op : ops) {
      Object target = paramValue(op, ParamNames.TRG_PE_PARAM);
      sb.append(step++ + ". " + op.getOpName()
          + " server=" + paramValue(op, ParamNames.VEID_PARAM)
          + " source=" + (op.getCurrentHost() == null ? "-" : op.getCurrentHost())
          + " target=" + (target == null ? "-" : target)
          + " status=" + op.getStatus() + "\n");
    }
    return sb.toString();
  }

  /**
   * Returns a new array holding firstParams followed by params; a null params counts as empty.
   */
  public static Parameter[] prependParams(Parameter[] params, Parameter... firstParams) {
    int restLength = (params == null) ? 0 : params.length;
    Parameter[] all = new Parameter[firstParams.length + restLength];
    System.arraycopy(firstParams, 0, all, 0, firstParams.length);
    if (restLength > 0) {
      System.arraycopy(params, 0, all, firstParams.length, restLength);
    }
    return all;
  }

  /**
   * Whether plans computed in the context reserve resources; false for a null context.
   */
  public static boolean isResourceReserved(Context planContext) {
    return planContext != null && planContext.isResourceReserving();
  }

  /**
   * Whether the plan is marked as reserving resources; false for a plan without context.
   */
  public static boolean isResourceReserved(Plan plan) {
    return plan != null && isResourceReserved(plan.getContext());
  }

  /**
   * Clears the plan's resource reservation mark.
   * 
   * @param mayAlreadyHaveBeenDone when false, a plan that is not marked is an error
   */
  public static void unMarkResourceReservation(Plan plan, boolean mayAlreadyHaveBeenDone) {
    if (!isResourceReserved(plan)) {
      if (mayAlreadyHaveBeenDone) {
        return;
      }
      throw new RuntimeException("Plan is not marked as resource reserving: " + (plan == null ? null : plan.getPlanId()));
    }
    plan.getContext().setResourceReserving(false);
  }

  private static List<Operation> serializedOperations(Plan plan) {
    if (plan instanceof ParallelPlan) {
      return ((ParallelPlan) plan).getSerializedOperations();
    }
    if (plan instanceof SequentialPlan) {
      return ((SequentialPlan) plan).getSerializedOperations();
    }
    return new ArrayList<Operation>(plan.getOperations());
  }

  private static Object paramValue(Operation op, String paramName) {
    try {
      Parameter p = op.getParam(paramName);
      return (p == null) ? null : p.getValue();
    }
    catch (NoSuchElementException e) {
      return null;
    }
  }
}

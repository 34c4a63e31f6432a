package com.ibm.avsm.planning.iface;

import java.util.List;
import java.util.Set;

/**
 * A plan whose steps may run in parallel: a prefix, nested core plans and a suffix.
 */
public interface ParallelPlan extends Plan {

  Set<ParallelPlan> getCorePlans();

  /**
   * @return whether this plan is the given plan or one of its nested core plans
   */
  boolean isAContainedCorePlan(ParallelPlan containingPlan);

  /**
   * @return all operations in execution order: prefix, core plans, suffix
   */
  List<Operation> getSerializedOperations();

  void setAssociatedTask(Object task);

  void setFullParallelism(boolean isFullyParallel);

  /**
   * Called when one of the plan's operations is cancelled.
   */
  void stepCancelled(Operation theOp);
}

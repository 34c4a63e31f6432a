package com.ibm.avsm.planning.iface;

/**
 * The context a plan is computed in: the job it serves, the ensemble it works on, whether the
 * computation holds the plan computation lock, and whether its plan reserves resources.
 */
public interface Context {

  IJobContext getJobContext();

  String getEnsembleId();

  boolean getComputationLockObtained();

  void setComputationLockObtained(boolean lockObtained);

  /**
   * Whether a plan computed in this context is a resource reserving one. A new context answers
   * true until {@link com.ibm.avsm.util.PlanUtil#unMarkResourceReservation} clears it.
   */
  boolean isResourceReserving();

  void setResourceReserving(boolean reserving);
}

package com.ibm.avsm.planning.iface;

import com.ibm.ensemble.common.handler.StepInfo;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.NoSuchElementException;

/**
 * A step of a {@link Plan}: an operation class, a name and named parameters, with the status the
 * scheduler gives it.
 */
public interface Operation {

  /**
   * Why the planner put the operation where it is in the plan.
   */
  enum SequencingRationale {
    PREFIX_IMMEDIATE,
    SUFFIX_SOURCE_ONLY,
    HEURISTIC_CHOICE,
    PERFORM_ABUSE,
    REVERSE_ABUSE
  }

  /**
   * Execution status of an operation.
   */
  enum OperationStatus {
    TO_BE_RUN,
    IMMEDIATE_RUN,
    IN_PROGRESS,
    COMPLETE_OK,
    FAILED_SAFE,
    FAILED_UNSAFE,
    STALE,
    CANCELLED
  }

  String getOpName();

  /**
   * @return the operation interface this operation is reported as
   */
  Class<? extends Operation> getOpClass();

  /**
   * @throws NoSuchElementException when the operation has no parameter of that name
   */
  Parameter getParam(String paramName) throws NoSuchElementException;

  Plan getContainingPlan();

  /**
   * @return the host the operation runs from, null when it has none (for example a placement)
   */
  PhysicalEntityID getCurrentHost();

  OperationStatus getStatus();

  /**
   * @return whether the operation is stale or cancelled
   */
  boolean isRemoved();

  /**
   * @return what execution reported for this operation, null before it ran
   */
  StepInfo getStepInfo();
}

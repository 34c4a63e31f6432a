package com.ibm.avsm.planning.iface;

import java.util.Set;

/**
 * A proposed way of breaking a {@link RelocationCycle}.
 */
public interface CycleResolution {

  enum CycleResolutionStatus {
    CREATED,
    SOLVED
  }

  RelocationCycle getCycle();

  /**
   * @return the proposed elements; null while none was added
   */
  Set<CycleResolutionElement> getProposedSolution();

  void addSolutionElement(CycleResolutionElement additionalElement);

  CycleResolutionStatus getStatus();

  void setStatus(CycleResolutionStatus newStatus);

  /**
   * @param maxElementNumber the largest acceptable number of elements, 0 or less for no limit
   * @throws UnbreakableCycleException when no acceptable solution exists
   */
  void improveSolution(CycleResolutionElement.ResolutionIntent hint, int maxElementNumber) throws UnbreakableCycleException;
}

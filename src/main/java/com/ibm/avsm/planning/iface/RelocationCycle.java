package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A set of virtual entities that block each other from reaching their targets.
 */
public interface RelocationCycle {

  enum DeadlockCause {
    UNKNOWN
  }

  Set<VirtualEntityID> getDeadlockMembers();

  DeadlockCause getDeadlockCause();

  /**
   * @return the sub-cycles caused by anti-collocation advice; may be null
   */
  Set<RelocationCycle> getAntiCollocationCycles();

  CycleResolution getCycleResolution();

  AdviceRepository getRelatedAdviceRepository();

  Environment getRelatedEnvironment();
}

package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Chooses the operation that moves a virtual entity from one placement to another.
 */
public interface OperationSelector {

  /**
   * @return the operation, or null when the entity does not change
   */
  Operation selectOperation(Environment env, Placement currPlacement, Placement nextPlacement, VirtualEntityID veID,
      Operation.SequencingRationale rationale);
}

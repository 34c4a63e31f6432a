package com.ibm.avsm.planning.iface;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * One step of a {@link CycleResolution}: a virtual entity with its current host, its target host
 * and, for a third-party relocation, the host it goes to in between.
 */
public interface CycleResolutionElement {

  enum ResolutionType {
    THIRD_PARTY_RELOCATION
  }

  /**
   * A hint on how a resolution should be improved.
   */
  enum ResolutionIntent {
  }

  ResolutionType getResolutionType();

  VirtualEntityID getVeId();

  PhysicalEntityID getCurrentPeId();

  PhysicalEntityID getTargetPeId();

  PhysicalEntityID getThirdPartyPeId();
}

/*
 * Advice element for a set of virtual entities that adds no state of its own. Each constructor
 * fixes the element type to PREFER_TO_COLLOCATE_AE and passes the remaining arguments to the
 * virtual-entity base class.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.PreferToCollocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

public class SAPreferToCollocateAdviceElement extends SAVirtualEntityAdviceElement implements PreferToCollocateAdviceElement {
  
  
  /**
   * Takes an existing element ID and advice ID, and passes both upward together with the fixed
   * type.
   */
  protected SAPreferToCollocateAdviceElement(
      AdviceElementID aeID,
      AdviceID adviceid,
      AdviceRigorType rigor,
      AdvisorID advisorid,
      Set<VirtualEntityID> assocVEs,
      String reason
      ) {
    super(aeID, AdviceElementType.PREFER_TO_COLLOCATE_AE, adviceid, rigor, advisorid, assocVEs, reason);
  }
  
  /**
   * Omits the element and advice IDs and passes only the type, rigor, advisor, entities and reason
   * upward.
   */
  public SAPreferToCollocateAdviceElement(AdviceRigorType rigor, AdvisorID advisorid, 
      Set<VirtualEntityID> assocVEs,
      String reason) {
    super(AdviceElementType.PREFER_TO_COLLOCATE_AE, rigor, advisorid, assocVEs, reason);
  }

}

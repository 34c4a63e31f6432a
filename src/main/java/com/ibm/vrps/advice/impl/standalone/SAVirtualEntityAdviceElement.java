/*
 * Base for advice elements about virtual entities. Both constructors forward to SAAdviceElement
 * with null in the argument between the advisor ID and the virtual-entity set. Subclasses
 * therefore supply only the element type and the shared fields.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * Abstract advice element type for advice elements generated for virtual entities. 
 */
public abstract class SAVirtualEntityAdviceElement extends SAAdviceElement {

  /**
   * Used when the element and advice IDs already exist; subclasses reach it from their protected
   * constructors.
   */
  protected SAVirtualEntityAdviceElement( 
      AdviceElementID aeID,
      AdviceElementType type,
      AdviceID adviceid,
      AdviceRigorType rigor,
      AdvisorID advisorid,
      Set<VirtualEntityID> assocVEs, 
      String reason ){
    super(aeID, type, adviceid, rigor, advisorid, null, assocVEs, reason);
  }
  
  public SAVirtualEntityAdviceElement(AdviceElementType type, AdviceRigorType rigor, AdvisorID advisorid, 
                                      Set<VirtualEntityID> assocVEs,
                                      String reason ){
    super(type, rigor, advisorid, null, assocVEs, reason );
  }
  
  
  /**
   * Adds nothing, so the text comes wholly from SAAdviceElement.
   */
  @Override
  public String toString() {
    return super.toString();
  }
}

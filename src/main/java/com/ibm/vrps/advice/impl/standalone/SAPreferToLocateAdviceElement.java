/*
 * Advice element that pairs a set of virtual entities with an ordered list of cost-valued IDs,
 * alongside the rigor, advisor and reason kept by the virtual-entity base class. Both constructors
 * fix the type to PREFER_TO_LOCATE_AE and copy the given list. The getter hands out a read-only
 * view of that copy.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.PreferToLocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SAPreferToLocateAdviceElement extends SAVirtualEntityAdviceElement implements PreferToLocateAdviceElement {

  /**
   * Private copy of the caller's list, keeping its order and duplicates. A null list makes the
   * ArrayList copy throw NullPointerException, so no element is built.
   */
  private List<CostValuedID> _cvidList;

  protected SAPreferToLocateAdviceElement(
      AdviceElementID aeID,
      AdviceID adviceid,
      AdviceRigorType rigor,
      AdvisorID advisorid,
      Set<VirtualEntityID> assocVEs,
      String reason, 
      List<CostValuedID> cvidList) {
    super( aeID, AdviceElementType.PREFER_TO_LOCATE_AE, adviceid, rigor, advisorid, assocVEs, reason);
    this._cvidList = new ArrayList<CostValuedID>(cvidList);
  }

  public SAPreferToLocateAdviceElement(AdviceRigorType rigor, AdvisorID advisorid, 
      Set<PhysicalEntityID> assocPEs, 
      Set<VirtualEntityID> assocVEs,      
      String reason,
      List<CostValuedID> cvidList) {
    super(AdviceElementType.PREFER_TO_LOCATE_AE, rigor, advisorid, assocVEs, reason);
    this._cvidList = new ArrayList<CostValuedID>(cvidList);
  }


  /**
   * Callers cannot modify the returned view. Because the view wraps this object's copy, later
   * changes to the list first passed in never appear here.
   */
  public List<CostValuedID> getCostValuedPEList() {
    return Collections.unmodifiableList(_cvidList);
  }


}

/*
 * Builds a placement adapter stack in which a LockFirstMetaAdapter, given a validation engine that
 * uses VRPSAdviceElementValidator, wraps a new APC placement adapter. The base class builds the
 * stack and forwards each computePlacement call to it.
 */
package com.ibm.vrps.placement.adapter.impl.stacked;

import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.placement.adapter.impl.apc.APCPlacementAdapter;
import com.ibm.vrps.placement.adapter.meta.LockFirstMetaAdapter;
import com.ibm.vrps.validation.impl.SimpleValidationEngine;
import com.ibm.vrps.validation.impl.VRPSAdviceElementValidator;

/**
 * A stacked placement adapter that wraps the APC Placement Adapter in a LockFirstMetaAdapter.
 * 
 *
 */
public class LockFirstAPCStackedPlacementAdapter  extends StackedPlacementAdapterBase implements
PlacementAdapter {
  /**
   * Called once from the base class constructor, so each instance gets its own new stack.
   */
  @Override
  protected PlacementAdapter constructPlacmentAdapterStack (){
    ValidationEngine valEng = new SimpleValidationEngine(new VRPSAdviceElementValidator());
    PlacementAdapter plAd = new APCPlacementAdapter();
    return new LockFirstMetaAdapter(valEng, plAd);
  }
}

/*
 * Abstract placement adapter that builds its adapter stack once, when it is constructed, and hands
 * every computePlacement call straight to that stack.
 */
package com.ibm.vrps.placement.adapter.impl.stacked;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;

import java.util.Set;

public abstract class StackedPlacementAdapterBase implements PlacementAdapter {
  protected PlacementAdapter  _placementAdapterStack;
  
  public StackedPlacementAdapterBase () {
    // This abstract call runs inside the base constructor, before any subclass field initializers,
    // so implementations must not depend on subclass instance fields.
    _placementAdapterStack = constructPlacmentAdapterStack();
  }
  protected abstract PlacementAdapter constructPlacmentAdapterStack();
  
  @Override
  public Placement computePlacement (IJobContext jobContext,
                                     AdviceRepository ar,
                                     Environment env,
                                     int priority,
                                     Set<IPlacementService.OptimizationGoal> optimizationGoals) {
    // All arguments pass through unchanged, and the stack's result is returned as is.
    return _placementAdapterStack.computePlacement (jobContext, ar, env, priority, optimizationGoals);
  }
}

package com.ibm.vrps.placement.adapter.meta;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;

import java.util.Set;

/**
 * 
 * A base class for implementing a meta-adapter, which is a {@link PlacementAdapter}
 * that uses (or leverages) another (or inner) {@link PlacementAdapter}.
 * 
 */

public abstract class BaseMetaAdapter implements PlacementAdapter {

	/**
	 * Subclasses delegate to this adapter. The constructor guarantees it is non-null, so
	 * subclasses do not need to check it.
	 */
	protected PlacementAdapter _innerAdapter;
	
	protected BaseMetaAdapter(PlacementAdapter innerAdapter) {
		
		// A null inner adapter is rejected here, at construction, rather than failing later on the
		// first delegated call.
		if (innerAdapter == null) {
			throw new RuntimeException("The inner adapter cannot be NULL");
		}

		_innerAdapter = innerAdapter;
	}
	
	/**
	 * A default implementation - throw an exception.  Concrete meta-adapters
	 * that override this method have to be explicit about whether they call
	 * the inherited behavior.
	 */
	@Override
	public Placement computePlacement(IJobContext jobContext, AdviceRepository ar,
					Environment env, int priority,
					Set<IPlacementService.OptimizationGoal> optimizationGoals) {
		// Reached only if a subclass does not override this method, or explicitly calls the
		// inherited version.
		throw new RuntimeException("No default behavior for meta-adapters!");
	}
}

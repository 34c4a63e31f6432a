package com.ibm.vrps.placement.adapter.meta;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * A {@link PlacementAdapter} that uses an inner adapter.
 * 
 * The algorithm follows the following steps:
 * - Get all 'soft-locks' LockedVirtualEntityAdviceElement in the 
 *   supplied AdviceRepository.
 * - Phase I: Hard-lock VEs that have soft-locked LockedVirtualEntityAdviceElements
 *            and re-solve the placement problem, using the inner adapter.
 * - Phase II: Validate the resultant placement "as-is."  If a valid placement
 *             cannot be found, solve the placement problem with no inferred 
 *             locks.
 */

public class LockFirstMetaAdapter extends BaseMetaAdapter
		        implements PlacementAdapter {

	protected ValidationEngine _valEng;

	/**
	 * The advisor id and reason tag the inferred lock so it can be told apart from advice already
	 * in the repository.
	 */
	protected final AdvisorID _advisorId = new SAAdvisorID("LOCK_FIRST_META_ADAPTER");
	protected final String _reason = "[Soft] locked first attempt";
	
	protected IAdviceElementFactoryService _aefs;
	
	/**
	 * Construct a {@link LockFirstMetaAdapter} using the prescribed 
	 * {@link ValidationEngine} and {@link PlacementAdapter}.
	 * 
	 * @param valEng the {@link ValidationEngine}
	 * @param innerAdapter the {@link PlacementAdapter}
	 */
	public LockFirstMetaAdapter(ValidationEngine valEng,
			                    PlacementAdapter innerAdapter) {

		super(innerAdapter);
		
		if (valEng == null) {
			throw new RuntimeException("The Validation Engine cannot be NULL");
		}

		_valEng = valEng;
		_aefs = ServicesFactory.getAdviceElementFactory();
	}

	/**
	 * Compute a placement by solving the placement problem.
	 * 
	 * @param jobContext the {@link IJobContext} to solve the placement for
	 * @param ar the {@link AdviceRepository} to use
	 * @param env the {@link Environment} to use
	 * @param priority the priority at which to use the placement advice
	 * @param optimizationGoals set of optimization goals
	 * 
	 * @return the {@link Placement}
	 */
	@Override
	public Placement computePlacement(IJobContext jobContext, AdviceRepository ar,
									  Environment env, int priority,
									  Set<IPlacementService.OptimizationGoal> optimizationGoals) {
		
		// Get all soft-locks.
		Set<VirtualEntityID> softLockedVEIDs = getSoftLockedVEIDs(ar);
		
		// Lock all the soft-locks and re-solve.
		Dumper.dump("LockFirst PHASE I - Hard locking all soft-locked VEs");
		// The inferred lock goes into saar rather than ar. This keeps ar free of it for the
		// validation and phase II steps.
		SAAdviceRepository saar = new SAAdviceRepository(ar);
		// A single REQUIRE element covers every soft-locked VE.
		AdviceElement lockedAE = _aefs.getLockedVirtualEntityAE(AdviceRigorType.REQUIRE,
								 _advisorId, softLockedVEIDs, _reason);
		saar.install(lockedAE);

		// Compute the placement.
		Placement p = _innerAdapter.computePlacement(jobContext, 
				                        saar, env, priority, optimizationGoals);

		if (!JobUtilities.areRelocationsAllowed(jobContext)) {
			/*
			 * If relocations are not allowed, return without running
			 * the second phase.
			 */
			Dumper.dump("LockFirst OVERRIDE - relocations are not " + 
						"authorized, return the PHASE I placement");
			return p;
		}

		// See if valid.
		boolean valid = true;
		try {
			// The check runs against the original repository ar, not saar. The inferred REQUIRE
			// lock is therefore not judged, and the soft locks count only at their WANT rigor.
			_valEng.validatePlacementByAdviceElements(p, env,
					ar.getAdviceElements(null, null, null, null), true);
		} catch (InvalidPlacementException ipe) {
			// Any invalid result leads to phase II. The phase II placement is returned without
			// being validated.
			valid = false;
		}

		// Return if valid.
		if (valid) {
			return p;
		}

		Dumper.dump("LockFirst PHASE II - Solve as-is");
		
		// Re-solve with the original advice, without the inferred locks.
		p = _innerAdapter.computePlacement(jobContext, ar, env, priority, optimizationGoals);
		
		return p;
	}
	
	/**
	 * Get all the soft-locked VEIDs from the supplied 
	 * {@link AdviceRepository}. 
	 * 
	 * @param ar the {@link AdviceRepository}
	 * 
	 * @return the set of soft-locked VEs
	 */
	protected Set<VirtualEntityID> getSoftLockedVEIDs(AdviceRepository ar) {
		
		// A VE named by several soft-lock elements appears once. The set is empty when there are
		// none.
		Set<VirtualEntityID> retVEIDs = new HashSet<VirtualEntityID>();
		
		// Only LOCKED_VE_AE elements with WANT rigor count as soft locks. Locks that are already
		// REQUIRE in ar are hard and are left alone.
		Set<AdviceElement> softLockedAEs = 
			ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.LOCKED_VE_AE),
								 null, null, null,
								 SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.WANT));

		for (AdviceElement ae : softLockedAEs) {
			retVEIDs.addAll(ae.getVirtualEntityIDs());
		}
		
		return retVEIDs;
	}
}

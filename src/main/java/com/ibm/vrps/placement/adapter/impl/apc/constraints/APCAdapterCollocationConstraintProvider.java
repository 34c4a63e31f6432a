/*
 * Answers whether two virtual entities may share a physical host, using MAY_NOT_COLLOCATE advice
 * read from the advice repository once, in the constructor. buildAntiCollocationPairs turns each
 * element's VE set into unordered pairs stored in _antiColPairs. canVMxCollocateOnPMWithVMy maps
 * both names to IDs and refuses exactly the pairs found there. Any pair not named by advice is
 * allowed.
 */
package com.ibm.vrps.placement.adapter.impl.apc.constraints;

import com.ibm.apc.controller.constraintprovider.APCVVCollocationConstraintProvider;
import com.ibm.apc.helpers.thingstate.APCThingState;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.collections.pair.Pair;
import com.ibm.hcup.util.collections.pair.UnorderedPair;
import com.ibm.vespa.util.nym.VSPPolyonymous;
import com.ibm.vespa.util.token.VSPToken;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/*
 * Constraint provider on colocation
 * 
 * TO-DO: PERFORMANCE - build separate maps: transactional will be faster / less memory than lazy
 */
public class APCAdapterCollocationConstraintProvider
        extends APCAdapterConstraintProviderBase
        implements APCVVCollocationConstraintProvider {

    // ------------------------------------------
    // protected static final fields
    // ------------------------------------------
	protected final static int COLLOCATION_OK = 1;
	/**
	 * These are returned as float scores, so 1.0 means allowed and 0.0 means forbidden.
	 */
	protected final static int COLLOCATION_FORBIDDEN = 0;
    // ------------------------------------------
    // public static final fields
    // ------------------------------------------
    public final static String PROVIDER_NAME = APCAdapterCollocationConstraintProvider.class.getSimpleName();

	/**
	 * Filled only by buildAntiCollocationPairs, so a lookup matches only if UnorderedPair's equals
	 * and hashCode agree with the pairs that Pair.pairMembers builds with PairType.UNORDERED.
	 */
	protected Set<Pair<VirtualEntityID, VirtualEntityID>> _antiColPairs;

	public APCAdapterCollocationConstraintProvider(Environment env, AdviceRepository ar, int priority, int originID) {
		super(PROVIDER_NAME, env, ar, priority, originID);
		buildAntiCollocationPairs();
	}

	protected void buildAntiCollocationPairs() {
		_antiColPairs = new HashSet<Pair<VirtualEntityID,VirtualEntityID>>();
		Set<AdviceElementType> aeTypeSet = SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAY_NOT_COLLOCATE_AE);
		Set<AdviceElement> aeSet = _ar.getAdviceElements(aeTypeSet, null, null, null);
		Iterator<AdviceElement> aeIter = aeSet.iterator();
		while(aeIter.hasNext()) {
			AdviceElement ae = aeIter.next();
			// Each element contributes the pairs built from its VE set, and addAll into the
			// HashSet drops pairs already added by another element.
			_antiColPairs.addAll(Pair.pairMembers(Pair.PairType.UNORDERED, ae.getVirtualEntityIDs()));
		}
	}

	/*
	 * Placement CP: all specified anti-colocations blocked
	 * Add: rank / affinity support?
	 */
    @Override
    public float canVMxCollocateOnPMWithVMy(VSPToken token, VSPPolyonymous<String> vmxName, VSPPolyonymous<String> vmyName, APCThingState state) {
    	
    	VirtualEntityID veID1 = this.nameToVEID(vmxName);
    	VirtualEntityID veID2 = this.nameToVEID(vmyName);
    	
		String trace = "@@APC CP-COLLOCATION@@" + " " + PROVIDER_NAME + ":" + " Can VE-" + veID1.toString() + " be co-located with VE-" + veID2.toString() + "? ";
		// Looked up as an UnorderedPair to match the PairType.UNORDERED pairs stored by
		// buildAntiCollocationPairs.
		UnorderedPair<VirtualEntityID, VirtualEntityID> pair = new UnorderedPair<VirtualEntityID, VirtualEntityID>(veID1, veID2);

		if (_antiColPairs.contains(pair)) {
			__logger.info(trace + "NO (anti-collocated)");
			return COLLOCATION_FORBIDDEN;
		}

		__logger.info(trace + "YES");
		return COLLOCATION_OK;
    }
}

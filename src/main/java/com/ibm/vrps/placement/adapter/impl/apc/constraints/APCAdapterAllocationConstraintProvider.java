/*
 * Answers whether a virtual entity may be placed on a physical entity, using location advice read
 * from the advice repository once, when the provider is constructed. constructMaps turns
 * MAY_NOT_LOCATE elements into per-VE forbidden PE sets and MAY_ONLY_LOCATE elements into per-VE
 * allowed PE sets. canVMxRunAboveY then checks both maps, after converting the names it receives
 * to IDs through the base class. Because refresh in the base class does nothing, advice added
 * later is not seen by this instance.
 */
package com.ibm.vrps.placement.adapter.impl.apc.constraints;

import com.ibm.apc.controller.constraintprovider.APCVVAllocationConstraintProvider;
import com.ibm.apc.helpers.thingstate.APCThingState;
import com.ibm.hcup.util.collections.GenericSetMap;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vespa.util.nym.VSPPolyonymous;
import com.ibm.vespa.util.token.VSPToken;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class APCAdapterAllocationConstraintProvider
        extends APCAdapterConstraintProviderBase
        implements APCVVAllocationConstraintProvider {

    // ------------------------------------------
    // static final fields
    // ------------------------------------------
    public final static String PROVIDER_NAME = APCAdapterAllocationConstraintProvider.class.getSimpleName();

    /**
     * These are returned as the float score from canVMxRunAboveY, so an allowed location gives 1.0
     * and a forbidden one gives 0.0.
     */
    protected final static int LOCATION_OK = 1;
    protected final static int LOCATION_FORBIDDEN = 0;

    // ------------------------------------------
    // protected fields
    // ------------------------------------------

	// TO-DO: use of both maps is pretty convoluted, redo this (encapsulate these maps into a common object)
	protected SetMap<VirtualEntityID, PhysicalEntityID> _antiLocMap;
	/**
	 * _antiLocMap above holds the PEs a VE must avoid; this map holds the only PEs a VE may use,
	 * and a VE with no entry here is not pinned at all.
	 */
	protected Map<VirtualEntityID, Set<PhysicalEntityID>> _pinMap;

	// -----------------------
	// ---- Constructors. ----
	// -----------------------
	public APCAdapterAllocationConstraintProvider(Environment env, AdviceRepository ar, int priority, int originID ) {
		super(PROVIDER_NAME, env, ar, priority, originID );
		// The maps are filled here, after super has set _ar, which constructMaps reads.
		constructMaps();
	}

	// ---------------------------------------------------
	// ---- protected methods. ----
	// ---------------------------------------------------
	protected void constructMaps() {
		_antiLocMap = new GenericSetMap<VirtualEntityID, PhysicalEntityID>();
		_pinMap = new HashMap<VirtualEntityID, Set<PhysicalEntityID>>();
		Set<AdviceElementType> aeTypeSet = SetUtil.setOf(AdviceElementType.class,
								            AdviceElementType.MAY_NOT_LOCATE_AE,
						                    AdviceElementType.MAY_ONLY_LOCATE_AE);

		Set<AdviceElement> aeSet = _ar.getAdviceElements(aeTypeSet,null,null, null);

		Set<VirtualEntityID> veIDSet = null;
		for (AdviceElement ae : aeSet)
		{
			switch ( ae.getAdviceElementType() )
			{
			case MAY_NOT_LOCATE_AE:
				Set<PhysicalEntityID> forbiddenPEIDs = ae.getPhysicalEntityIDs();
				veIDSet = ae.getVirtualEntityIDs();
				for (VirtualEntityID veID : veIDSet)
				{
					_antiLocMap.setAddAll(veID, forbiddenPEIDs);
				}
				break;

			case MAY_ONLY_LOCATE_AE:
				// Every PE of the element is kept as a pin, so the VE may go to any of them.
				Set<PhysicalEntityID> pinnedToPEIDs = ae.getPhysicalEntityIDs();
				veIDSet = ae.getVirtualEntityIDs();
				for (VirtualEntityID veID : veIDSet)
				{
					// put replaces any earlier entry, so if several MAY_ONLY_LOCATE elements name
					// the same VE, only the last one iterated decides its pins.
					_pinMap.put(veID, pinnedToPEIDs);
				}
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Alloc CP: all specified anti-locations and pins enforced
	 * TO-DO: allocation must take into account VE moves??
	 */
	@Override
	public float canVMxRunAboveY(VSPToken token, VSPPolyonymous<String> vmName, VSPPolyonymous<String> peName, APCThingState state)
	{
		// Anti-location is checked before pins, so a PE that is both pinned and forbidden is
		// refused. For example, with pins {P1, P2} and anti-location {P2}, P2 gives 0 from step 1,
		// P3 gives 0 from step 2, and P1 gives 1.
		VirtualEntityID veID = nameToVEID(vmName);
		PhysicalEntityID peID = nameToPEID(peName);
		String trace = "@@APC CP-LOCATION@@" + " " + PROVIDER_NAME + ":" +" Can VE-" + veID.toString() + " be located in PE-" + peID.toString() + "? ";

		// 1. check anti-location
		if (_antiLocMap.setContains( veID, peID ) )
		{
			__logger.info(trace + "NO (anti-location)");
			return LOCATION_FORBIDDEN;
		}

		// 2. check if pinned to another host
		Set<PhysicalEntityID> pinnedToPEIDs = _pinMap.get(veID);
		if (pinnedToPEIDs != null && !pinnedToPEIDs.contains(peID))
		{
			__logger.info(trace + "NO (pinned to PE-" + pinnedToPEIDs.toString() + ")");
			return LOCATION_FORBIDDEN;
		}

		__logger.info(trace + "YES");
		return LOCATION_OK;
	}
}

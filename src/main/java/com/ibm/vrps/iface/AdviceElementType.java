package com.ibm.vrps.iface;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ExpectedResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.ae.iface.LockedVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MaxCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.MaximumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MayCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.MustCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MustPlaceVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.MustUnplaceVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityPreferenceAdviceElement;
import com.ibm.vrps.ae.iface.PreferToCollocateAdviceElement;
import com.ibm.vrps.ae.iface.PreferToLocateAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.VEContextAdviceElement;

/**
 * The kinds of advice element. Each kind names the advice element interface its elements
 * implement. OTHER_AE covers the elements with no kind of their own (utility function, mobility
 * cost, energy data); its interface is AdviceElement itself.
 */
public enum AdviceElementType {

	MIN_DEMAND_AE(MinimumResourceDemandAdviceElement.class),
	MAX_DEMAND_AE(MaximumResourceDemandAdviceElement.class),
	EXPECTED_DEMAND_AE(ExpectedResourceDemandAdviceElement.class),
	RESIDUAL_CAPACITY_AE(ResidualCapacityAdviceElement.class),
	PE_CAPABILITY_AE(PhysicalEntityCapabilityAdviceElement.class),
	PE_PREFERENCE_AE(PhysicalEntityPreferenceAdviceElement.class),
	FROZEN_PE_AE(FrozenPhysicalEntityAdviceElement.class),
	MAY_NOT_LOCATE_AE(MayNotLocateAdviceElement.class),
	MAY_ONLY_LOCATE_AE(MayOnlyLocateAdviceElement.class),
	PREFER_TO_LOCATE_AE(PreferToLocateAdviceElement.class),
	MUST_COLLOCATE_AE(MustCollocateAdviceElement.class),
	PREFER_TO_COLLOCATE_AE(PreferToCollocateAdviceElement.class),
	MAY_NOT_COLLOCATE_AE(MayNotCollocateAdviceElement.class),
	LOCKED_VE_AE(LockedVirtualEntityAdviceElement.class),
	RESILIENT_VE_AE(ResilientVirtualEntityAdviceElement.class),
	VE_PLACEMENT_AE(MustPlaceVirtualEntityAdviceElement.class),
	VE_UNPLACEMENT_AE(MustUnplaceVirtualEntityAdviceElement.class),
	VE_CONTEXT_AE(VEContextAdviceElement.class),
	MAX_COLLOCATE_CTX_AE(MaxCollocateContextAdviceElement.class),
	MAY_COLLOCATE_CTX_AE(MayCollocateContextAdviceElement.class),
	MAY_NOT_COLLOCATE_CTX_AE(MayNotCollocateContextAdviceElement.class),
	OTHER_AE(AdviceElement.class);

	private final Class<? extends AdviceElement> _aeClass;

	private AdviceElementType(Class<? extends AdviceElement> aeClass) {
		_aeClass = aeClass;
	}

	/**
	 * Returns the advice element interface of this kind.
	 */
	@SuppressWarnings("unchecked")
	public <T extends AdviceElement> Class<T> getAETypeClass() {
		return (Class<T>) _aeClass;
	}

	/**
	 * Returns the kind whose interface the given class or interface is, or extends most closely,
	 * for example MIN_DEMAND_AE for MinimumResourceDemandAdviceElement and OTHER_AE for an advice
	 * element interface with no kind of its own. Returns null for a class that is no advice
	 * element.
	 */
	public static AdviceElementType getAETypeOfClass(Class<?> aeClass) {
		AdviceElementType found = null;
		for (AdviceElementType type : values()) {
			if (type._aeClass.isAssignableFrom(aeClass)
					&& (found == null || found._aeClass.isAssignableFrom(type._aeClass))) {
				found = type;
			}
		}
		return found;
	}
}

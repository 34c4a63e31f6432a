/*
 * Builds a shadow virtual entity that protects one or more other entities. Its ID comes from a
 * class-wide counter plus the protected IDs. Both constructors compute that ID before the
 * superclass is built, then copy the protected IDs into the instance's own set. getShadowedVEs
 * hands that set out only as a fresh copy, so callers cannot change it.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntity;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.iface.SimpleShadowVE;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SimpleShadowImpl extends SAVirtualEntity implements SimpleShadowVE {
	private static final String SHADOW_ID_PREFIX = "SHAD_#";
	private static final String SHADOW_ID_SEPARATOR = "_S_";
	
	/**
	 * Shared by all instances and touched only inside the synchronized static ID generators, so
	 * concurrent constructions draw distinct numbers.
	 */
	private static int shadowCounter = 0;
	private Set<VirtualEntityID> protectedVeIds = new HashSet<VirtualEntityID>();

	public SimpleShadowImpl(VirtualEntityID protectedVeId) {
		super(new SAVirtualEntityID(generateShadowID(protectedVeId)), new SAVirtualEntityID("SimpleShadowGroup"), -1, new HashMap(),
				true);
		addProtectedVEs(protectedVeId);
	}

	public SimpleShadowImpl(Set<VirtualEntityID> currentShadowedSet) {
		super(new SAVirtualEntityID(generateShadowID(currentShadowedSet)), new SAVirtualEntityID("SimpleShadowGroup"), -1, new HashMap(),
				true);
		addProtectedVEs(currentShadowedSet);
	}

	private void addProtectedVEs(VirtualEntityID protectedVeId) {
		protectedVeIds.add(protectedVeId);
	}

	private void addProtectedVEs(Set<VirtualEntityID> protectedVeIds) {
		this.protectedVeIds.addAll(protectedVeIds);
	}

	public Set<VirtualEntityID> getShadowedVEs() {
		return new HashSet<VirtualEntityID>(protectedVeIds);
	}
	
	private static synchronized String generateShadowID(VirtualEntityID currentShadowed) {
		Set<VirtualEntityID> set = new HashSet<VirtualEntityID>();
		set.add(currentShadowed);
		return generateShadowID(set);
	}

	/**
	 * The counter is used once per call, on the first element. For IDs A then B with the counter
	 * at 3, the result is SHAD_#3_S_A_S_B, in the set's iteration order. An empty set yields an
	 * empty string and leaves the counter unchanged.
	 */
	private static synchronized String generateShadowID(Set<VirtualEntityID> currentShadowedSet) {
		StringBuffer sb = new StringBuffer();
		for (VirtualEntityID nextVeId : currentShadowedSet) {
			if (sb.length() == 0) {
				sb.append(SHADOW_ID_PREFIX + shadowCounter++);
			}
			sb.append(SHADOW_ID_SEPARATOR + nextVeId);
		}

		return sb.toString();
	}
	
	public String toString() {
		return super.toString() + " protectedVeIds=" + SetUtil.stringify(protectedVeIds, " / ");
	}
	
	
}

package com.ibm.vrps.iface;

import java.util.Set;

/**
 * Where each protected virtual entity goes when its host fails.
 */
public interface PEEvacuationPlan {

	Set<VirtualEntityID> getProtectedVEs();

	/**
	 * @return the target host of the virtual entity, or null when it is not protected
	 */
	PhysicalEntityID getRelocationTarget(VirtualEntityID veId);
}

package com.ibm.vrps.iface;

import com.ibm.vrps.ae.iface.AdviceElement;

import java.util.Set;

/**
 * Holds advice elements and selects them by filters. A null filter matches everything; values
 * within one filter are ORed and separate filters are ANDed.
 */
public interface AdviceRepository {

	Set<AdviceElement> getAdviceElements(Set<AdviceElementType> aeTypes,
			Set<VirtualEntityID> VEIDs, Set<PhysicalEntityID> PEIDs,
			Set<AdvisorID> advisorIDs);

	Set<AdviceElement> getAdviceElements(Set<AdviceElementType> aeTypes,
			Set<VirtualEntityID> VEIDs, Set<PhysicalEntityID> PEIDs,
			Set<AdvisorID> advisorIDs, Set<AdviceRigorType> arTypes);
}

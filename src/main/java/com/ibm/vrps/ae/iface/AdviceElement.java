package com.ibm.vrps.ae.iface;

import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * One piece of advice from an advisor about the placement of virtual entities on physical
 * entities.
 */
public interface AdviceElement {

	AdviceElementID getAdviceElementID();

	AdviceElementType getAdviceElementType();

	AdviceRigorType getAdviceRigor();

	AdvisorID getAdvisorID();

	/** The physical entities the advice is about, never null. */
	Set<PhysicalEntityID> getPhysicalEntityIDs();

	/** The virtual entities the advice is about, never null. */
	Set<VirtualEntityID> getVirtualEntityIDs();

	String getReason();
}

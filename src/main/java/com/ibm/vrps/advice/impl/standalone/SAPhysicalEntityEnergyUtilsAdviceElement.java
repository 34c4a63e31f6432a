package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.ae.iface.PhysicalEntityEnergyUtilsAdviceElement;
import com.ibm.vrps.iface.AdviceElementID;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceID;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.IHostPowerData;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.Set;

/**
 * SAPhysicalEntityEnergyUtilsAdviceElement class carries the host power data
 * for the associated physical entities.
 *
 */
public class SAPhysicalEntityEnergyUtilsAdviceElement extends SAPhysicalEntityAdviceElement implements PhysicalEntityEnergyUtilsAdviceElement {

	/**
	 * Package-private, and stored as the given reference with no copy and no null check, so
	 * getPowerData returns the same object the caller passed in.
	 */
	IHostPowerData powerData;

	/**
	 * Fixes the type to OTHER_AE. Like the protected form below, it stores powerData only after
	 * the superclass constructor returns.
	 */
	public SAPhysicalEntityEnergyUtilsAdviceElement(AdviceRigorType rigor,
			AdvisorID advisorid, Set<PhysicalEntityID> assocPEs, String reason,
			IHostPowerData powerData) {
		super(AdviceElementType.OTHER_AE, rigor, advisorid, assocPEs,
				reason);
		this.powerData = powerData;
	}

	/**
	 * Takes an element ID and an advice ID that already exist. Otherwise it is the same as the
	 * public constructor, and the type is still OTHER_AE.
	 */
	protected SAPhysicalEntityEnergyUtilsAdviceElement(AdviceElementID aeID,
			AdviceID adviceid, AdviceRigorType rigor, AdvisorID advisorid,
			Set<PhysicalEntityID> assocPEs, String reason,
			IHostPowerData powerData) {
		super(aeID, AdviceElementType.OTHER_AE, adviceid, rigor, advisorid,
				assocPEs, reason);
		this.powerData = powerData;
	}

	public IHostPowerData getPowerData() {
		return powerData;
	}

}

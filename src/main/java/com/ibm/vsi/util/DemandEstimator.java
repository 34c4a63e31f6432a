package com.ibm.vsi.util;

import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.recommendations.impl.RecommendationUtils;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Collections;
import java.util.Set;

/**
 * Estimates the resources a virtual server reserves on its host, from the reservations the
 * inventory states for it.
 */
public class DemandEstimator {

	/**
	 * The reservation demand of the server: RecommendationUtils.getTotalVSReservation of the
	 * server alone (the server must be one of the ensemble's). A server whose id is in
	 * noPlacingVEIDs is not to be placed and reserves nothing: every value is 0.
	 */
	public static ResourceValues computeResourceReservationDemand(EnsembleInfo ensInfo, VSInfo vsInfo,
			Set<VirtualEntityID> noPlacingVEIDs) {
		if (noPlacingVEIDs != null && noPlacingVEIDs.contains(vsInfo.getID())) {
			return new ResourceValues(0L);
		}
		return RecommendationUtils.getTotalVSReservation(ensInfo, Collections.singleton((VirtualEntityID) vsInfo.getID()));
	}
}

package com.ibm.vsi.util;

import com.ibm.ensemble.common.powermemory.PowerOverheadEstimator;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Estimates the resources a virtual server reserves on its host, from the reservations the
 * inventory states for it. The accounting is the one RecommendationUtils.getTotalVSReservation
 * applies to a set of servers, for a single server.
 */
public class DemandEstimator {

	/** Host id the inventory gives a server that no host holds yet. */
	private static final String NOT_ALLOCATED_HS_ID = "Not allocated to any host for now";

	/**
	 * The reservation demand of the server: CPU, memory (plus the hypervisor's memory overhead
	 * for the server in a P ensemble), virtual memory, VCPUs and core percent, and for a server
	 * that is not a VIOS one unit each of SSP hosting (SSP storage), remote-restart hosting
	 * (remote-restart capable) and virtual adapters hosting (1 on PowerHMC, 2 on PowerIVM, for an
	 * encapsulated server or one with MPIO demand). A server whose id is in noPlacingVEIDs is not
	 * to be placed and reserves nothing: every value is 0.
	 */
	public static ResourceValues computeResourceReservationDemand(EnsembleInfo ensInfo, VSInfo vsInfo,
			Set<VirtualEntityID> noPlacingVEIDs) {
		if (noPlacingVEIDs != null && noPlacingVEIDs.contains(vsInfo.getID())) {
			return new ResourceValues(0L);
		}

		long mem = vsInfo.getMemoryReservation();
		if (ensInfo.getType() == EnsembleInfo.EnsembleType.P) {
			mem += memoryOverhead(ensInfo, vsInfo);
		}
		long ssp = 0L;
		long rr = 0L;
		long vr = 0L;
		if (!vsInfo.isVIOS()) {
			if (vsInfo.getStorageType() == EnsembleInfo.StorageType.SSP) {
				ssp = 1L;
			}
			if (vsInfo.getRRCapable() != null && vsInfo.getRRCapable()) {
				rr = 1L;
			}
			if (vsInfo.getIsEncapsulated() || (vsInfo.getMpioDemand() != null && vsInfo.getMpioDemand() > 0)) {
				if (vsInfo.getPlatformType() == HSInfo.ManagementPlatformType.PowerHMC) {
					vr = 1L;
				} else if (vsInfo.getPlatformType() == HSInfo.ManagementPlatformType.PowerIVM) {
					vr = 2L;
				}
			}
		}

		Collection<ResourceValues.ResourceValue<Long>> values = new ArrayList<ResourceValues.ResourceValue<Long>>();
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.CPU, vsInfo.getCpuReservation()));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.MEMORY, mem));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.VIRTUAL_MEMORY, vsInfo.getVirtualMemoryReservation()));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.VCPU, vsInfo.getVCPUs()));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.CORE_PERCENT, vsInfo.getCorePercent()));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.SSP_HOSTING, ssp));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.RR_HOSTING, rr));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.VIRTUAL_ADPATERS_HOSTING, vr));
		return new ResourceValues(values);
	}

	/**
	 * Estimated against the server's host when the ensemble holds it, otherwise against the whole
	 * ensemble.
	 */
	private static long memoryOverhead(EnsembleInfo ensInfo, VSInfo vsInfo) {
		String hsId = vsInfo.getHsId();
		if (hsId != null && !hsId.equals(NOT_ALLOCATED_HS_ID)) {
			PhysicalEntity host = ensInfo.getPhysicalConfiguration().getPE(EnvUtil.stringToPEID(hsId));
			if (host instanceof HSInfo) {
				return PowerOverheadEstimator.calcVSMemoryOverheadSpace(vsInfo, (HSInfo) host);
			}
		}
		return PowerOverheadEstimator.calcVSMemoryOverheadSpace(vsInfo, ensInfo);
	}
}

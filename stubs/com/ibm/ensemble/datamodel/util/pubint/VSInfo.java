// Stand-in for the host's inventory model VSInfo (a virtual server): the members this program calls.
package com.ibm.ensemble.datamodel.util.pubint;

import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualMachine;

import java.util.Collection;
import java.util.HashSet;

/**
 * A virtual server of the inventory. Like every SA virtual entity it equals, and sorts with,
 * the entities whose ID prints the same.
 */
public class VSInfo extends SAVirtualMachine {
	/** The host id of a server that is on no host. */
	private static final String NOT_ALLOCATED = "Not allocated to any host for now";

	private String _hsId;
	private IPlacementService.VsOperationalState _vsState;
	private long _cpuReservation;
	private long _memoryReservation;
	private long _virtualMemoryReservation;
	private long _vCPUs;
	private long _corePercent;
	private boolean _isVIOS;
	private EnsembleInfo.StorageType _storageType;
	private Boolean _rrCapable;
	private Long _mpioDemand;
	private HSInfo.ManagementPlatformType _platformType;
	private String _securityLabel;
	private String _isolationPolicy;

	/**
	 * @param id               the server id
	 * @param vscId            the id of the VSC holding the server, or null
	 * @param priority         the server priority
	 * @param isEncapsulated   whether the server may be moved between hosts
	 * @param hsId             the id of the host the server is on; null for a server on no host
	 * @param vsState          the operational state
	 * @param cpuReservation   reserved CPU
	 * @param memoryReservation reserved memory
	 * @param virtualMemoryReservation reserved virtual memory
	 * @param vCPUs            number of virtual CPUs
	 * @param corePercent      reserved core percentage
	 * @param isVIOS           whether the server is a virtual I/O server
	 * @param storageType      the storage type, or null
	 * @param rrCapable        whether the server can be remote restarted, or null when unknown
	 * @param mpioDemand       the multipath I/O demand, or null
	 * @param platformType     the management platform of the server's host, or null
	 * @param securityLabel    the security label, or null
	 * @param isolationPolicy  the isolation policy name, or null
	 */
	public VSInfo(String id, String vscId, int priority, boolean isEncapsulated, String hsId,
			IPlacementService.VsOperationalState vsState, long cpuReservation, long memoryReservation,
			long virtualMemoryReservation, long vCPUs, long corePercent, boolean isVIOS,
			EnsembleInfo.StorageType storageType, Boolean rrCapable, Long mpioDemand,
			HSInfo.ManagementPlatformType platformType, String securityLabel, String isolationPolicy) {
		super(new SAVirtualEntityID(id), vscId == null ? null : new SAVirtualEntityID(vscId), priority, null,
				Boolean.valueOf(isEncapsulated));
		_hsId = hsId == null ? NOT_ALLOCATED : hsId;
		_vsState = vsState;
		_cpuReservation = cpuReservation;
		_memoryReservation = memoryReservation;
		_virtualMemoryReservation = virtualMemoryReservation;
		_vCPUs = vCPUs;
		_corePercent = corePercent;
		_isVIOS = isVIOS;
		_storageType = storageType;
		_rrCapable = rrCapable;
		_mpioDemand = mpioDemand;
		_platformType = platformType;
		_securityLabel = securityLabel;
		_isolationPolicy = isolationPolicy;
	}

	/**
	 * A copy of vs under the given id, host id and encapsulation. The positive values of
	 * reservation (CPU, memory, virtual memory, VCPU, core percent) replace those of vs; the
	 * others, or all with a null reservation, are kept.
	 */
	protected VSInfo(VSInfo vs, VirtualEntityID id, String hsId, Boolean isEncapsulated, ResourceValues reservation) {
		super(vs, false, false);
		_id = id;
		_groupID = vs.getContainingGroupID();
		_isEncapsulated = isEncapsulated;
		_hsId = hsId == null ? NOT_ALLOCATED : hsId;
		_vsState = vs._vsState;
		_cpuReservation = valueOr(reservation, ResourceType.CPU, vs._cpuReservation);
		_memoryReservation = valueOr(reservation, ResourceType.MEMORY, vs._memoryReservation);
		_virtualMemoryReservation = valueOr(reservation, ResourceType.VIRTUAL_MEMORY, vs._virtualMemoryReservation);
		_vCPUs = valueOr(reservation, ResourceType.VCPU, vs._vCPUs);
		_corePercent = valueOr(reservation, ResourceType.CORE_PERCENT, vs._corePercent);
		_isVIOS = vs._isVIOS;
		_storageType = vs._storageType;
		_rrCapable = vs._rrCapable;
		_mpioDemand = vs._mpioDemand;
		_platformType = vs._platformType;
		_securityLabel = vs._securityLabel;
		_isolationPolicy = vs._isolationPolicy;
	}

	private static long valueOr(ResourceValues rv, ResourceType type, long otherwise) {
		Long value = rv == null ? null : rv.getValue(type);
		return value == null || value.longValue() <= 0 ? otherwise : value.longValue();
	}

	/**
	 * The server's reservations as resource values: CPU, memory, virtual memory, VCPU and core
	 * percent.
	 */
	ResourceValues getReservation() {
		Collection<ResourceValues.ResourceValue<Long>> values = new HashSet<ResourceValues.ResourceValue<Long>>();
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.CPU, _cpuReservation));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.MEMORY, _memoryReservation));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.VIRTUAL_MEMORY, _virtualMemoryReservation));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.VCPU, _vCPUs));
		values.add(new ResourceValues.ResourceValue<Long>(ResourceType.CORE_PERCENT, _corePercent));
		return new ResourceValues(values);
	}

	/**
	 * The id of the host the server is on, or "Not allocated to any host for now".
	 */
	public String getHsId() {
		return _hsId;
	}

	public IPlacementService.VsOperationalState getVsState() {
		return _vsState;
	}

	public long getCpuReservation() {
		return _cpuReservation;
	}

	public long getMemoryReservation() {
		return _memoryReservation;
	}

	public long getVirtualMemoryReservation() {
		return _virtualMemoryReservation;
	}

	public long getVCPUs() {
		return _vCPUs;
	}

	public long getCorePercent() {
		return _corePercent;
	}

	public boolean isVIOS() {
		return _isVIOS;
	}

	public EnsembleInfo.StorageType getStorageType() {
		return _storageType;
	}

	public Boolean getRRCapable() {
		return _rrCapable;
	}

	public Long getMpioDemand() {
		return _mpioDemand;
	}

	public HSInfo.ManagementPlatformType getPlatformType() {
		return _platformType;
	}

	public String getSecurityLabel() {
		return _securityLabel;
	}

	public String getIsolationPolicy() {
		return _isolationPolicy;
	}

	@Override
	public String toString() {
		return super.toString() + " host=" + _hsId;
	}
}

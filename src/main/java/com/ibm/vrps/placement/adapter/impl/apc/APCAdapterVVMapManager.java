package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.amp.AmpMachineData;
import com.ibm.amp.statesensor.AMPCSensor;
import com.ibm.amp.statesensor.AMPCSensorControlState;
import com.ibm.apc.amp.data.APCAMPData;
import com.ibm.apc.amp.data.impl.APCAMPDataImpl;
import com.ibm.apc.environment.APCEnvironmentHolder;
import com.ibm.apc.vv.mapper.APCVVMap;
import com.ibm.apc.vv.mapper.APCVVMapManager;
import com.ibm.apc.vv.mapper.APCVVNode;
import com.ibm.apc.vv.mapper.APCVVPhysicalMachine;
import com.ibm.apc.vv.mapper.APCVVStorageLocation;
import com.ibm.apc.vv.mapper.APCVVVirtualMachine;
import com.ibm.apc.vv.mapper.impl.APCVVMapImpl;
import com.ibm.apc.vv.mapper.impl.APCVVNodeImpl;
import com.ibm.apc.vv.mapper.impl.APCVVPhysicalMachineImpl;
import com.ibm.apc.vv.mapper.impl.APCVVStorageLocationImpl;
import com.ibm.apc.vv.mapper.impl.APCVVVirtualMachineImpl;
import com.ibm.hcup.util.ObjectUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.venture.vm.PmData;
import com.ibm.venture.vm.VmData;
import com.ibm.venture.vmshimactivitypublisher.messaging.PMUtilization;
import com.ibm.venture.vmshimactivitypublisher.messaging.VMUtilization;
import com.ibm.vespa.util.access.VSPLocker;
import com.ibm.vespa.util.subscriber.VSPListener;
import com.ibm.vespa.util.subscriber.VSPMonitor;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.adapter.impl.apc.shim.PMDataEnsembleImpl;
import com.ibm.vrps.placement.adapter.impl.apc.shim.VMDataEnsembleImpl;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.ws.vm.runtime.ContainerId;
import com.ibm.ws.vm.runtime.PM;
import com.ibm.ws.vm.runtime.VM;
import com.ibm.ws.vm.runtime.pub2.PMPub;
import com.ibm.ws.vm.runtime.pub2.VMPub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Holds a VV map built once from the adapter's environment and advice repository. Subscribing,
 * unhooking and the lock methods do nothing beyond what is shown here, so the map is never rebuilt
 * after buildVVMap and listeners are never called.
 */
public class APCAdapterVVMapManager implements APCVVMapManager {
    /**
     * Source of shortClassName: everything after the last '.' is kept, so this class gives
     * "APCAdapterVVMapManager", which getMediatorName returns.
     */
    private static final String fullClassName = APCAdapterVVMapManager.class.getName();

    /**
     * The short class name
     */
    private static final String shortClassName = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    private static final float USE_ALL_CPU = 100F;

    protected APCVVMap _vvMap;

    protected int _originID;

    protected Environment _env;

    protected AdviceRepository _ar;

    protected int _priority;

    /**
     * Constructor for the VV map manager
     * 
     * @param originID
     *            The specified APC originID. Should be distinct for multiple
     *            instances of APC, otherwise error logs will get confusing.
     * @param env
     *            The environment passed in from the adapter level
     * @param ar
     *            The advice repository passed in from the adapter level
     * @param priority
     *            the priority level this adapter is running at
     */
    public APCAdapterVVMapManager(int originID, Environment env, AdviceRepository ar, int priority) {
        _originID = originID;
        _env = env;
        _ar = ar;
        _priority = priority;
    }

    /**
     * This must run before any apply method, because those dereference _vvMap. It must also run
     * only after an environment with an AMP client factory is registered in APCEnvironmentHolder,
     * since updateAMPData fetches it there.
     */
    public void buildVVMap() {
        // Preparing the PMs must come before preparing the VMs, as the VMs only
        // have a host ID and take their CPU capacity from the PM objects
        Map<String, APCVVPhysicalMachineImpl> pmMap = buildPmMap();
        // Fill in the AMP data of each APCVVPhysicalMachine
        updateAMPData(pmMap);
        Map<String, APCVVVirtualMachineImpl> vmMap = buildVmMap(pmMap);

        // create a grab bag of monitors for the APCVVMapImpl constructor
        VSPMonitor<APCVVNodeImpl> nodeMonitor = createNullMonitor(APCVVNodeImpl.class);
        VSPMonitor<APCVVVirtualMachineImpl> vmMonitor = createMonitor(vmMap);
        VSPMonitor<APCVVPhysicalMachineImpl> pmMonitor = createMonitor(pmMap);
        VSPMonitor<APCVVStorageLocationImpl> storageMonitor = createNullMonitor(APCVVStorageLocationImpl.class);

        // Create the VVMap object we will return.
        _vvMap = new APCVVMapImpl(_originID, nodeMonitor, vmMonitor, pmMonitor, storageMonitor);
    }

    protected void updateAMPData(Map<String, APCVVPhysicalMachineImpl> pmMap) {
        // The sensor comes from whichever environment APCEnvironmentHolder holds, not from the
        // fields of this manager.
        AMPCSensor ampStateSensor = APCEnvironmentHolder.getEnvironment().accessAMPCFactory().getAMPCSensor();
        for (String machineID : pmMap.keySet()) {
            // try to retrieve data from amp
            APCVVPhysicalMachineImpl pm = pmMap.get(machineID);
            // The control state is recorded on every PM, including those AMP does not know.
            AMPCSensorControlState cs = ampStateSensor.doIOrCouldIControl(machineID);

            // record whether AMP controls this physical machine
            pm.setDoesAMPThinkThisIsMine(cs);

            // only fill in AMP specific data for machines known to AMP
            if (cs == AMPCSensorControlState.NOT_AMP) {
                continue;
            }

            // fill in the relevant info
            AmpMachineData machineInfo = ampStateSensor.getMachineData(machineID);
            // we may not have created the ampData yet
            APCAMPData ampData = pm.getAmpData();
            // An existing AMP data object on the PM is reused, and only its cost function and prep
            // time are overwritten.
            if (null == ampData) {
                ampData = new APCAMPDataImpl();
                pm.setAmpData(ampData);
            }

            ampData.setCostFunction(machineInfo.getCostFunction());

            ampData.setEstimatedPrepTime(machineInfo.getEstimatedPrepTime());
            // transfer the names from amp data
            pm.setAMPNyms(Collections.singleton(machineInfo.getMachineId()));
        }
    }

    protected Map<String, APCVVPhysicalMachineImpl> buildPmMap() {
        Map<String, APCVVPhysicalMachineImpl> pmMap = new HashMap<String, APCVVPhysicalMachineImpl>();

        // Entries are keyed by pmData.getId(), and a later entity with the same ID replaces the
        // earlier entry. buildVmMap looks up hosts by this key.
        Set<PhysicalEntityID> peIDSet = EnvUtil.allPEIDs(_env.getPhysicalConfiguration());
        for (PhysicalEntityID peID : peIDSet) {
            // create a PmData object for each PE
            PmData pmData = new PMDataEnsembleImpl(peID, _env, _ar, _priority, "EnsembleManagedEndpoint");
            Dumper.dump("Added PMData:\n" + pmData.toVerboseString(""));

            String pmID = pmData.getId();
            // build a VV PM object using this data
            PM vvPM = new PMPub(pmData);

            // add the zero utilization stuff
            long pmMemUsage = ObjectUtil.null2Zero(pmData.getMemoryUsage()).longValue();
            // PMPub gets two utilization samples. The first has zero CPU use and capacity with the
            // real memory use; the second has the reported CPU use and capacity. null2Zero turns
            // missing values into 0, so a PM with null usage and capacity 4000 yields (pmID, 0,
            // 4000, memory use).
            PMUtilization first = new PMUtilization(pmID, 0L, 0L, pmMemUsage);
            ((PMPub) vvPM).update(first);

            // next part!
            PMUtilization second = new PMUtilization(pmID, ObjectUtil.null2Zero(pmData.getCpuUsage()).longValue(), ObjectUtil
                    .null2Zero(pmData.getCpuCapacity()).longValue(), pmMemUsage);
            ((PMPub) vvPM).update(second);

            // build an APC PM object from this thing
            APCVVPhysicalMachineImpl pmImpl = APCVVPhysicalMachineImpl.createFromPM(getOriginID(), vvPM);

            // record it
            pmMap.put(pmID, pmImpl);
        }
        return pmMap;
    }

    protected Map<String, APCVVVirtualMachineImpl> buildVmMap(Map<String, APCVVPhysicalMachineImpl> pmMap) {
        Map<String, APCVVVirtualMachineImpl> vmMap = new HashMap<String, APCVVVirtualMachineImpl>();

        Set<VirtualEntityID> veIDSet = EnvUtil.allVEIDs(_env.getVirtualConfiguration());
        for (VirtualEntityID veID : veIDSet) {
            // prepare the vmData from env/ac
            VmData vmData = new VMDataEnsembleImpl(veID, _env, _ar, _priority, "EnsembleManagedEndpoint");
            Dumper.dump("Added VMData:\n" + vmData.toVerboseString(""));
            // prepare a container ID
            ContainerId id = null;
            // This stays 0 when the VM has no host ID, which gives a VM with no CPU capacity and a
            // ContainerId built from nulls, and when its host ID is not among the PEs.
            float cpuCapacity = 0;
            // let's retrieve the host ID.
            String hostID = vmData.getHostId();
            if (hostID != null) {
                id = new ContainerId(hostID, hostID, false);
                // let's set the CPU capacity
                APCVVPhysicalMachineImpl pm = pmMap.get(hostID);
                // Each VM gets its host's total CPU as capacity when the host ID is a key of pmMap.
                if (pm != null) cpuCapacity = pm.getTotalCPU();
            } else {
                Dumper.dump("WARNING - no host ID for VE: " + veID.toString());
                id = new ContainerId(null, null, false);
            }

            String vmID = vmData.getId();
            // Build a VV VM object using this data
            long vmMemUsage = ObjectUtil.null2Zero(vmData.getMemoryUsage()).longValue();
            // The VM first gets a sample with zero CPU and its real memory use. It then gets the
            // reported CPU use against the host capacity cast to long, which truncates, so 2400.7
            // becomes 2400.
            VM vvVM = new VMPub(vmData, id, cpuCapacity, USE_ALL_CPU);
            // add the zero utilization stuff
            VMUtilization first = new VMUtilization(vmID, 0L, 0L, vmMemUsage);
            ((VMPub) vvVM).update(first);

            // next part
            VMUtilization second = new VMUtilization(vmID, ObjectUtil.null2Zero(vmData.getCpuUsage()).longValue(), (long) cpuCapacity,
                    vmMemUsage);
            ((VMPub) vvVM).update(second);

            // build an APCVVVirtualMachineImpl from the VM
            APCVVVirtualMachineImpl vmImpl = APCVVVirtualMachineImpl.createFromVM(getOriginID(), vvVM);

            // Keyed by the VM's ID, which is the same value as vmID above.
            vmMap.put(vmData.getId(), vmImpl);
        }

        return vmMap;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Monitor Construction
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Created and returns an anonymous VSPMonitor that wraps the given map.
     */
    protected <T> VSPMonitor<T> createMonitor(final Map<String, T> map) {
        // The monitor hands out the map itself, not a copy, so later changes to the map show
        // through the VV map.
        return new VSPMonitor<T>() {
            public Map<String, T> getAllNoCopy() {
                return map;
            }

            public void unhook() {
            }

            public void reallyUnhook() {
            }
        };
    }

    /**
     * Create an anonymous VSPMonitor that always returns null.
     */
    protected <T> VSPMonitor<T> createNullMonitor(Class<T> tClass) {
        // Node and storage monitors return null from getAllNoCopy rather than an empty map.
        return new VSPMonitor<T>() {

            public Map<String, T> getAllNoCopy() {
                return null;
            }

            public void unhook() {
            }

            public void reallyUnhook() {
            }
        };
    }

    /**************************************************************************
     * Subscriptions
     **************************************************************************/
    public void subscribeNode(VSPListener<APCVVNode> listener, boolean doInitialCallup) {
    }

    public void subscribePM(VSPListener<APCVVPhysicalMachine> listener, boolean doInitialCallup) {
    }

    public void subscribeStorage(VSPListener<APCVVStorageLocation> listener, boolean doInitialCallup) {
    }

    public void subscribeVM(VSPListener<APCVVVirtualMachine> listener, boolean doInitialCallup) {
    }

    public void unsubscribeNode(VSPListener<APCVVNode> listener) {
    }

    public void unsubscribePM(VSPListener<APCVVPhysicalMachine> listener) {
    }

    public void unsubscribeStorage(VSPListener<APCVVStorageLocation> listener) {
    }

    public void unsubscribeVM(VSPListener<APCVVVirtualMachine> listener) {
    }

    /**************************************************************************
     * Map Handling
     **************************************************************************/
    @Override
    public APCVVMap applyMapStructureOnlyVisitors() {
        // All three apply methods return the same map unchanged, and the dump string is built on
        // every call.
        Dumper.dump("Returned VVMap:\n" + _vvMap.toString());
        return _vvMap;
    }

    @Override
    public APCVVMap applyMapVisitors() {
        Dumper.dump("Returned VVMap:\n" + _vvMap.toString());
        return _vvMap;
    }

    @Override
    public APCVVMap applyNoVisitors() {
        Dumper.dump("Returned VVMap:\n" + _vvMap.toString());
        return _vvMap;
    }

    public Class<APCVVMap> getMapType() {
        return APCVVMap.class;
    }

    /**************************************************************************
     * Unhooking
     **************************************************************************/
    public void unhook() {
    }

    public void reallyUnhook() {
    }

    /**************************************************************************
     * VSPLocker Interface stuff
     **************************************************************************/
    public boolean degradeWriteToReadLock() {
        // for now, do the non-safe thing
        return true;
    }

    public boolean degradeWriteToReadLock(long timeout, TimeUnit unit) {
        // for now, do the non-safe thing
        return true;
    }

    public boolean doesCurrentThreadHaveWriteAccess() {
        // for now we assume yes.
        return true;
    }

    /**
     * The callable runs directly on the calling thread without taking a lock. didRun is true even
     * when the callable throws; the exception is stored in thrown and not rethrown.
     */
    public <R> VSPLocker.ExecuteReturn<R> executeUnderLock(VSPLocker.VSPLockSubtype lockSubType, Callable<R> callable) {
        VSPLocker.ExecuteReturn<R> retVal = new VSPLocker.ExecuteReturn<R>();
        retVal.didRun = true;
        try {
            retVal.returnVal = callable.call();
        } catch (Exception e) {
            retVal.thrown = e;
        }
        return retVal;
    }

    public boolean gainAccess(VSPLocker.VSPLockSubtype lockSubType) {
        // for now, fix this to the "just do it - pray logic works"
        return true;
    }

    public boolean gainAccess(VSPLocker.VSPLockSubtype lockSubType, long timeout, TimeUnit unit) {
        // for now, fix this to the "just do it - pray logic works"
        return true;
    }

    public String getMediatorName() {
        return shortClassName;
    }

    public boolean relinquishAccess(VSPLocker.VSPLockSubtype lockSubType) {
        // for now, fix this to the "just do it - pray logic works"
        return true;
    }

    public int getOriginID() {
        return _originID;
    }
}

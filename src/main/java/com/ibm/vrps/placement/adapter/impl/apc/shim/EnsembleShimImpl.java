/*
 * Presents the environment's physical and virtual configuration through the VirtualizationShim
 * interface. Inventory and property requests are submitted as tasks to a local task manager. They
 * are answered by listing PE and VE IDs, or by building PMDataEnsembleImpl and VMDataEnsembleImpl
 * records for them. setBaseData and setShimControl must be called before use. The builders read
 * the environment, and the first addTaskListener call reads the endpoint listeners from the shim
 * control to send each a LOGGED_IN event. start, stop and canStart only flip a started flag.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.venture.vm.Constants;
import com.ibm.venture.vm.EndpointEvent;
import com.ibm.venture.vm.EndpointListener;
import com.ibm.venture.vm.InventoryData;
import com.ibm.venture.vm.PmData;
import com.ibm.venture.vm.PropertyData;
import com.ibm.venture.vm.PropertyRequest;
import com.ibm.venture.vm.VirtualizationShim;
import com.ibm.venture.vm.VmData;
import com.ibm.venture.vm.impl.InventoryDataImpl;
import com.ibm.venture.vm.impl.PropertyDataImpl;
import com.ibm.vespa.util.task.VSPLocalTaskManager;
import com.ibm.vespa.util.task.VSPTaskHandle;
import com.ibm.vespa.util.task.VSPTaskListener;
import com.ibm.vespa.util.task.VSPTaskManager;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.Set;
import java.util.logging.Logger;

public class EnsembleShimImpl implements VirtualizationShim
{



	static final Class<EnsembleShimImpl> sCLASS = EnsembleShimImpl.class;
	static Logger sLOGGER = Logger.getLogger("vsilogger");
	
	public static final String ENSEMBLE_SHIM = "EnsembleShim";
	public static final String ENSEMBLE_MEPID = "EnsembleManagedEndpoint";
	
    /**
     * One task manager per shim instance; every submitted request and every task listener goes
     * through it.
     */
    VSPTaskManager taskManager  = new VSPLocalTaskManager("EnsembleShim");

    private boolean started ;
    private EnsembleShimControl shimControl; 
    /**
     * Cleared after the first addTaskListener, so the LOGGED_IN notification is sent only once per
     * shim.
     */
    private boolean firstCall = true;
    
	private Environment _env;
	private AdviceRepository _ar;
	private int _priority;

	InventoryData inGetInventory() 
	{
		final String METHOD = "getInventory";
		
		InventoryDataImpl impl = new InventoryDataImpl();
		// Physical Machines
		Set<PhysicalEntityID> peIDSet = EnvUtil.allPEIDs(_env.getPhysicalConfiguration());
		for (PhysicalEntityID peID : peIDSet)
		{
			String peIDStr = peID.toString();
			// The same ID string is passed for both of the values add takes, and PMs are added
			// before VMs.
			impl.add(Constants.EntityType.PM, peIDStr, peIDStr);
			sLOGGER.fine("Adding PM to InventoryData: "+peIDStr);
		}
		
		Set<VirtualEntityID> veIDSet = EnvUtil.allVEIDs(_env.getVirtualConfiguration());
		for (VirtualEntityID veID : veIDSet)
		{
			String veIDStr = veID.toString();
			impl.add(Constants.EntityType.VM, veIDStr, veIDStr);
			sLOGGER.fine("Adding VM to InventoryData: "+veIDStr);
		}
		
		sLOGGER.info("InventoryData returned by "+METHOD+"\n"+impl.toVerboseString(""));
		
		return impl;
	}

	/**
	 * Get a handle on the inventory (list of all vm/ hosts)
	 */
	public VSPTaskHandle<InventoryData> getInventory(boolean refresh) {
		// The refresh flag is ignored, and the caller receives a handle to a task run by the task
		// manager rather than the data itself.
		GetInventory getInventory=  new GetInventory(this);
		return taskManager.submit(getInventory);
	}
    
	public VSPTaskHandle<InventoryData> getInventory(
			String endpointId, boolean refresh) {
		// The endpoint ID is ignored, so every endpoint gets the same inventory.
		return getInventory(refresh);
	}

	/************************************
	 * getPropertyData
	 * 
	 */
	PropertyData inGetPropertyData(PropertyRequest request) 
	{
		final String METHOD = "getPropertyData";
		PropertyDataImpl impl = new PropertyDataImpl();

		Set<PhysicalEntityID> peIDSet = null; 
		
		// When the request covers all PMs, every PE in the physical configuration is used.
		// Otherwise only the listed ID strings are used, converted to PE IDs.
		if (request.allEntitiesIncluded(Constants.EntityType.PM))
		{
			peIDSet = EnvUtil.allPEIDs(_env.getPhysicalConfiguration());
		}
		else
		{
			// String collection
			peIDSet = EnvUtil.StringsToPEIDs(request.getEntityIds(Constants.EntityType.PM));
		}

		for (PhysicalEntityID peID : peIDSet)
		{
			// Each record reads its PE from the environment, so a requested ID that is not in the
			// physical configuration makes the whole request throw.
			PmData pmData = new PMDataEnsembleImpl(peID, _env, _ar, _priority,ENSEMBLE_MEPID);
			
			impl.add(pmData);
			sLOGGER.fine("Adding PmData to PropertyData: "+pmData.toString());
		}
		
		
		// VMs
		Set<VirtualEntityID> veIDSet = null; 
		
		// VMs follow the same rule as PMs: all VEs, or only the listed ones.
		if (request.allEntitiesIncluded(Constants.EntityType.VM))
		{
			veIDSet = EnvUtil.allVEIDs(_env.getVirtualConfiguration());
		}
		else
		{
			// String collection
			veIDSet = EnvUtil.StringsToVEIDs(request.getEntityIds(Constants.EntityType.VM));
		}

		for (VirtualEntityID veID : veIDSet)
		{
			VmData vmData = new VMDataEnsembleImpl(veID, _env, _ar, _priority,ENSEMBLE_MEPID);
			
			impl.add(vmData);
			sLOGGER.fine("Adding VmData to PropertyData: "+vmData.toString());
		}

		
		sLOGGER.info("PropertyData returned by "+METHOD+"\n"+impl.toVerboseString(""));
		
		return impl;
	}
	
	public VSPTaskHandle<PropertyData> getPropertyData(
			PropertyRequest request) 
	{
		
		return taskManager.submit(new GetPropertyData(this, request, null));
		
	}

	public VSPTaskHandle<PropertyData> getPropertyData(String endpointId, PropertyRequest request) 
	{
		// The endpoint ID is ignored and the request is handled exactly as the single-argument
		// form.
		return getPropertyData(request);
	}
	
	public void removeTaskListener(VSPTaskListener listener) {
	       taskManager.removeTaskListener(listener);
	}
	public void addTaskListener(VSPTaskListener listener) 
	{
		taskManager.addTaskListener(listener);
		// On the first listener registration, tell all endpoint listeners that the endpoint is logged in
		if (firstCall) {
			// shimControl must already be set when the first listener registers, or this
			// dereference throws NullPointerException.
			Set<EndpointListener> eplSet = shimControl.getEndpointListeners();
			for (EndpointListener epl: eplSet) {
				notifyLoggedIn(epl);
			}
			firstCall = false;
		}
	}

	public void start() {
		this.started = true;
	}

	/**
	 * Synchronized on the shim, so concurrent notifications reach listeners one at a time.
	 */
	private synchronized void notifyLoggedIn(EndpointListener listener) {
		// The event has this shim as its source and ENSEMBLE_SHIM as its identifier string.
		EndpointEvent epe = new EndpointEvent(this, EnsembleShimImpl.ENSEMBLE_SHIM, Constants.ConnectionStatus.LOGGED_IN);
		listener.statusChanged(epe);		
	}
	public void stop() 
	{
		started = false;
	}

	/**
	 * True only while the shim is not started; stop makes it startable again.
	 */
	public boolean canStart() {
		return !started;
	}

	public String getId() {
		return ENSEMBLE_SHIM;
	}

	public boolean isStarted() {
		return started;
	}



	/**
	 * The ID cannot be changed; getId always returns ENSEMBLE_SHIM.
	 */
	public void setId(String id) {}

	public void setShimControl(EnsembleShimControl ensembleShimControl) 
	{
		shimControl = ensembleShimControl;
	}

	/**
	 * One time call to set up environment data, AdviceRepository, priority
	 */
	public void setBaseData(Environment env, AdviceRepository ar, int priority)
	{
		_env = env;
		_ar = ar;
		_priority = priority;
	}
}

/*
 * Presents an EnsembleShimImpl through the endpoint, VM runtime, configuration, datastore file and
 * VM image interfaces. Each task-returning method submits a callable to a local task manager, and
 * that callable yields a value fixed at submission: true, null, an empty collection or an empty
 * string. The arguments have no bearing on these results. Two pieces of state change: the set of
 * endpoint ids, which configureEndpoint grows and removeEndpoint shrinks, and the set of endpoint
 * listeners, which is guarded by this object's monitor. The constructor hands the control to the
 * shim.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.venture.vm.Constants;
import com.ibm.venture.vm.DatastoreFileSupport;
import com.ibm.venture.vm.EndpointListener;
import com.ibm.venture.vm.EndpointSupport;
import com.ibm.venture.vm.FileData;
import com.ibm.venture.vm.VirtualizationShim;
import com.ibm.venture.vm.VmImageData;
import com.ibm.venture.vm.VmImageSupport;
import com.ibm.venture.vm.VmRuntimeControl;
import com.ibm.vespa.util.factory.VSPAdapterFactory;
import com.ibm.vespa.util.properties.VSPConfigurableWithProperties;
import com.ibm.vespa.util.task.VSPLocalTaskManager;
import com.ibm.vespa.util.task.VSPTaskHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

public class EnsembleShimControl implements EndpointSupport,
		VmRuntimeControl, VSPConfigurableWithProperties, DatastoreFileSupport, VmImageSupport {

	private EnsembleShimImpl shim;
	private VSPLocalTaskManager taskManager;
	/**
	 * Listeners are added and removed under this object's lock, and adding the same listener twice
	 * keeps one entry because this is a set.
	 */
	private Set<EndpointListener> eplSet = new HashSet<EndpointListener>();
	/**
	 * Ids are recorded by configureEndpoint and dropped by removeEndpoint, and this set is the
	 * only per-endpoint state kept here.
	 */
	private Set<String> endpointIds = new HashSet<String>();


	public EnsembleShimControl(EnsembleShimImpl shim) {
		this.shim = shim;
		// Each control owns its own local task manager, and every task handle returned by this
		// class is produced through it.
		taskManager = new VSPLocalTaskManager("DummyTaskManager");
		// This comes after the field assignments, so the control is fully set up by the time the
		// shim receives it.
		shim.setShimControl(this);
	}

	/**
	 * Factory that creates the control adapter for a shim.
	 */
	public static final class Factory<T> implements
			VSPAdapterFactory<T, EnsembleShimImpl> {
	
		/* (non-Javadoc)
		 * @see com.ibm.vespa.util.factory.VSPAdapterFactory#createAdapter(java.lang.Object)
		 */
		@SuppressWarnings("unchecked")
		public T createAdapter(EnsembleShimImpl instance) {
			// The cast is unchecked because T is erased, so requesting a type this class does not
			// implement fails with a ClassCastException only where the result is used.
			return (T) new EnsembleShimControl(instance);
		}

	}

	/*
	 *
	 * ****** EndpointSupport Implementation ****
	 */
	public synchronized void addEndpointListener(EndpointListener listener) {
		eplSet.add(listener);
	}

	public VSPTaskHandle<Boolean> configureEndpoint(String id, Properties properties) {
		// Configuring an id that is already present leaves the set unchanged, and the task yields
		// true whatever the properties are.
		endpointIds.add(id);
		return taskManager.submit(new DummyCallable<Boolean>(true));
	}

	public VSPTaskHandle<Void> connectEndpoint(String id) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	public VSPTaskHandle<Void> disconnectEndpoint(String id) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}


	public Constants.ConnectionStatus getConnectionStatus(String id) {
		// Every id, configured or not, is reported as logged in.
		return Constants.ConnectionStatus.LOGGED_IN;
	}


	public Set<String> getEndpointIds() {
		// This returns the live set rather than a copy, so later configure and remove calls show
		// through in it, and changes the caller makes alter this control's record.
		return endpointIds;
	}


	public Properties getEndpointProperties(String id) {
		return new Properties();

	}

	public VSPTaskHandle<Void> removeEndpoint(String id) {
		// Removing an unknown id changes nothing, and the task still completes with null.
		endpointIds.remove(id);
		return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public synchronized void removeEndpointListener(EndpointListener listener) {
		eplSet.remove(listener);
	}
	
	
	//******* Shim access ***********
	
	public VirtualizationShim getShim() {
		return shim;
	}

	//****** VmRuntimeControl Implementation ********
	public VSPTaskHandle<Void> forceShutdownVm(String vmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	// Return an empty set of possible hosts.

	public VSPTaskHandle<Collection<String>> getPossibleHosts(String vmId) {
		// A new empty set is built on each call, so separate callers never share the result.
		return taskManager.submit(new DummyCallable<Collection<String>>(new HashSet<String>()));
	}

	public VSPTaskHandle<Void> migrateVm(String vmId, String targetPmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}
		
	public VSPTaskHandle<Void> pauseVm(String vmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> setCpuLimit(String vmId, int hz) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> setCpuReservation(String vmId, int hz) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> setMemoryLimit(String vmId, int mb) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> setMemoryReservation(String vmId, int mb) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> shutdownVm(String vmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> startVm(String vmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	
	public VSPTaskHandle<Void> suspendVm(String vmId) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}

	

	
	//********** VSPConfigurableWithProperties Implementation *********
	public Properties getParameters() {
		return new Properties();
	}

	/**
	 * Parameters are ignored, and getParameters returns a new empty Properties on each call.
	 */
	public void setParameters(Properties params) {}
	
	
	//******** DatastoreFileSupport Implementation  *******

	public VSPTaskHandle<Void> copyFile(String datastoreId, String sourcePath,
			String targetPath) {
		
		return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<Void> copyFile(String sourceDatastoreId,
			String sourcePath, String targetDatastoreId, String targetPath) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<Void> deleteFile(String dataStoreId, String remotePath) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<Void> getFile(String localPath, String dataStoreId,
			String remotePath) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<List<FileData>> listFiles(String dataStoreId,
			String remotePath) {
		return taskManager.submit(new DummyCallable<List<FileData>>(
				new ArrayList<FileData>()));
	}
	
	public VSPTaskHandle<Boolean> makeFolder(String dataStoreId, String path) {
		return taskManager.submit(new DummyCallable<Boolean>(true));
	}
	
	public VSPTaskHandle<Void> putFile(String localPath, String dataStoreId,
			String remotePath) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	
	//************ VmImageSupport Implementation *******

	public VSPTaskHandle<Void> deleteVmImage(String dataStoreId, String path) {
		return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<Void> getVmImage(String localPath, String dataStoreId,
			String remotePath) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	public VSPTaskHandle<Collection<VmImageData>> getVmImageData() {
		return taskManager.submit(new DummyCallable<Collection<VmImageData>>(
				new HashSet<VmImageData>()));
	}
	public VSPTaskHandle<Void> putVmImage(String localPath, String dataStoreId,
			String remotePath) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}
	
	
	public VSPTaskHandle<String> registerVm(String dataStoreId, String vmPath,
			String configFileName, String pmId) {
				// The task's String result is the empty string, not null.
				return taskManager.submit(new DummyCallable<String>(""));
	}
	
	public VSPTaskHandle<Void> unregisterVm(String vmId) {
				return taskManager.submit(new DummyCallable<Void>(null));
	}

	/******* Utility Inner Classes ************************/

	private class DummyCallable<T> implements Callable<T>{
		/**
		 * This value is set at construction and returned unchanged by every call.
		 */
		private T t;

		public DummyCallable(T t){
			this.t = t;
		}

		public T call() throws Exception {
			return t;
		}
		
	}

	/**
	 * This package-private method returns the live listener set itself, and the lock is held only
	 * while the reference is returned.
	 */
	synchronized Set<EndpointListener> getEndpointListeners(){
		return eplSet;
	}


	


}

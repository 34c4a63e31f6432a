/*
 * Packages a property request on the shim as a Callable so it can be submitted as a task. The call
 * method passes the request to inGetPropertyData and returns its result, and any exception
 * propagates to whoever runs the task.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.venture.vm.PropertyData;
import com.ibm.venture.vm.PropertyRequest;

import java.util.concurrent.Callable;

public class GetPropertyData implements Callable<PropertyData> {
	private EnsembleShimImpl shim;
	private PropertyRequest request;
	private String endpointId;

	public GetPropertyData(EnsembleShimImpl shim, PropertyRequest request,
			String endpointId) {
		super();
		this.shim = shim;
		this.request = request;
		this.endpointId = endpointId;
	}


	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public PropertyData call() throws Exception {
		return shim.inGetPropertyData(request);
	}
}

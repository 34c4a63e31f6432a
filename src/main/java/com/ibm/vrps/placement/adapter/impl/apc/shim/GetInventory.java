/*
 * Packages the shim's inventory fetch as a Callable so it can be submitted as a task, and call
 * delegates to inGetInventory and passes through its result or exception.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.venture.vm.InventoryData;

import java.util.concurrent.Callable;

public class GetInventory implements Callable<InventoryData> {
	private EnsembleShimImpl shim;

	public GetInventory(EnsembleShimImpl shim) {
		super();
		this.shim = shim;
	}


	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public InventoryData call() throws Exception {
		return shim.inGetInventory();
	}
}

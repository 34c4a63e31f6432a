/*
 * Chooses the concrete planning operation for each virtual entity transition by overriding three
 * hooks of the basic selector. A placement becomes a create operation built by the operation
 * factory, and a reallocation yields null. A relocation becomes either a remote-restart operation
 * or a relocate operation from the factory, decided by whether the calling thread is registered
 * with RemoteRestartThreads. Because that check reads the current thread, the same selector gives
 * different results per caller, so a thread must be registered before selection runs on it.
 */
package com.ibm.ensemble.placementoptimizer;

import com.ibm.avsm.planning.iface.OperationFactory;
import com.ibm.avsm.planning.operation.common.iface.CreateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationSelector;
import com.ibm.avsm.planning.operation.impl.basic.BasicRemoteRestartVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;

public class VsiOperationSelector  extends BasicOperationSelector {
	
	  public VsiOperationSelector(OperationFactory opf) {
	        super(opf);
	    }
	  
	  @Override
	  protected PlaceVEOperation getPlaceVEOperation(Environment env, Placement currPlacement,
			Placement nextPlacement, PlacementElement currPEL, PlacementElement nextPEL, VirtualEntityID veID) {
		
		// Only the target element's PE ID and allocation are passed, and the current placement is
		// ignored; the factory's result is cast to PlaceVEOperation, so a factory object that does
		// not implement it throws ClassCastException here.
		return (PlaceVEOperation)_opf.createOperation(CreateVEOperation.class, new Object[]{env, veID, nextPEL.getPEID(), nextPEL.getAllocation()});
	}
	  
	  @Override
	protected ReallocateVEOperation getReallocateVEOperation(Environment env, Placement currPlacement,
			Placement nextPlacement, PlacementElement currPEL, PlacementElement nextPEL, VirtualEntityID veID) {
		
		// Returns null for every reallocation, whatever the two placements hold.
		return null;
	}
	  
	  @Override
	protected RelocateVEOperation getRelocateVEOperation(Environment env, Placement currPlacement,
			Placement nextPlacement, PlacementElement currPEL, PlacementElement nextPEL, VirtualEntityID veID) {
		
		// Threads registered for remote restart get a remote restart operation
		if(RemoteRestartThreads.getInstance().isThreadExists(Thread.currentThread()))
		{
			// Built directly rather than through the factory, with the same arguments the relocate
			// branch passes to it.
			return new BasicRemoteRestartVEOperation(env, veID, nextPEL.getPEID(), nextPEL.getAllocation());
		}
		else
		{
			return _opf.createOperation(RelocateVEOperation.class, new Object[]{env, veID, nextPEL.getPEID(), nextPEL.getAllocation()});
		}
	}
}

package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Abstract base class for basic implementation of Operation classes which operate on a particular Virtual Entity
 * and target a specific Physical Entity..
 *
 */
public abstract class BasicEnvVEPEAllocOperation extends BasicEnvVEOperation
{
	/**
	 * Constructor that accepts and places in a collection all the common parameters.  In addition sets the operation name.
	 * @param opName Operation name.
	 * @param opClass {@link Operation} interface specific class.
	 * @param veID Identity of virtual entity to be processed.
	 * @param params Array of subclass and implementation specific parameters.
	 */
	protected BasicEnvVEPEAllocOperation(String opName , Class<? extends Operation> opClass, Environment env, VirtualEntityID veID, PhysicalEntityID targetPEID, ResourceValues allocation,
			                                 Parameter... params)
	{
  
		// The target PE and allocation become named parameters, which is how BasicOperationFactory
		// reads ALLOC_PARAM back for relocations.
		super(opName,opClass, env, veID, PlanUtil.prependParams(params,
        new BasicParameter(ParamNames.TRG_PE_PARAM,targetPEID),
        new BasicParameter(ParamNames.ALLOC_PARAM,allocation)));
  
	}
	
	/**
	 * Both getters read parameters the constructor always adds, so a missing entry is reported as
	 * a RuntimeException, not a NoSuchElementException.
	 */
	public PhysicalEntityID getTargetPEID()
	{
	  return (PhysicalEntityID)getExpectedParam(ParamNames.TRG_PE_PARAM);
	}
	
	public ResourceValues getAllocation()
	{
	  return (ResourceValues)getExpectedParam(ParamNames.ALLOC_PARAM);
	}
}

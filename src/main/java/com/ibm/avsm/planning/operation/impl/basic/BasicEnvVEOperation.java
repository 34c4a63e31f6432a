package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Abstract base class for basic implementation of Operation classes which operate on a particular Virtual Entity.
 *
 */
public abstract class BasicEnvVEOperation extends BasicOperation
{
	/**
	 * Constructor that accepts and places in a collection all the common parameters.  In addition sets the operation name.
	 * @param opName Operation name.
	 * @param opClass {@link Operation} interface specific class.
	 * @param veID Identity of virtual entity to be processed.
	 * @param params Array of subclass and implementation specific parameters.
	 */
	protected BasicEnvVEOperation(String opName , Class<? extends Operation> opClass, Environment env, VirtualEntityID veID , Parameter... params)
	{
  	
		// The environment and VE id are stored as ordinary named parameters, so they take part in
		// equals, toString and getParam like any subclass parameter.
		super(opName,opClass, PlanUtil.prependParams(params,
        new BasicParameter(ParamNames.ENV_PARAM, env),
				new BasicParameter(ParamNames.VEID_PARAM,veID)));
	}
	
	/**
	 * getExpectedParam turns a missing ENV_PARAM into a RuntimeException; the cast fails if
	 * another type was stored under that name.
	 */
	public Environment getEnvironment() {
	  return (Environment) getExpectedParam(ParamNames.ENV_PARAM);
  }

	/**
	 * Same lookup rule as getEnvironment, for VEID_PARAM.
	 */
	public VirtualEntityID getVEID()
	{
	  return (VirtualEntityID)getExpectedParam(ParamNames.VEID_PARAM);
	}
	
}

package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Also the base of the create implementation, which reuses these parameters under another op
 * class.
 */
public class BasicPlaceVEOperation extends BasicEnvVEPEAllocOperation
              implements PlaceVEOperation {

	public static final String OP_NAME = "placeVE";

	public BasicPlaceVEOperation( Environment env,
			                          VirtualEntityID veID,
			                          PhysicalEntityID targetPEID,
			                          ResourceValues allocation,
			                          Parameter... params )
	{
		// Four fixed arguments plus varargs; the factory supplies an empty Parameter[] when
		// callers pass only the four.
		super(OP_NAME, PlaceVEOperation.class, env, veID, targetPEID, allocation, params);
	}

	/**
	 * The name of the operation might vary, but the op. class will be the one passed in at construction.
	 * @param opName
	 * @param opClass
	 * @param env
	 * @param veID
	 * @param targetPEID
	 * @param allocation
	 * @param params
	 */
	protected BasicPlaceVEOperation( String opName, Class<? extends PlaceVEOperation> opClass, Environment env,
			                             VirtualEntityID veID, PhysicalEntityID targetPEID, ResourceValues allocation,
			                             Parameter... params )
	{
		// Lets subclasses such as BasicCreateVEOperation set their own name and an op class
		// extending PlaceVEOperation.
		super(opName, opClass, env, veID, targetPEID, allocation, params);
	}

}

/*
 * Marks a virtual entity as a virtual machine; both constructors pass straight to SAVirtualEntity.
 * SAVirtualConfiguration can deep copy only this entity type.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.iface.VirtualMachine;

import java.util.Map;

public class SAVirtualMachine extends SAVirtualEntity implements VirtualMachine
{
    public SAVirtualMachine(VirtualEntityID veid, VirtualEntityID groupID, int priority,
            Map<String,String> vmProps, Boolean isEncapsulated)
	{
		super(veid,groupID,priority,vmProps,isEncapsulated);
	}

	public SAVirtualMachine(VirtualMachine vm, boolean copyID, boolean copyGroupID)
	{
		super(vm, copyID, copyGroupID);
	}
}

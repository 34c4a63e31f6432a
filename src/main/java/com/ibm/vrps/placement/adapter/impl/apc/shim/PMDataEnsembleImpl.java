/*
 * Builds the physical machine record reported for one PE. Capacity is the PE's total capacity
 * minus the residual capacity found in the advice repository. Usage is the expected demand from
 * the same repository, set only where it is present. Hosted VMs come from the environment's
 * placement, and core count only from PEs that also implement HSInfo. Maintenance mode, power
 * state, endpoint ID and migration support get fixed or passed-in values.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.venture.vm.Constants;
import com.ibm.venture.vm.impl.PmDataImpl;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.standalone.util.IDMapperUtil;
import com.ibm.vrps.standalone.util.SAAdviceUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class PMDataEnsembleImpl extends PmDataImpl 
{

	static final Class<PMDataEnsembleImpl> sCLASS = PMDataEnsembleImpl.class;
	
	static Logger sLOGGER = Logger.getLogger("vsilogger");
	
	private static final long serialVersionUID = -7869909546721483204L;

	public PMDataEnsembleImpl (PhysicalEntityID peID, Environment env, AdviceRepository ar, int priority, String ensemble_mepid)
	{
		// The record's ID is the PE ID in its mapped string form, set before any data is read.
		super(IDMapperUtil.peIDtoStringID(peID));
		try
		{
			buildPmData(peID, env, ar, priority, ensemble_mepid);
		}
		catch (NoSuchFieldException e)
		{
			// The checked NoSuchFieldException is wrapped so that callers need not declare it.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unused")
	private void buildPmData(PhysicalEntityID peID, Environment env, AdviceRepository ar, int priority, String ensemble_mepid) throws NoSuchFieldException
	{
		final String METHOD = "buildPmData";
		
		
		PhysicalEntity pe = env.getPhysicalConfiguration().getPE(peID);
		if (pe == null)
			throw new RuntimeException("No PE with ID: "+peID+" in Environment: "+env.getEnvironmentName());
		
		// Get the residual capacity
		//TODO: Get RC for THIS APC instance - the one with THIS priority - not just *any* apc
		ResourceValues residualCapacity = SAAdviceUtil.getResidualCapacity(peID, ar);
		// Example: total memory 16384 with residual 4096 gives a memory capacity of 12288. Total 8
		// with residual 10 gives -2, so the check below throws.
		ResourceValues availableCapacity = pe.getTotalCapacity().subtract(residualCapacity);
		if (!availableCapacity.noNegative())
			throw new RuntimeException("Too much residual capacity on host: "+peID+":\n Capacity = "+pe.getTotalCapacity()+
					"\nResidual capacity = "+residualCapacity);
		
		// Also get the expected demand
		ResourceValues expectedDemand = SAAdviceUtil.getExpectedDemand(peID,ar);
		
		// VE/VM Data
		Set<PlacementElement> pelSet = env.getPlacement().getPlacementElementsByPE(peID);
		
		// A set, so a VE placed on this PE by more than one placement element is listed once.
		Set<String> hostedVESet = new HashSet<String>(); 
		for (PlacementElement pel : pelSet)
		{
			hostedVESet.add(IDMapperUtil.veIDtoStringID(pel.getVEID()));

		}
		
		HSInfo hsInfo = null;
		if ( pe instanceof HSInfo)
		{
			hsInfo = (HSInfo)pe;
		}
		else
		{
			// A PE without HSInfo is still reported; only its core count is left unset.
			sLOGGER.info("Host "+pe.getID()+" has no HSInfo - assumed DUMMY and skipped");
		}
		
		//TODO set the proper flag(s) from the PE - here it's default false
		setMaintenanceMode(false);

		setPowerState(Constants.PowerState.POWERED_ON);
		
		//TODO cfg-plus for the MEP ID
		setManagementEndpointId(ensemble_mepid);

		setVmIds(hostedVESet);

		//TODO: cfg-plus for VM migration
		setVmMigrationSupported(true);
		
		Long availableMem = availableCapacity.getValue(ResourceType.MEMORY);
		setMemoryCapacity(availableMem.floatValue());
		
		// Usage is set only for resource types the expected demand includes; otherwise no usage
		// value is set here.
		if (expectedDemand.isSet(ResourceType.MEMORY))
			setMemoryUsage(expectedDemand.getValue(ResourceType.MEMORY).floatValue());

		if (hsInfo != null)
			setCoreCount(hsInfo.getCoreNumber());
		
		// CPU capacity uses the same available capacity as memory, taken as its raw value
		// converted to float.
		Long availableCPU = availableCapacity.getValue(ResourceType.CPU);
    	//TODO: cfg-plus for the clock speed
		
		setCpuCapacity(availableCPU.floatValue());

		if (expectedDemand.isSet(ResourceType.CPU))
			setCpuUsage(expectedDemand.getValue(ResourceType.CPU).floatValue());
		
		
	}
}

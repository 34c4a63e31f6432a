/*
 * Answers AMP sensor and effector calls from energy advice held in an AdviceRepository, not from a
 * live AMP connection. At construction it indexes every PhysicalEntityEnergyUtilsAdviceElement by
 * each physical entity ID the element covers. A sensor lookup maps a machine ID string to a PE ID,
 * takes that element's host power data as AmpMachineData and turns it into a control state. The
 * effector methods do nothing. subscribe pushes the current data for every indexed PE to the
 * client once.
 */
package com.ibm.vrps.placement.adapter.impl.apc.energy;

import com.ibm.amp.AmpMachineData;
import com.ibm.amp.stateeffector.AMPCEffector;
import com.ibm.amp.statesensor.AMPCSensor;
import com.ibm.amp.statesensor.AMPCSensorControlState;
import com.ibm.amp.statesensor.clientside.AMPCSensorClient;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityEnergyUtilsAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.standalone.util.IDMapperUtil;
import com.ibm.vsi.util.EnergyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Uses the AMP energy advice elements to provide data 
 *
 */
public class APCAdapterAMPCSensorEffector implements AMPCEffector, AMPCSensor{
	protected Environment _env;
	protected AdviceRepository _ar;
	protected int _priority;
	protected int _originID;
	
	/**
	 * Keyed by PE ID and filled only by buildHostAdviceMap; a PE with no entry is reported as
	 * NOT_AMP.
	 */
	protected Map<PhysicalEntityID, PhysicalEntityEnergyUtilsAdviceElement> _peAdviceMap;
	
    protected static final Logger __logger = Logger.getLogger("vsilogger");

    public APCAdapterAMPCSensorEffector(Environment env, AdviceRepository ar, int priority, int originID){
    	__logger.finer("@@APC-AMP@@ Initializing");
    	_env = env;
    	_ar = ar;
    	_priority = priority;
    	_originID = originID;
    	
    	// The repository must be assigned before this call because the map is read from it. Advice
    	// elements added to the repository after construction are not seen unless the map is
    	// rebuilt.
    	buildHostAdviceMap();
    	__logger.finer("@@APC-AMP@@ Initialized");
    }

	protected void buildHostAdviceMap()
	{
		_peAdviceMap = new HashMap<PhysicalEntityID, PhysicalEntityEnergyUtilsAdviceElement>();
		// Only OTHER_AE advice elements are fetched, and any of them that are not energy utils
		// elements are skipped below.
		Set<AdviceElement> otherAEs = _ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.OTHER_AE), null, null, null);
		for (AdviceElement ae : otherAEs)
		{
			if (ae instanceof PhysicalEntityEnergyUtilsAdviceElement)
			{
				PhysicalEntityEnergyUtilsAdviceElement peeuae = (PhysicalEntityEnergyUtilsAdviceElement)ae;
				// Put map entry for each PE
				for (PhysicalEntityID peID : peeuae.getPhysicalEntityIDs())
				{
					__logger.finer("@@APC-AMP@@ Adding map entry for PE: "+peID);
					// If two elements list the same PE, the one iterated later replaces the
					// earlier entry, and the set's iteration order is not fixed.
					_peAdviceMap.put(peID, peeuae);
				}
			}
		}
		
		
	}
	/********************************
	 * AMPCEffector methods
	 * 
	 */
	public AmpMachineData gainControlOfMachine(String machineID) {
		// Nothing to do here
		return null;
	}

	public void giveUpControlOfMachine(String machineID) {
		// Nothing to do here
	}

	public void reallyUnhook() {
		// Nothing to do here
		
	}

	public void unhook() {
		// Nothing to do here
	}
	
	/********************************
	 * AMPCSensor methods
	 * 
	 */
	@Override
	public AMPCSensorControlState doIOrCouldIControl(String machineID) {
		__logger.finer("@@APC-AMP@@ Checking control for: "+machineID);
		
		// The PE must exist in the environment's physical configuration or this throws. A known PE
		// with no advice entry yields NOT_AMP rather than an error.
		PhysicalEntityID peID = IDMapperUtil.stringIDtoPEID(machineID);
		PhysicalEntity pe = _env.getPhysicalConfiguration().getPE(peID);
		if (pe == null)
		{
			throw new RuntimeException("Checked control for an invalid PE: "+peID);
		}
		else
		{
			AmpMachineData amd = getMachineData(peID);
			return ampMachineDataToSensorControlState(amd);
		}
	}
	
	/**
	 * Null data gives NOT_AMP and unassigned data gives AMP_AVAILABLE. Assigned data gives
	 * AMP_MINE only when its client ID equals getMyClientID; any other client ID, including null,
	 * throws.
	 */
	protected AMPCSensorControlState ampMachineDataToSensorControlState(AmpMachineData amd)
	{
		AMPCSensorControlState retVal = null;
		if (amd == null)
			retVal = AMPCSensorControlState.NOT_AMP;
		else
		if (amd.isAssigned())
		{
			String clientID = amd.getClientId();
			if (clientID == null || !clientID.equals(getMyClientID()))
			{
				throw new RuntimeException("Invalid client ID according to AMP: "+clientID);
			}
			retVal = AMPCSensorControlState.AMP_MINE;
		}
		else
		{
			retVal = AMPCSensorControlState.AMP_AVAILABLE;
		}
		__logger.finer("@@APC-AMP@@ Returned control state is:"+retVal);
		return retVal;
	}
	
	public String getMyClientID()
	{
		// Derived from the environment name on every call and not cached.
		String clientID = EnergyUtil.getAMPClientID(_env.getEnvironmentName());
		__logger.finer("@@APC-AMP@@ My client ID: "+clientID);
		return clientID;
	}

	/**
	 * Returns null when the PE has no advice entry. Otherwise the element's host power data is
	 * cast to AmpMachineData, so a value of any other type raises ClassCastException.
	 */
	protected AmpMachineData getMachineData(PhysicalEntityID peID)
	{
		__logger.finer("@@APC-AMP@@ Get machine data for PE: "+peID);
		
		PhysicalEntityEnergyUtilsAdviceElement peeuae =  _peAdviceMap.get(peID);
		if (peeuae == null)
		{
			__logger.finer("@@APC-AMP@@ NO machine data for PE: "+peID);
			return null;
		}
		else
		{
			// Use the HostPowerData
			AmpMachineData amd = (AmpMachineData)peeuae.getPowerData().getHostPowerData();
			
			__logger.finer("@@APC-AMP@@ Machine data for PE: "+peID+" ==>"+amd);
			return amd;
		}
		
		
		
	}
	
	@Override
	public AmpMachineData getMachineData(String machineID) {
		PhysicalEntityID peID = IDMapperUtil.stringIDtoPEID(machineID);
		AmpMachineData amd = getMachineData(peID);

		// The returned state is discarded. The call is kept for its check, which throws if AMP
		// reports the machine as assigned to another client.
		ampMachineDataToSensorControlState(amd);
		
		return amd;
	}

	public void subscribe(AMPCSensorClient client, boolean initialStateCallback) {
		// Only initial-state subscriptions are accepted. The client is not stored, so it gets this
		// one snapshot and no later updates from this class.
		if (! initialStateCallback)
		{
			throw new RuntimeException("AMP client sensor called with initialStateCallback = FALSE");
		}
		for (PhysicalEntityID peID : _peAdviceMap.keySet())
		{
			__logger.finer("@@APC-AMP@@ Pushing machine data for PE:"+peID);
			// One callback per indexed PE, in HashMap key order.
			client.ampMachineChanged(getMachineData(peID));
			
		}
		
	}

	public void unsubscribe(AMPCSensorClient client) {
		
	}
}

/*
 * Serves one Environment per job, loaded from the data model service and cached in a Hashtable
 * keyed by job id. On a cache miss or a refresh it fetches the ensemble info, sets each placed
 * virtual server's allocation to its estimated reservation demand, attaches a new evacuation plan,
 * and stores the result. afterJobCleanup drops a job's entry, so a later call reloads it.
 */
package com.ibm.vrps.datamodel.impl.vsi;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PlacementPolicyType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VRPSDataModel;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vsi.util.DemandEstimator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ImplVRPSDataModel implements VRPSDataModel
    {
    private Hashtable<Long, Environment> environmentTable = new Hashtable<Long, Environment>();


    public ImplVRPSDataModel()
        {
        super();
        }


    /* (non-Javadoc)
     * @see com.ibm.vrps.iface.VRPSDataModel#getEnvironment(com.ibm.avsm.planning.iface.IJobContext)
     */
    @Override
    public Environment getEnvironment(IJobContext jobContext) throws DataModelException,
            PlacementServiceException, InvalidEnsembleIdException
        {

        return getEnvironment(jobContext,false);

        }


    // Environments are cached per job id; refresh forces a reload.
    private Environment getEnvironment(IJobContext jobContext, boolean refresh) throws DataModelException, PlacementServiceException,
    InvalidEnsembleIdException
    	{
        String ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
        
        // The cache is keyed by job id rather than ensemble id, so two jobs on the same ensemble
        // each load and hold their own environment.
        Long jobId = new Long(jobContext.getJob().getId()); 
        
        Environment env = environmentTable.get(jobId);

        // A refresh always reloads and replaces any stored entry, even if one exists.
        if(refresh || env == null){
        	EnsembleInfo ensInfo = ServicesFactory.getDataModelService()
        	.getEnsembleInfo(jobContext, ensembleId, true);
            updateResourceAllocations(ensInfo);
            
            // Each load creates a new plan, so a refreshed environment does not carry over a plan
            // from the one it replaces.
            final PEEvacuationPlan peEvacuationPlan = new SAPEEvacuationPlan(ensembleId, null);
            ensInfo.setPEEvacuationPlan(peEvacuationPlan);
            env = ensInfo;
        	
            environmentTable.put(jobId, env);

        }
    	

    	return env;
    	}
 
	/**
	 * Sets the reserved resource demand of every placed VS as its allocation.
	 *
	 * @param ensInfo
	 */
    private void updateResourceAllocations(EnsembleInfo ensInfo)
        {
        // One set is shared by every demand computation in the loop below.
        Set<VirtualEntityID> noPlacingVEIDs = new HashSet<VirtualEntityID> ();
        Set<String> vsIDs = ensInfo.getVSIds();
        for (Iterator<String> it = vsIDs.iterator(); it.hasNext();)
            {
            String vsID = it.next();
            VSInfo vsInfo = ensInfo.getVS(vsID);
            String hsID = vsInfo.getHsId();

            // Virtual servers with no host id are skipped and get no allocation set here.
            if (hsID != null)
                {
                ResourceValues reservationDemands = DemandEstimator.computeResourceReservationDemand(ensInfo,vsInfo, noPlacingVEIDs);

                ensInfo.setAllocation(vsID, hsID, reservationDemands);
                }

            }

        }


    public PlacementPolicyType getPlacementPolicy()
        {

        return PlacementPolicyType.PERFORMANCE_ONLY;
        }


	@Override
	public void refresh(IJobContext jobContext) throws DataModelException, PlacementServiceException,
	InvalidEnsembleIdException
		{
		// The returned environment is discarded; the call is made only to reload and replace the
		// cached entry.
		getEnvironment(jobContext,true);
		
		};
		
    @Override
    public void afterJobCleanup(IJobContext jobContext){
        	Long jobId = new Long(jobContext.getJob().getId());

        	// Removing the entry frees the environment; a later getEnvironment for this job loads
        	// it anew.
        	environmentTable.remove(jobId);        	
        } 

    public Set<Long> getKeys(){
    	// The Hashtable's key set is a live view, so entries added or removed later show up in it.
    	return environmentTable.keySet();
    };

    }

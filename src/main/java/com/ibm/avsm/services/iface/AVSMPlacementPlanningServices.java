package com.ibm.avsm.services.iface;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.context.RemoveContext;
import com.ibm.ensemble.common.context.UrgentEvacuationContext;
import com.ibm.ensemble.common.context.VsEvacuationContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidInputSetException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.ensemble.common.exceptions.StaleNonReservingPlanException;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VRPSPlacementServices;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A specific definition of the VRPS placement services interface.
 */
public interface AVSMPlacementPlanningServices extends VRPSPlacementServices
{

    /**
     * Computes an optimization placement plan.
     * 
     * @throws InvalidPlacementException  
     * @throws AdvisorException           
     * @throws PlacementServiceException
     * @throws DataModelException
     * @throws InvalidEnsembleIdException
     * @throws PlannerException           
     * @throws InvalidInputSetException   
     */    
    public Plan getOptPlacementPlan(IJobContext jc, OptimizationContext context, 
    								int expectedVersion, Set<Operation> operations,
    								Set<IPlacementService.OptimizationGoal> goals, boolean needsHostReservations)
    											throws InvalidPlacementException, AdvisorException, 
    												   PlacementServiceException, 
    												   DataModelException, InvalidEnsembleIdException, 
    												   PlannerException, InvalidInputSetException;

    /**
     * Computes a placement plan for the given VEs.
     * 
     * @throws InvalidPlacementException  
     * @throws AdvisorException           
     * @throws PlacementServiceException  
     * @throws DataModelException         
     * @throws InvalidEnsembleIdException  
     * @throws PlannerException           
     * @throws InvalidInputSetException   
     */    
	public Plan getVEPlacementPlan(IJobContext jc, int expectedVersion, Set<VirtualEntityID> veIDs, 
	                               DeployContext ctx, Set<Operation> operations,
	                               Set<IPlacementService.OptimizationGoal> goals, int instanceNumber,
	                               boolean needsHostReservations)
	                                   throws InvalidPlacementException, AdvisorException, 
                                              PlacementServiceException,
                                              DataModelException, InvalidEnsembleIdException, 
                                              PlannerException, InvalidInputSetException;         
	
    /**
     * Computes a plan for removing the given VEs.
     * 
     * @throws InvalidPlacementException
     * @throws AdvisorException
	 * @throws PlacementServiceException
     * @throws DataModelException
     * @throws InvalidEnsembleIdException
     * @throws PlannerException
     * @throws InvalidInputSetException
     */
    public Plan getRemovePlacementPlan(IJobContext jc, RemoveContext ctx, 
    								   int expectedVersion, Set<VirtualEntityID> veIDs,
    								   String vscId, Set<Operation> operations,
    								   Set<IPlacementService.OptimizationGoal> goals, boolean needsHostReservations) 
    									   throws InvalidPlacementException, AdvisorException, 
    									   		  PlacementServiceException,
    									   		  DataModelException, InvalidEnsembleIdException, 
    									   		  PlannerException, InvalidInputSetException;        
    
    /**
     * Computes a plan for evacuating the given PEs.
     * 
     * @throws InvalidPlacementException
     * @throws AdvisorException
	 * @throws PlacementServiceException
     * @throws DataModelException
     * @throws InvalidEnsembleIdException      
     * @throws PlannerException
     * @throws InvalidInputSetException
     */    
	public Plan getPEEvacPlacementPlan(IJobContext jc, HostEvacuationContext ctx, 
								   	   int expectedVersion, Set<PhysicalEntityID> evacPEs, 
								   	   boolean allowUnEncapsulation, boolean noRelocation, 
								   	   Set<Operation> operations,
    								   Set<IPlacementService.OptimizationGoal> goals, boolean needsHostReservations) 
										   throws InvalidPlacementException, AdvisorException, 
										          PlacementServiceException, 
										          DataModelException, InvalidEnsembleIdException, 
										          PlannerException, InvalidInputSetException;        
 
	/**
	* Computes a plan for evacuating the given VEs.
	* 
	* @throws InvalidPlacementException
	* @throws AdvisorException
	* @throws PlacementServiceException
	* @throws DataModelException
	* @throws InvalidEnsembleIdException
	* @throws PlannerException
	* @throws InvalidInputSetException
	*/
	public Plan getVEEvacPlacementPlan(IJobContext jc, int expectedVersion, Set<VirtualEntityID> veIDs, 
	         							boolean allowUnEncapsulation, boolean noRelocation, 
	         							VsEvacuationContext ctx, Set<Operation> operations,
    								    Set<IPlacementService.OptimizationGoal> goals, boolean needsHostReservations) 
											throws InvalidPlacementException, AdvisorException, 
											       PlacementServiceException, 
										           DataModelException, InvalidEnsembleIdException, 
										           PlannerException, InvalidInputSetException;        

    /**
     * Validates a compute plan.
     * @param markStaleOperations
     *          Whether operations that the validation invalidates are marked stale
     * @throws DataModelException
     * @throws PlacementServiceException
     * @throws InvalidEnsembleIdException
     * @throws StaleNonReservingPlanException
     * @throws StalePlanException
     */    
	public Plan validateComputePlan(IJobContext jc, int expectedVersion, Plan newPlan, 
									boolean markStaleOperations, Set<Operation> operations,
									boolean softDontCare, boolean finalPlan) 
										throws DataModelException, PlacementServiceException,
											   InvalidEnsembleIdException, 
											   StaleNonReservingPlanException, StalePlanException;
	
    /**
     * Retrieves an urgent evacuation plan for the given PE.
     * 
     * @throws InvalidInputSetException
     * @throws PlacementServiceException
     * @throws DataModelException
     * @throws InvalidEnsembleIdException
     */
    public Plan retrieveUrgentEvacPlan(IJobContext jc, PhysicalEntityID evacPE, Set<VirtualEntityID> veIDs, 
									   IPlacementService.MigrationMethod migrationMethod, Environment env, Set<Operation> operations,
    								   UrgentEvacuationContext ctx) 
									      throws InvalidInputSetException, PlacementServiceException,
									             DataModelException, InvalidEnsembleIdException;

	/**
    * Cancels the reservations held by the given plan result.
    * @throws StaleNonReservingPlanException
    */
	public void cancelPlanReservations(IJobContext jc, PlanComputationResult result) throws StaleNonReservingPlanException;
	
    /**
     * Cancels all plan resource reservations.
     */
    public void cancelAllPlanResourceReservations();
    
}

/*
 * Computes placement plans for deploy, optimization, remove and evacuation requests, and
 * revalidates plans that were computed earlier. Each get*PlacementPlan method follows one
 * pipeline: preparePlanComputationAndLock builds a reserved sub-environment and an advice
 * repository while holding the plan-computation lock, the inherited engine _plen picks a target
 * placement, _prePlanner (or computeRemovePlan) turns it into a pre-plan, and the reservation
 * service rrs validates it and reserves resources when asked. Every path that takes the lock
 * releases it in a finally block or a catch. validateComputePlan works under the global lock to
 * re-check a plan against the current environment and can hand it to _planner for a more parallel
 * plan. retrieveUrgentEvacPlan and computeRemovePlan build one-step parallel plans directly,
 * without a planner.
 */
package com.ibm.avsm.services.impl.generic;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationFactory;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.Planner;
import com.ibm.avsm.planning.impl.seq.AbstractPlanner;
import com.ibm.avsm.planning.impl.seq.ParallelPlanImpl;
import com.ibm.avsm.planning.impl.seq.PlanImpl;
import com.ibm.avsm.planning.impl.seq.SimplePlanCoverage;
import com.ibm.avsm.planning.impl.seq.SimpleResilientPlanCoverage;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationFactory;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationImplMap;
import com.ibm.avsm.planning.operation.impl.basic.BasicRelocateVEOperation;
import com.ibm.avsm.planning.operation.impl.basic.BasicRemoteRestartVEOperation;
import com.ibm.avsm.services.iface.AVSMPlacementPlanningServices;
import com.ibm.avsm.util.PlanUtil;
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
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.PlannerException;
import com.ibm.ensemble.common.exceptions.StaleNonReservingPlanException;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.common.resourcereservation.pubint.IResourceReservationService;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;
import com.ibm.ensemble.recommendations.impl.AddResourceRecommendationBuilder;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.SimpleReference;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRepositoryFactory;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.PlacementEngine;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ProjectablePlacement;
import com.ibm.vrps.iface.ProjectableReservedEnvironment;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VRPSDataModel;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.services.impl.generic.GenericPlacementServicesBroker;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class GenericPlacementPlanningServicesBroker extends GenericPlacementServicesBroker implements AVSMPlacementPlanningServices
{
  /**
   * sCLASS and CLASSNAME only prefix log and exception messages; sLOGGER is the shared "vsilogger"
   * logger, and the POP trace messages are logged on it at severe level.
   */
  final static Class<GenericPlacementPlanningServicesBroker>  sCLASS     = GenericPlacementPlanningServicesBroker.class;
  final static String                       CLASSNAME  = sCLASS.getName();
  static final Logger                       sLOGGER    = Logger.getLogger("vsilogger");
  
  /**
   * _planner is used only by validateComputePlan, to rebuild a maximally parallel plan.
   * _prePlanner computes every pre-plan, and handleEvacPlacementValidation casts it to
   * AbstractPlanner, so a different planner type fails there with a ClassCastException.
   */
  protected Planner                         _planner, _prePlanner;
  /**
   * Creates operations from an interface class plus an argument array; computeRemovePlan asks it
   * for RemoveVEOperation with {env, veId}.
   */
  protected OperationFactory                operationFactory                     = new BasicOperationFactory(new BasicOperationImplMap());
  
  /**
   * Fetched once per broker instance. It computes reserved sub-environments, validates target
   * placements, reserves and releases plan resources, and projects existing reservations.
   */
  private IResourceReservationService         rrs = ServicesFactory.getResourceReservationService();

  /**
   * Only the planners are kept here; the other four arguments go to the superclass, and the _plen,
   * _vrpsdm and _ve fields used below are inherited.
   */
  public GenericPlacementPlanningServicesBroker(AdviceRepositoryFactory arf, PlacementEngine plen, VRPSDataModel vrpsdm, ValidationEngine ve, Planner planner,
      Planner prePlanner)
  {
    super(arf, plen, vrpsdm, ve);
    this._planner = planner;
    this._prePlanner = prePlanner;
  }

  /**
   * Places the VEs of veIdSeq. No unencapsulation set (null) is given to the pre-planner, so the
   * plan can only place or move entities. When validation throws, the lock is still released by
   * the finally block, and the exception carries the plan only when the violations are soft.
   */
  @Override
  public Plan getVEPlacementPlan(IJobContext jobContext, int vePriority, Set<VirtualEntityID> veIdSeq, DeployContext planContext, Set<Operation> scheduledOps,
      Set<IPlacementService.OptimizationGoal> optimizationGoals, int instanceNumber, boolean reserveResources) throws DataModelException, PlacementServiceException,
      InvalidEnsembleIdException, AdvisorException, InvalidPlacementException, InvalidInputSetException
  {
    String METHOD = "getVEPlacementPlan";
    try
    {
      // Starts empty; computeAdviceRepository fills it inside preparePlanComputationAndLock, after
      // which _plen receives the reference and the pre-planner receives its target.
      Reference<AdviceRepository> arRef = new SimpleReference();
      // Step 0: Obtain the environment.
      ProjectableReservedEnvironment resEnv = preparePlanComputationAndLock(jobContext, planContext, scheduledOps, arRef);

      // Step 1: Call VRPS to get the projected target placement.
      // no more reservations here...
      Placement targetPlacement = (ResilientPlacement) _plen.getVEPlacement(jobContext, planContext, resEnv, arRef, veIdSeq, optimizationGoals);
      // The target is logged before pre-planning, so it appears in the log even if the planner or
      // validation throws afterwards.
      sLOGGER.severe(METHOD + " POP==> "
          + " POP target placement: \n"
          + EnvUtil.placementToString(targetPlacement));
      
      // Step 2: Call to prePlanner to compute pre-plan, unencapsulation are not allowed here.
      Plan prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), null, planContext, true);

      // Step 3: call to IRRS to determine the amount of resource reservation necessary.
      handlePlacementValidation(reserveResources, jobContext, resEnv, targetPlacement, prePlan, arRef);
      // When reserveResources is true, this pre-plan has already been reserved by rrs.reserve
      // inside handlePlacementValidation.
      return prePlan;
    }
    finally
    {
      // Runs on success and on every exception, so a failing engine, planner or validator cannot
      // leave the lock held.
      releasePlanComputationLock(planContext);
    }
  }

  /**
   * Same pipeline as getVEPlacementPlan, but the engine call takes no VE set:
   * getOptimizedPlacement works from planContext, the reserved environment, the advice and the
   * goals.
   */
  @Override
  public Plan getOptPlacementPlan(IJobContext jobContext, OptimizationContext planContext, int vePriority, Set<Operation> scheduledOps,
      Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources) throws InvalidPlacementException, AdvisorException, PlacementServiceException,
      DataModelException, InvalidEnsembleIdException, PlannerException, InvalidInputSetException
  {
    String METHOD = "getOptPlacementPlan";
    try
    {
      // Filled by preparePlanComputationAndLock before the engine and the pre-planner read it.
      Reference<AdviceRepository> arRef = new SimpleReference();
      // Step 0: Obtain the environment.
      ProjectableReservedEnvironment resEnv = preparePlanComputationAndLock(jobContext, planContext, scheduledOps, arRef);

      // Step 1: call VRPS to get the target placement.
      // no more reservations here...
      Placement targetPlacement = (ResilientPlacement) _plen.getOptimizedPlacement(jobContext, planContext, resEnv, arRef, optimizationGoals);
      sLOGGER.severe(METHOD + " POP==> "
          + " POP target placement: \n"
          + EnvUtil.placementToString(targetPlacement));
      
      // Step 2: Call to prePlanner to compute pre-plan, unencapsulation are not allowed here.
      Plan prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), null, planContext, true);

      // Step 3: call to IRRS to determine the amount of resource reservation necessary.
      handlePlacementValidation(reserveResources, jobContext, resEnv, targetPlacement, prePlan, arRef);
      // The plan holds a reservation only if reserveResources was true and validation passed or
      // found soft violations only.
      return prePlan;
    }
    finally
    {
      releasePlanComputationLock(planContext);
    }
  }

  /**
   * Unlike the other request types, removal is not sequenced by _prePlanner: computeRemovePlan
   * builds a single step of remove operations. The engine result is cast to SAResilientPlacement,
   * so the engine must return that concrete type here.
   */
  @Override
  public Plan getRemovePlacementPlan(IJobContext jobContext, RemoveContext planContext, int vePriority, Set<VirtualEntityID> veIdSet,
      String vscId, Set<Operation> scheduledOps, Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources) throws DataModelException,
      PlacementServiceException, InvalidEnsembleIdException, AdvisorException, InvalidPlacementException, InvalidInputSetException
  {
    String METHOD = "getRemovePlacementPlan";
    try
    {
      Reference<AdviceRepository> arRef = new SimpleReference();
      // Step 0: Obtain the environment.
      ProjectableReservedEnvironment resEnv = preparePlanComputationAndLock(jobContext, planContext, scheduledOps, arRef);

      // Step 1: call VRPS to get the target placement.
      // no more reservations here...
      Placement targetPlacement = _plen.getRemovePlacement(jobContext, planContext, resEnv, arRef, veIdSet, optimizationGoals);
      // The target placement is logged before the remove plan is built from it.
      sLOGGER.severe(METHOD + " POP==> "
          + " POP target placement: \n"
          + EnvUtil.placementToString(targetPlacement));
      
      // Step 2: Call to dumb removePlanner to compute pre-plan, unencapsulation are not allowed here.
      Plan prePlan = computeRemovePlan(jobContext, resEnv, (SAResilientPlacement) targetPlacement, veIdSet, planContext);

      // Step 3: call to IRRS to determine the amount of resource reservation necessary.
      handlePlacementValidation(reserveResources, jobContext, resEnv, targetPlacement, prePlan, arRef);
      // Validation and reservation follow the same rules as for deployment, through
      // handlePlacementValidation.
      return prePlan;
    }
    finally
    {
      releasePlanComputationLock(planContext);
    }
  }

  /**
   * Evacuates the VEs running on the hosts of peIdSet. With noRelocation the placement stays as it
   * is and the evacuation set is unencapsulated in place. Otherwise the engine computes new hosts,
   * and handleEvacPlacementValidation may add unencapsulations. Lock release is split over a catch
   * for the preparation step and a finally block for each branch.
   */
  @Override
  public Plan getPEEvacPlacementPlan(IJobContext jobContext, HostEvacuationContext planContext, int vePriority, 
      Set<PhysicalEntityID> peIdSet, boolean allowUnEncapsulation, boolean noRelocation, 
      Set<Operation> scheduledOps, Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources) throws InvalidPlacementException,
      DataModelException, AdvisorException, InvalidEnsembleIdException, PlacementServiceException, InvalidInputSetException
  {
    String METHOD = "getPEEvacPlacementPlan";
    Placement targetPlacement = null;
    Reference<AdviceRepository> arRef = new SimpleReference();
    // Stays empty in the relocation branch until rrs.evacValidate works on it; the noRelocation
    // branch sets it to the evacuation set.
    Reference<Set<VirtualEntityID>> unencapsRef = new SimpleReference();

    sLOGGER.severe(METHOD + " POP==> "
        + " peIdSet=" + SetUtil.stringify(peIdSet) 
        + " allowUnEncapsulation=" + allowUnEncapsulation 
        + " noRelocation=" + noRelocation
        + " scheduledOps= " + SetUtil.stringify(scheduledOps) 
        + " reserveResources=" + reserveResources);
    // Declared outside the try because both branches below use the environment and the VE set.
    ProjectableReservedEnvironment resEnv;
    Set<VirtualEntityID> veIdSet;
    try
    {
      // Step 0: Obtain the environment.
      resEnv = preparePlanComputationAndLock(jobContext, planContext, scheduledOps, arRef);
      // The VE set is derived from the hosts in the reserved environment; it runs inside the try,
      // so a failure here also releases the lock.
      veIdSet = getVsesToBeEvacuated(resEnv, peIdSet);
    }
    catch (Throwable t)
    {
      // The branches below have their own finally blocks, so preparation failures need this
      // separate release. Java's precise rethrow lets throw t compile, because the try body throws
      // only checked exceptions this method declares.
      releasePlanComputationLock(planContext);
      throw t;
    }
    
    if(noRelocation){
      
      try{
        // The target is built from the current placement of the reserved environment, so target
        // and current placement describe the same hosts.
        targetPlacement = new SAResilientPlacement((ResilientPlacement) resEnv.getPlacement(), resEnv.getEnvironmentName());
        sLOGGER.severe(METHOD + " POP==> "
            + " POP target placement is identical, evacuation set is unencapsulated!");
        // The whole evacuation set becomes the unencapsulation set the pre-planner receives below.
        unencapsRef.setTarget(veIdSet);
        
        // Step 2: Call to prePlanner to compute pre-plan, unencapsulation are allowed here!
        Plan prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), unencapsRef.getTarget(), planContext, true);
        releasePlanComputationLock(planContext);
        // No rrs.reserve call happens in this branch; when reservation was requested, the plan's
        // reservation marking is cleared instead.
        if (prePlan != null && reserveResources)
        {
          PlanUtil.unMarkResourceReservation(prePlan, true);
        }
        return prePlan;
      } finally{
        releasePlanComputationLock(planContext);
      }
    } else
    {
      // Relocation branch: the engine gets both the hosts and the VEs derived from them, and the
      // pre-plan is computed with the still-empty unencapsRef target.
      try
      {
        // Step 1: Call VRPS to get the projected target placement.
        // no more releasing resources here...
        targetPlacement = (ResilientPlacement) _plen.getPEEvacPlacement(jobContext, planContext, resEnv, arRef, peIdSet, veIdSet, optimizationGoals);
        sLOGGER.severe(METHOD + " POP==> "
            + " POP target placement: \n"
            + EnvUtil.placementToString(targetPlacement));
        
        // Step 2: Call to pre-planner to compute pre-plan, unencapsulation are allowed here!
        Plan prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), unencapsRef.getTarget(), planContext, true);
        // The result can be a different plan object when validation names servers to
        // unencapsulate, so it is reassigned before reserving.
        prePlan = handleEvacPlacementValidation(unencapsRef, allowUnEncapsulation, reserveResources, jobContext, resEnv, targetPlacement, prePlan, arRef);
        
        if (reserveResources)
        {
          // Reserving after validation means the reservation covers the plan that is returned; a
          // soft-only violation instead reserves inside handleEvacPlacementValidation and throws.
          rrs.reserve(jobContext, _ve, resEnv, targetPlacement, prePlan, arRef);
        }
        return prePlan;
      }
      finally
      {
        releasePlanComputationLock(planContext);
      }
    }
  }

  /**
   * Like getPEEvacPlacementPlan, but the VE set is passed in directly. For a VsEvacuationContext,
   * checkEvacuationSet inside preparePlanComputationAndLock already requires every VE to be placed
   * and all of them to share one host. Here the result is returned after the finally block rather
   * than inside the try.
   */
  @Override
  public Plan getVEEvacPlacementPlan(IJobContext jobContext, int vePriority, Set<VirtualEntityID> veIdSet, 
      boolean allowUnEncapsulation, boolean noRelocation, VsEvacuationContext planContext, Set<Operation> scheduledOps, 
      Set<IPlacementService.OptimizationGoal> optimizationGoals, boolean reserveResources) throws InvalidPlacementException, DataModelException, AdvisorException,
      PlacementServiceException, InvalidEnsembleIdException, PlannerException, InvalidInputSetException
  {
    String METHOD = "getVEEvacPlacementPlan";
    Placement targetPlacement = null;
    Reference<AdviceRepository> arRef = new SimpleReference();
    Reference<Set<VirtualEntityID>> unencapsRef = new SimpleReference();
    sLOGGER.severe(METHOD + " POP==> "
        + " veIdSet=" + SetUtil.stringify(veIdSet)
        + " allowUnEncapsulation=" + allowUnEncapsulation
        + " noRelocation=" + noRelocation
        + " scheduledOps= " + SetUtil.stringify(scheduledOps)
        + " reserveResources=" + reserveResources);
    ProjectableReservedEnvironment resEnv;
    try
    {
      // Step 0: Obtain the environment.
      resEnv = preparePlanComputationAndLock(jobContext, planContext, scheduledOps, arRef);
    }
    catch (Throwable t)
    {
      // Releases the lock when preparation fails, since the try blocks below start only after
      // resEnv exists.
      releasePlanComputationLock(planContext);
      throw t;
    }
    if(noRelocation){
      Plan prePlan = null;
      try{
        // The target is built from the current placement, so the evacuation set is unencapsulated
        // in place rather than moved.
        targetPlacement = new SAResilientPlacement((ResilientPlacement) resEnv.getPlacement(), resEnv.getEnvironmentName());
        sLOGGER.severe(METHOD + " POP==> "
            + " POP target placement is identical, evacuation set is unencapsulated!");
        unencapsRef.setTarget(veIdSet);
        
        // Step 2: Call to prePlanner to compute pre-plan, unencapsulation are allowed here!
        prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), unencapsRef.getTarget(), planContext, true);
        releasePlanComputationLock(planContext);
        // With no move there is nothing for rrs to reserve; only the reservation marking on the
        // plan is cleared.
        if (prePlan != null && reserveResources)
        {
          PlanUtil.unMarkResourceReservation(prePlan, true);
        }
        return prePlan;
      } finally{
        releasePlanComputationLock(planContext);
      }
    }
    
    
    // Relocation path: only reached when noRelocation is false, because the branch above always
    // returns or throws.
    Plan prePlan = null;
    try
    {
      // Step 1: Call VRPS to get the projected target placement.
      // no more releasing resources here...
      targetPlacement = (ResilientPlacement) _plen.getVEEvacPlacement(jobContext, planContext, resEnv, arRef, veIdSet, optimizationGoals);
      sLOGGER.severe(METHOD + " POP==> "
          + " POP target placement: \n"
          + EnvUtil.placementToString(targetPlacement));
      
      // Step 2: Call to prePlanner to compute pre-plan, unencapsulation are allowed here!
      prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), unencapsRef.getTarget(), planContext, true);
      // May replace prePlan with one that adds unencapsulations, or return it repaired; soft-only
      // violations leave here as an exception after reserving.
      prePlan = handleEvacPlacementValidation(unencapsRef, allowUnEncapsulation, reserveResources, jobContext, resEnv, targetPlacement, prePlan, arRef);
      
      if (reserveResources)
      {
        // This reservation is reached only when validation neither threw nor returned through a
        // soft-only exception.
        rrs.reserve(jobContext, _ve, resEnv, targetPlacement, prePlan, arRef);
      }
    }
    finally
    {
      releasePlanComputationLock(planContext);
    }
    
    // On any exception prePlan never reaches this return; the finally block has released the lock
    // either way.
    return prePlan;
  }

  /**
   * Builds an urgent evacuation plan for hostId without taking the plan-computation lock,
   * reserving resources or calling a planner. Every VE of veEvacSet that has a target in the
   * engine-free evacuation plan gets one relocation or remote-restart operation, and all those
   * operations share a single parallel step. VEs without a target are only logged, and a VE with
   * no placement makes the whole call throw.
   */
  @Override
  public ParallelPlan retrieveUrgentEvacPlan(IJobContext jobContext, PhysicalEntityID hostId, Set<VirtualEntityID> veEvacSet, IPlacementService.MigrationMethod method,
      Environment env, Set<Operation> scheduledOps, UrgentEvacuationContext planContext) throws InvalidInputSetException, PlacementServiceException,
      DataModelException, InvalidEnsembleIdException
  {
    // buildSpecificEvacuationPlan below takes this ensemble id.
    String ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
    List<Set<Operation>> planPrefix = new LinkedList<Set<Operation>>();
    // pl starts from env's placement and is updated as each operation is built, so it ends up as
    // the plan's target placement.
    SAResilientPlacement pl = new SAResilientPlacement((ResilientPlacement) env.getPlacement(), env.getEnvironmentName());
    
    AdviceRepository theAdviceRepository = null;
    
    try
    {
      // The signature does not declare AdvisorException, so advice failures are wrapped in a
      // PlacementServiceException.
      theAdviceRepository = generateAdvice(jobContext, planContext, env);
    }
    catch (AdvisorException e)
    {
      throw new PlacementServiceException(e);
    }

    // evacPlan may be null; every placed VE then lands in noEvacSet and the plan has an empty
    // step.
    PEEvacuationPlan evacPlan = pl.buildSpecificEvacuationPlan(ensembleId, env.getPhysicalConfiguration(), env.getVirtualConfiguration(), theAdviceRepository, hostId, veEvacSet); 
    Set<Operation> boSet = new HashSet<Operation>();
    Set<VirtualEntityID> noEvacSet = new HashSet<VirtualEntityID>();
    
    // Build the operations, and the actual plan.
    for(VirtualEntityID veID : veEvacSet){
      PlacementElement pel = pl.getVEPlacementElement(veID); 
      if(pel!=null){
        // A VE gets an operation only when both the evacuation plan and a relocation target for it
        // exist.
        if( (evacPlan != null) && (evacPlan.getRelocationTarget(veID) != null) ) {
          
          PhysicalEntityID targetHostId = evacPlan.getRelocationTarget(veID);
          // The VE keeps its current allocation on the target host.
          ResourceValues rv = new ResourceValues(pel.getAllocation());
          Operation bo = null;
          // Only REMOTE_RESTART gives a remote restart; every other method value gives a
          // relocation. method must be non-null, because equals is called on it.
          if(method.equals(IPlacementService.MigrationMethod.REMOTE_RESTART)){
            bo = new BasicRemoteRestartVEOperation(env, veID, new SAPhysicalEntityID(targetHostId), rv);
          } else
          {
            bo = new BasicRelocateVEOperation(env, veID, new SAPhysicalEntityID(targetHostId), rv);
          }
          ((BasicOperation) bo).setSequencingRationale(Operation.SequencingRationale.HEURISTIC_CHOICE);
          ((BasicOperation) bo).setCurrentHost(hostId);
          // The new placement element records the VE on the target host with the same resources as
          // the operation.
          PlacementElement modifiedPel = new SAPlacementElement(veID, targetHostId, rv);
          boSet.add(bo);
          // pl now shows the VE on its new host, which the coverage built below relies on.
          pl.addPlacementElement(true, modifiedPel);
        }else{
          noEvacSet.add(veID);
        }
      } else{
        // A VE with no placement element makes the whole request fail, even if other VEs already
        // have operations.
        throw new PivotSoftwareErrorException("An evacuation plan was requested for a VM " +
        		"which was not placed! " 
        		+ veID);
      }
    }
    // All operations form one step of the plan prefix, so they can run in parallel.
    planPrefix.add(boSet);
    // The prefix holds the one step; the other list and the set of plans start empty, and the
    // plan's target placement is pl.
    ParallelPlanImpl thePlan = new ParallelPlanImpl(planPrefix, new LinkedList<Set<Operation>>(), new HashSet<ParallelPlan>(), pl, env, planContext, 0);
    // The coverage is computed over the updated placement pl.
    thePlan.setPlanCoverage(new SimpleResilientPlanCoverage(env, thePlan, pl));

    Dumper.dump("POP noEvacSet: \n" + SetUtil.stringify(noEvacSet));
    Dumper.dump("POP returned plan:\n" + PlanUtil.toString(thePlan));
    // VEs without a target do not fail the request; they are only reported here.
    if(noEvacSet.size() > 0){
      sLOGGER.info("following VSes have no valid evacuation target: " + SetUtil.stringify(noEvacSet));
    }
    return thePlan;
  }
  
  /**
   * Re-checks dummyPlan, which must be a ParallelPlanImpl, against the current environment
   * projected with allOperations, while holding the global lock. With markStaleOperations, the
   * operations hit by environment changes are marked stale. Otherwise the plan is validated as it
   * is and then tried in a worst-case environment to decide whether it is already fully parallel.
   * A plan that is neither final nor fully parallel is rebuilt by _planner once the lock is
   * released. For example, with markStaleOperations true and finalPlan false, fullyParallelPlan
   * stays false, so the plan is always rebuilt.
   */
  @Override
  public Plan validateComputePlan(IJobContext jobContext, int vePriority, Plan dummyPlan, boolean markStaleOperations, Set<Operation> allOperations,
      boolean softDontCare, boolean finalPlan) throws DataModelException, PlacementServiceException, InvalidEnsembleIdException,
      StaleNonReservingPlanException, StalePlanException
  {
    String METHOD = CLASSNAME + ".validateComputePlan";
    // Step 0: Obtain the environment.
    Environment env = _vrpsdm.getEnvironment(jobContext);
    sLOGGER.info(METHOD + " virtual env = " + env.getVirtualConfiguration());

    // Advisors, pre-order and post-order handlers and operation filters registered in
    // ServicesFactory are attached to the plan before it is validated.
    Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();
    ((ParallelPlanImpl) dummyPlan).setAvailableAdvisors(raSet);
    
    ((ParallelPlanImpl) dummyPlan).setPreOrderedAvailableHandlers(ServicesFactory.getPreOrderRegisteredHandlers());
    ((ParallelPlanImpl) dummyPlan).setPostOrderedAvailableHandlers(ServicesFactory.getPostOrderRegisteredHandlers());
    ((ParallelPlanImpl) dummyPlan).setOrderedOperationFilters(ServicesFactory.getOrderedRegisteredOperationFilters());

    // allOperations are projected onto the current environment; the result stays the plan's
    // validation environment.
    Environment operationProjectedEnv = getProjectedEnvironment(jobContext, allOperations, env, true);

    // Holds the operation-only projection until rrs.projectReservations replaces it inside the
    // try.
    Environment projectedEnv = operationProjectedEnv;
    Plan resultingPlan;
    boolean fullyParallelPlan = false;
    AdviceRepository ar;
    Placement targetPlacement;
    
    try
    {
      // Unlike preparePlanComputationAndLock, this takes the lock variant keyed by true rather
      // than by a plan context, and the finally block releases it the same way.
      obtainPlanComputationLock(true);
      // The plan's own reservation is removed before existing reservations are projected, so the
      // projection at the next lines is computed without it.
      rrs.removeReservation(dummyPlan);
      Set<VirtualEntityID> toBeLockedRealVES = new HashSet<VirtualEntityID>();
      projectedEnv = rrs.projectReservations(jobContext, dummyPlan.getContext(), operationProjectedEnv);
      // A plan still marked as reserved after removal is only logged; validation continues.
      if (PlanUtil.isResourceReserved(dummyPlan))
      {
        sLOGGER.severe(METHOD + " for dummyPlan " + dummyPlan + " which has reserved resources ");
      }
      ((ParallelPlanImpl) dummyPlan).setValidationEnvironment(operationProjectedEnv);
      // toBeLockedRealVES is still the empty set created above when it is logged and stored on the
      // job as RESERVED_VE_IDS.
      sLOGGER.severe(METHOD + " set toBeLockedRealVES=" + (toBeLockedRealVES == null? "null" : SetUtil.stringify(toBeLockedRealVES, ", ")));
      jobContext.getJob().setProperty(IJob.Property.RESERVED_VE_IDS, toBeLockedRealVES);

      // The whole plan is checked against the environment with reservations projected, before any
      // advice is generated.
      dummyPlan.getPlanCoverage().validatePlanEnvironment(jobContext, dummyPlan, projectedEnv, softDontCare, true);
      
      // Advice is generated for the reservation-projected environment; AdvisorException is wrapped
      // because this method does not declare it.
      try
      {
        // Step 1: Call VRPS to get the projected target placement.
        ar = generateAdvice(jobContext, dummyPlan.getContext(), projectedEnv);
      }
      catch (AdvisorException e)
      {
        throw new PlacementServiceException(e);
      }
        
      // The marking path returns the placement left after stale operations are removed; the other
      // path requires the plan to be valid as it is.
      if (markStaleOperations)
      // iterative marking-based validation
      {
        targetPlacement = validatePlanMark(jobContext, ((ParallelPlan) dummyPlan), softDontCare, projectedEnv, ar);
      }
      else
      {
        // A hard violation, or a soft one when softDontCare is false, leaves this method as a
        // StalePlanException.
        targetPlacement = validatePlanNoMark(jobContext, dummyPlan, softDontCare, projectedEnv, ar);
        // the plan has been validated correctly
        // but is it possible to enhance its degree of parallelism?
        Environment worstCaseEnv = getWorstCaseEnvironment(allOperations, projectedEnv);
        // If the plan also validates in the worst-case environment built from allOperations, it is
        // treated as already fully parallel; a PlacementServiceException only leaves
        // fullyParallelPlan false.
        try
        {
          validatePlanNoMark(jobContext, dummyPlan, softDontCare, worstCaseEnv, ar);
          fullyParallelPlan = true;
        }
        catch (PlacementServiceException pse)
        {
          // that plan could not be fully parallelized!
        }
      }
    }
    finally
    {
      // The lock is released before _planner runs, so the rebuild below happens outside it.
      releasePlanComputationLock(true);
    }
    
    // if the returned plan is fully parallelized then we are done with it
    if (finalPlan || fullyParallelPlan)
    {
      ((ParallelPlan) dummyPlan).setFullParallelism(true);
      // A final or fully parallel plan is returned as the same object, flagged with full
      // parallelism.
      resultingPlan = dummyPlan;
    }
    else
    // the plan is not a plan of maximal parallelism
    // compute a maximally parallelized plan for it.
    {
      // The rebuild keeps the unencapsulations of dummyPlan and its context; inheritState then
      // passes the old plan's state on to the new plan.
      resultingPlan = _planner.computePlan(projectedEnv, (ResilientPlacement) targetPlacement, ar , getUnencapsulations(dummyPlan), dummyPlan.getContext(), true);
      ((ParallelPlanImpl) resultingPlan).inheritState((ParallelPlanImpl) dummyPlan);
      ((ParallelPlan) resultingPlan).setFullParallelism(fullyParallelPlan);
    }
    return resultingPlan;
  }

  /**
   * Builds the single step of a removal plan: one RemoveVEOperation for each VE of veIdSet that
   * has a placement in env. VEs with no placement are skipped without error. The plan targets rpl
   * and carries the evacuation plan built on rpl.
   */
  private ParallelPlan computeRemovePlan(IJobContext jobContext, Environment env, SAResilientPlacement rpl, Set<VirtualEntityID> veIdSet,
      RemoveContext ctx) throws PlacementServiceException, InvalidPlacementException, InvalidEnsembleIdException, AdvisorException, DataModelException
  {
    List<Set<Operation>> planPrefix = new LinkedList<Set<Operation>>();


    Set<Operation> theOpSet = new HashSet<Operation>();
    // An AdvisorException from advice generation propagates, because this method declares it.
    AdviceRepository theAdviceRepository = generateAdvice(jobContext, ctx, env);
    // formerPl comes from env's current placement and is used only to check which VEs are placed;
    // rpl is the placement after removal.
    SAResilientPlacement formerPl = new SAResilientPlacement((ResilientPlacement) env.getPlacement(), env.getEnvironmentName());

    // The evacuation plan is built on the target placement rpl and attached to the plan below.
    PEEvacuationPlan evacPlan = rpl.buildEvacuationPlan(jobContext, env.getPhysicalConfiguration(), env.getVirtualConfiguration(), theAdviceRepository); 

    for(VirtualEntityID nextVeId : veIdSet){
      PlacementElement pel = formerPl.getVEPlacementElement(nextVeId);
      if(pel!=null){
        // PREFIX_IMMEDIATE is set through a cast to BasicOperation, so the factory must create
        // BasicOperation instances.
        Operation bo = operationFactory.createOperation(RemoveVEOperation.class, new Object[] { env, nextVeId });
        ((BasicOperation) bo).setSequencingRationale(Operation.SequencingRationale.PREFIX_IMMEDIATE);
        theOpSet.add(bo);
      }
    }
    
    // All removals share one parallel step; with no placed VE the step is an empty set.
    planPrefix.add(theOpSet);
    ParallelPlanImpl thePlan = new ParallelPlanImpl(planPrefix, new LinkedList<Set<Operation>>(), new HashSet<ParallelPlan>(), rpl, env, ctx, 0);
    thePlan.setTargetEvacuationPlan(evacPlan);
    // The coverage is built over the target placement rpl, not over formerPl.
    thePlan.setPlanCoverage(new SimpleResilientPlanCoverage(env, thePlan, rpl));
    Dumper.dump("POP returned plan:\n" + PlanUtil.toString(thePlan));
    return thePlan;
  }

  /**
   * Projects the scheduled operations on the current environment, obtains the plan computation lock
   * and computes the reserved sub-environment and its advice repository.
   * 
   * @param arRef a pre allocated empty reference, receives the computed advice repository
   */
  private ProjectableReservedEnvironment preparePlanComputationAndLock(IJobContext jobContext, Context planContext, Set<Operation> scheduledOps,
      Reference<AdviceRepository> arRef) throws DataModelException, PlacementServiceException, InvalidEnsembleIdException, InvalidInputSetException
  {
    // Input checks and the projection of scheduledOps happen before the lock is taken, so bad
    // evacuation sets fail without locking. The reserved sub-environment and the advice are
    // computed under the lock, and the lock is still held on return, so every caller must release
    // it.
    String METHOD = "preparePlanComputationAndLock";
    // A null scheduledOps is logged as 0 scheduled operations.
    sLOGGER.severe(METHOD + " POP==> "
        + " for planContext=" + planContext
        + "\n and " + (scheduledOps != null?scheduledOps.size() : "0") + " scheduled ops");
    // Step 0: Obtain the environment.
    Environment env = _vrpsdm.getEnvironment(jobContext);
    sLOGGER.severe(METHOD + " POP==> "
        + " step1 env=" + EnvUtil.environmentToString(env));
    // testBug2 runs on the raw, the projected and the reserved environment, so a zero-vCPU VE in a
    // started or stopped state fails at whichever stage it first appears.
    testBug2(env);
    // evacuation set check, which throws an IIE if there is a problem...
    checkEvacuationSet(jobContext, planContext, env);

    // The already scheduled operations are projected first, so the new plan is computed on top of
    // their effects.
    Environment penv = getProjectedEnvironment(jobContext, scheduledOps, env, true);
    testBug2(penv);
    // From here on, an exception leaves the lock held; the callers release it in their finally or
    // catch blocks.
    obtainPlanComputationLock(planContext);

    // Reserve resources.
    ProjectableReservedEnvironment resEnv = rrs.computeReservedSubEnvironment(jobContext, planContext, penv);
    // Obtain obstacles
    computeAdviceRepository(jobContext, resEnv, planContext, arRef);
    // The reserved environment is logged before its check.
    sLOGGER.severe(METHOD + " resEnv=" + EnvUtil.environmentToString(resEnv));
    testBug2(resEnv);
    return resEnv;
  }

  /**
   * Evacuation counterpart of handlePlacementValidation. It returns the same prePlan on success or
   * after a repair, or a new one when validation names servers to unencapsulate; otherwise it
   * throws. It needs _prePlanner to be an AbstractPlanner,
   * targetPlacement an SAResilientPlacement and prePlan a ParallelPlanImpl.
   */
  private Plan handleEvacPlacementValidation(Reference<Set<VirtualEntityID>> unencapsRef, boolean allowUnEncapsulation, boolean reserveResources, IJobContext jobContext, ProjectableReservedEnvironment resEnv,
      Placement targetPlacement, Plan prePlan, Reference<AdviceRepository> arRef) throws InvalidPlacementException, PlannerException
  {
    String METHOD = "handleEvacPlacementValidation";
    try
    {
      // evacValidate works on unencapsRef and, on success, the code reads its target as a set of
      // servers.
      rrs.evacValidate(unencapsRef, allowUnEncapsulation, jobContext, _ve, resEnv, targetPlacement, prePlan.getContext(), arRef);
      // The servers that evacValidate names stay where they are: the pre-plan unencapsulates them.
      if (!unencapsRef.getTarget().isEmpty())
        prePlan = _prePlanner.computePlan(resEnv, (ResilientPlacement) targetPlacement, arRef.getTarget(), unencapsRef.getTarget(), prePlan.getContext(), true);
      // Without named servers the original pre-plan is returned unchanged.
      return prePlan;
    }
    catch (InvalidPlacementException ipe)
    {
      // Soft-only violations are not repaired: the plan is attached to the exception, resources
      // are reserved if asked, and the exception is thrown, so the caller's own reserve call is
      // skipped.
      if (ipe.softOnly())
      {
        ipe.setPlan(prePlan);
        if (reserveResources)
        {
          rrs.reserve(jobContext, _ve, resEnv, targetPlacement, prePlan, arRef);
        }
        throw ipe;
      }
      try{
        // tryToRepareUnplaced returns the VEs to unencapsulate, or throws
        // InvalidPlacementException when the placement cannot be repaired.
        Set<VirtualEntityID> unencapsulateSet = ipe.tryToRepareUnplaced(targetPlacement, prePlan, allowUnEncapsulation);
        if(unencapsulateSet != null && unencapsulateSet.size() > 0){
          sLOGGER.info(METHOD + " unencapsulateSet=" + SetUtil.stringify(unencapsulateSet));
          // Unencapsulate operations are sequenced against the evacuation plan cached on the
          // target placement, then put at the front of the plan prefix.
          Set<Operation> unOpSet = ((AbstractPlanner) _prePlanner).sequenceUnencapsulateOperations(resEnv, unencapsulateSet, ((SAResilientPlacement) targetPlacement).getCachedEvacuationPlan());
          ((ParallelPlanImpl) prePlan).prependReplaceInPrefix(unOpSet);
        }
        // Reached also when the repair names no VEs; the caller then reserves for this plan.
        return prePlan;
      } catch (InvalidPlacementException ipe2){
        // Recommendations for added resources are built from the first exception and the advice,
        // wrapped in an SAAdviceRepository; the repair failure is then rethrown.
        SAAdviceRepository saar = new SAAdviceRepository(arRef.getTarget());
        AddResourceRecommendationBuilder rc = new AddResourceRecommendationBuilder(ipe, saar, resEnv);
        ipe.setRecommendationsSet(rc.constructRecommendation());
        throw ipe2;
      }
    }
  }

  /**
   * Validates a non-evacuation target placement with rrs.regularValidate and reserves the plan
   * when reserveResources is true. Every InvalidPlacementException gets add-resource
   * recommendations and is rethrown. When the violations are soft only, the plan is still reserved
   * if asked and is attached to the exception, so callers can use it.
   */
  private void handlePlacementValidation(boolean reserveResources, IJobContext jobContext, ProjectableReservedEnvironment resEnv, Placement rpl,
      Plan prePlan, Reference<AdviceRepository> arRef) throws InvalidPlacementException
  {
    try
    {
      // Step 3: call to IRRS to determine the amount of resource reservation necessary.
      rrs.regularValidate(jobContext, _ve, resEnv, rpl, prePlan.getContext(), arRef);

      if (reserveResources)
      {
        rrs.reserve(jobContext, _ve, resEnv, rpl, prePlan, arRef);
      }
      return;
    }
    catch (InvalidPlacementException ipe)
    {
      // Recommendations are attached for hard and soft violations alike, before the split below.
      AddResourceRecommendationBuilder rc = new AddResourceRecommendationBuilder(ipe, arRef.getTarget(), resEnv);
      ipe.setRecommendationsSet(rc.constructRecommendation());
      if (ipe.softOnly())
      {
        // Soft-only violations still reserve resources, so the plan attached to the exception
        // holds its reservation.
        if (reserveResources)
        {
          rrs.reserve(jobContext, _ve, resEnv, rpl, prePlan, arRef);
        }
        ipe.setPlan(prePlan);
        throw ipe;
      }
      // Hard violations leave with recommendations but no plan and no reservation.
      throw ipe;
    }
  }
  
  /**
   * Only host and VS evacuation contexts are checked; deploy, optimization and remove contexts
   * pass without a check.
   */
  private void checkEvacuationSet(IJobContext jobContext, Context planContext, Environment env) throws InvalidInputSetException
  {
    if(planContext instanceof HostEvacuationContext){
      checkHostEvacuationSet(jobContext,((HostEvacuationContext)planContext).getEvacSet(), env);
    } else{
      if(planContext instanceof VsEvacuationContext){
        checkVsEvacuationSet(jobContext, ((VsEvacuationContext)planContext).getEvacSet(), env);
      }
    }
  }
  
  /**
   * Every host id must exist in the physical configuration. An empty set passes; a null set is
   * rejected.
   */
  private void checkHostEvacuationSet(IJobContext jobContext, Set<PhysicalEntityID> evacSet, Environment env) throws InvalidInputSetException
  {
    if(evacSet == null){
      throw new InvalidInputSetException("host evacSet is null!");
    }
    for(PhysicalEntityID nextId : evacSet ){
      if(env.getPhysicalConfiguration().getPE(nextId) == null)
      {
        throw new InvalidInputSetException("invalid set of hosts ids, id " + nextId + " is not a host id!");
      }
    }
  }
  
  /**
   * Every id must be among the placed VEs, and then all of them must share one host. getCommonHost
   * is called here only for the exceptions it throws.
   */
  private void checkVsEvacuationSet(IJobContext jobContext, Set<VirtualEntityID> evacSet, Environment env) throws InvalidInputSetException
  {
    if(evacSet == null){
      throw new InvalidInputSetException("VS evacSet is null!");
    }
    // Membership is tested against the placed VE ids of the current placement, so a known but
    // unplaced VE is rejected.
    Set<VirtualEntityID> veIds = env.getPlacement().getPlacedVEIDs();
    for(Object nextId : evacSet ){
      if(!veIds.contains(nextId)){
        throw new InvalidInputSetException("invalid set of VS ids, id " + nextId + " is not a VS id!");
      }
    }
    getCommonHost(jobContext, evacSet, env);
  }
  
  /**
   * @return the host shared by all the VSes of the set, null for an empty set
   * @throws InvalidInputSetException if the set is null, if a VS is not placed, or if the vses belong to different
   * hosts.
   */
  private PhysicalEntityID getCommonHost(IJobContext jobContext, Set<VirtualEntityID> vsEvacSet, Environment env)
      throws InvalidInputSetException
  {
    PhysicalEntityID hostId = null;

    if (vsEvacSet == null)
    {
      throw new InvalidInputSetException("vsEvacSet is null!");
    }

    // Example: {v1 on h1, v2 on h1} returns h1, while {v1 on h1, v2 on h2} throws at v2 because h1
    // and h2 differ.
    for (VirtualEntityID nextVsId : vsEvacSet)
    {
      PlacementElement pel = env.getPlacement().getVEPlacementElement(nextVsId);
      if(pel==null){
        throw new InvalidInputSetException("VS " + nextVsId + " specified in evacSet is not placed");
      }
      PhysicalEntityID nextHostId = pel.getPEID();
      if (nextHostId == null)
      {
        // A placed VE with no host id is treated as an internal error and raises a
        // RuntimeException rather than an input error.
        throw new RuntimeException("Null returned pe id for VS id " + nextVsId);
      }

      // The first VE fixes the host that every later VE is compared with.
      if (hostId == null)
      // the case where this is the first host id returned.
      {
        hostId = nextHostId;
        continue;
      }
      else
      {
        if (!hostId.equals(nextHostId))
        {
          throw new InvalidInputSetException("VSes come from different hosts! " + hostId + " " + nextHostId);
        }
      }
    }
    return hostId;
  }
  
  /**
   * Collects the VE ids of the plan's UnEncapsulateVEOperation instances, so the plan rebuilt by
   * _planner keeps those same unencapsulations. A plan without such operations gives an empty set.
   */
  private Set<VirtualEntityID> getUnencapsulations(Plan thePlan)
  {
    Set<VirtualEntityID> theVeIds = new HashSet<VirtualEntityID>();
    Set<Operation> dummyOps = thePlan.getOperations();
    for (Operation nextOp : dummyOps)
    {
      if (nextOp instanceof UnEncapsulateVEOperation)
      {
        theVeIds.add(((UnEncapsulateVEOperation) nextOp).getVEID());
      }
    }
    return theVeIds;
  }

  /**
   * Validates the plan on the projected environment, marking the impacted operations as stale.
   * 
   * @return the placement obtained by running the remaining operations on the projected environment
   */
  private Placement validatePlanMark(IJobContext jobContext, ParallelPlan thePlan, boolean softDontCare, Environment projectedEnv, AdviceRepository ar)
      throws DataModelException, PlacementServiceException, InvalidEnsembleIdException
  {
    // The first environment check runs with its last flag false. If it reports a
    // StalePlanException, the operations hit by the reported changes are marked stale and their
    // effects are removed from the projected target placement. A second check then runs with the
    // flag true, and the remaining operations are validated as a placement.
    String METHOD = "validatePlanMark";
    // The first step is to attempt to run the 'executable' prefix of the modified plan...
    // (the operations contained within the plan have probably been impacted).
    try
    {
      thePlan.getPlanCoverage().validatePlanEnvironment(jobContext, thePlan, projectedEnv, softDontCare, false);
    }
    catch (StalePlanException spe)
    {
      boolean planChanged = false;
      // Starts true, so a plan with no operations skips the loop and is reported as wholly stale.
      boolean allOperationsAreStale = true;
      // The projection still holds the effects of operations about to be marked stale;
      // removeOperationImpact undoes them on targetProjectedPlacement.
      Environment targetProjectedEnv = getProjectedEnvironment(jobContext, getOperationsToRun(thePlan), projectedEnv, true);
      ProjectablePlacement targetProjectedPlacement = (ProjectablePlacement) targetProjectedEnv.getPlacement();
      
      for (Operation nextOp : thePlan.getOperations())
      {
        if (markOperationNeeded(nextOp, spe))
        {
          planChanged = true;
          ((BasicOperation) nextOp).setStale();
          // removeOperationImpact throws unless the operation reports isRemoved(), so setStale
          // must come first.
          removeOperationImpact(projectedEnv, targetProjectedPlacement, nextOp);
        }
        else
        {
          allOperationsAreStale = false;
        }
      }

      // If every operation is stale there is nothing to run, so the whole plan is reported as
      // stale.
      if (allOperationsAreStale)
      {
        StalePlanException spe2 = StalePlanException.buildStalePlanException(jobContext, thePlan, " All operations are now stale for " + thePlan, true);
        throw spe2;
      }
      if (planChanged)
      {
        // Dropping stale operations changes what the plan achieves, which is accepted only when
        // soft violations may be ignored.
        if (!softDontCare)
        {
          throw new PivotSoftwareErrorException("No plan validation on execution possible when soft violations can not be neglected " + thePlan);
        }
        ((PlanImpl) thePlan).setPlanCoverage(new SimplePlanCoverage(projectedEnv, thePlan, targetProjectedPlacement));
      }
    }
    try
    {
      thePlan.getPlanCoverage().validatePlanEnvironment(jobContext, thePlan, projectedEnv, softDontCare, true);
    }
    catch (StalePlanException pse)
    {
      sLOGGER.throwing(CLASSNAME, METHOD, pse);
      throw pse;
    }
    // Recomputed because getOperationsToRun now leaves out the operations marked stale above.
    Environment targetProjectedEnv = getProjectedEnvironment(jobContext, getOperationsToRun(thePlan), projectedEnv, true);
    try
    {
      // The remaining operations are validated on their own projected placement; the false flag
      // differs from the true used by validatePlanNoMark.
      inValidatePlacement(jobContext, thePlan, targetProjectedEnv, ar, targetProjectedEnv.getPlacement(), softDontCare, false);
    }
    catch (InvalidPlacementException ipe)
    {
      // Soft-only violations keep a partial plan: the operations they affect are marked stale
      // against the projected placement.
      if (ipe.softViolationsOnly())
      // no hard violation, partial plan
      { 
        ((ParallelPlanImpl) thePlan).setStaleOperations(ipe, projectedEnv.getPlacement());
      }
      else
      {
        String msg = METHOD + " plan could not be even partially run " + thePlan + " hard violation caught " + ipe;
        Dumper.dump(msg);                      
        // A hard violation means no part of the plan can run, so every operation is reported as
        // stale.
        StalePlanException spe = StalePlanException.buildStalePlanException(jobContext, thePlan,"All operations are stale", true);
        throw spe;
      }
    }
    catch (AdvisorException e)
    {
      throw new PlacementServiceException(e);
    }
    // The returned placement was computed before setStaleOperations, so it still includes
    // operations marked stale in that step.
    return targetProjectedEnv.getPlacement();
  }
  
  /**
   * Undoes the effect of a stale operation on targetProjectedPlacement: a placement is removed, a
   * relocation is moved back to the VE's host in projectedEnv, and an unplaced VE gets back its
   * element from projectedEnv. Reallocations and unencapsulations leave the placement as it is,
   * and unknown types are only logged.
   */
  private void removeOperationImpact(Environment projectedEnv, ProjectablePlacement targetProjectedPlacement, Operation theOp) throws PlacementServiceException
  {
    String METHOD = "removeOperationImpact";
    
    if (!theOp.isRemoved())
    {
      // Only operations that report isRemoved() may be undone.
      throw new PivotSoftwareErrorException(" trying to desimpact a non stale operation!" + theOp);
    }
    
    PhysicalEntityID opPeId = null;
    VirtualEntityID opVeId = null;
    if (theOp instanceof PlaceVEOperation)
    {
      opPeId = ((PlaceVEOperation) theOp).getTargetPEID();
      opVeId = ((PlaceVEOperation) theOp).getVEID();
      // the impact is just the placement element that gets removed, no more...
      PlacementElement thePel = targetProjectedPlacement.getPlacementElementByPEandVE(opPeId, opVeId);
      // A missing element for a placement operation is logged, not thrown, so the undo carries on.
      try
      {
        targetProjectedPlacement.removePlacementElement(thePel, false);
      }
      catch (ProjectableEnvironment.ElementDoesNotExistException e)
      {
        sLOGGER.severe(CLASSNAME + " " + METHOD + " pel disappeared !" + thePel);
      }
    }
    else if (theOp instanceof ReallocateVEOperation)
    {
      // no impact is removed for a reallocation
    }
    else if (theOp instanceof RelocateVEOperation)
    {
      // moves the placement element back to its former host in the projected placement
      opPeId = ((RelocateVEOperation) theOp).getTargetPEID();
      opVeId = ((RelocateVEOperation) theOp).getVEID();
      try
      {
        // projectedEnv is the environment before the plan's operations, so it holds the VE's host
        // before the relocation; for example, a move from h1 to h2 goes back to h1 with the
        // allocation it had on h2.
        PhysicalEntityID oldPeID = projectedEnv.getPlacement().getVEPlacementElement(opVeId).getPEID();
        PlacementElement thePel = targetProjectedPlacement.getPlacementElementByPEandVE(opPeId, opVeId);
        PlacementElement newPel = new SAPlacementElement(opVeId, oldPeID, thePel.getAllocation());
        targetProjectedPlacement.removePlacementElement(thePel, false);
        targetProjectedPlacement.addPlacementElement(newPel, false);
      }
      catch (Exception e)
      {
        sLOGGER.severe(CLASSNAME + " " + METHOD + " exception occurred while trying to remove the effect of a relocation ! " + "opPeId=" + opPeId + " opVeId="
            + opVeId + " for operation " + theOp);

        // Any failure while undoing a relocation, including a missing element, is rethrown as an
        // unchecked exception.
        throw new RuntimeException(e);
      }
    }
    else if (theOp instanceof UnEncapsulateVEOperation)
    {
      // no impact is removed for an unencapsulation
    }
    else if (theOp instanceof UnplaceVEOperation)
    {
      try
      {
        opVeId = ((UnplaceVEOperation) theOp).getVEID();
        PlacementElement thePel = projectedEnv.getPlacement().getVEPlacementElement(opVeId);
        // could be that this one was unplaced into an initial state where
        // it actually does not have a valid placement (e.g. down VM...)
        if (thePel != null)
        {
          // A VE that had no placement in projectedEnv is not re-added.
          targetProjectedPlacement.addPlacementElement(thePel, false);
        }
      }
      catch (Exception e)
      {
        sLOGGER.severe(CLASSNAME + " " + METHOD + " exception occurred while trying to remove the effect of a UnplaceVE operation ! " + "opVeId=" + opVeId
            + " for operation " + theOp);

        // As for relocations, failures here are wrapped in an unchecked exception.
        throw new RuntimeException(e);
      }
    }
    else
    {
      sLOGGER.severe(CLASSNAME + " " + METHOD + " unknown operation type " + theOp);
    }
    
  }
  
  /**
   * Decides whether an operation is hit by the changes that a StalePlanException reports. The
   * target host is tested against the missing hosts, and the VE id against the changed, missing
   * and present VEs and the missing and present VE groups. For example, a relocation to h2 is
   * marked when h2 is among the missing hosts. An unplace operation contributes no id, so only the
   * VE tests with a null id apply to it.
   */
  private boolean markOperationNeeded(Operation nextOp, StalePlanException pse)
  {
    String METHOD = "markOperationNeeded";
    
    PhysicalEntityID opPeId = null;
    VirtualEntityID opVeId = null;
    if (nextOp instanceof PlaceVEOperation)
    {
      opPeId = ((PlaceVEOperation) nextOp).getTargetPEID();
      opVeId = ((PlaceVEOperation) nextOp).getVEID();
    }
    else if (nextOp instanceof ReallocateVEOperation)
    {
      opVeId = ((ReallocateVEOperation) nextOp).getVEID();
    }
    else if (nextOp instanceof RelocateVEOperation)
    {
      opPeId = ((RelocateVEOperation) nextOp).getTargetPEID();
      opVeId = ((RelocateVEOperation) nextOp).getVEID();
    }
    else if (nextOp instanceof UnEncapsulateVEOperation)
    {
      opVeId = ((UnEncapsulateVEOperation) nextOp).getVEID();
    }
    else if (nextOp instanceof UnplaceVEOperation)
    {
      // no ids are taken from an unplace operation
    }
    else
    {
      sLOGGER.severe(CLASSNAME + " " + METHOD + " unknown operation type " + nextOp);
    }

    // Only placement and relocation operations carry a target host to test.
    if (opPeId != null)
    {
      if (EnvUtil.IDsOf(new PhysicalEntityID[0], pse.getMissingPEs()).contains(opPeId))
      {
        return true;
      }
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getChangedVEs()).contains(opVeId))
    {
      return true;
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getMissingVEs()).contains(opVeId))
    {
      return true;
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getPresentVEs()).contains(opVeId))
    {
      return true;
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getMissingVEGs()).contains(opVeId))
    {
      return true;
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getPresentVEGs()).contains(opVeId))
    {
      return true;
    }
    if (EnvUtil.IDsOf(new VirtualEntityID[0], pse.getChangedVEs()).contains(opVeId))
    {
      return true;
    }
    // No reported change touches this operation, so it stays runnable.
    return false;
  }

  /**
   * Validates the target placement reached by the runnable operations against projectedEnv without
   * changing the plan. Hard violations, or soft ones when softDontCare is false, become a
   * StalePlanException; soft violations are otherwise logged and ignored. The target placement is
   * returned either way.
   */
  private Placement validatePlanNoMark(IJobContext jobContext, Plan thePlan, boolean softDontCare, Environment projectedEnv, AdviceRepository ar)
      throws DataModelException, PlacementServiceException, InvalidEnsembleIdException, StalePlanException
  {
    String METHOD = "validatePlanNoMark";
    // compute the target placement of the operations scheduled to be run
    Environment targetProjectedEnv = getProjectedEnvironment(jobContext, getOperationsToRun(thePlan), projectedEnv, true);
    // this is only a pre-requisite to the computation of the new plan, in
    // order for the plan to be maximally parallelized, the partial plan must be re-parallelized...
    try
    { 
      // projectedEnv is passed as the environment and the target placement separately, unlike
      // validatePlanMark, which passes the target environment for both.
      inValidatePlacement(jobContext, thePlan, projectedEnv, ar, targetProjectedEnv.getPlacement(), softDontCare, true);
    }
    catch (InvalidPlacementException e)
    {
      // hard violations or soft violations that are not to be ignored cause a StalePlanException 
      if (!e.softViolationsOnly() || !softDontCare)
      {
        Dumper.dump("POP " + METHOD + " throwing IPE " + e);
        StalePlanException spe = StalePlanException.buildStalePlanException(jobContext, thePlan, e, "The target placement is invalid, it causes " + e, true);
        throw spe;
      }
      Dumper.dump("POP " + METHOD + " ignoring soft violations " + e.toString());
    }
    catch (AdvisorException e)
    {
      throw new PlacementServiceException(e);
    }
    return targetProjectedEnv.getPlacement();
  }

  /**
   * Removes the stale and cancelled operations from the plan operation set.
   * 
   * @throws PivotSoftwareErrorException if an operation has any other status than TO_BE_RUN
   */
  private Set<Operation> getOperationsToRun(Plan thePlan) throws PlacementServiceException
  {
    // Example: {A TO_BE_RUN, B STALE, C CANCELLED} gives {A}. Any other status makes it throw
    // before anything is removed.
    String METHOD = "getOperationsToRun";
    Set<Operation> thePlanOperationSet = thePlan.getOperations();
    Set<Operation> removeSet = new HashSet<Operation>();
    Set<Operation> errorSet = new HashSet<Operation>();
    for (Operation nextOp : thePlanOperationSet)
    {
      switch (nextOp.getStatus())
      {
        case STALE:
        case CANCELLED:
          removeSet.add(nextOp);
          break;
        case TO_BE_RUN:
          break;
        default:
          errorSet.add(nextOp);
          break;
      }
    }
    if (errorSet.size() > 0)
    {
      throw new PivotSoftwareErrorException(CLASSNAME + "." + METHOD + " " + errorSet.size() + " operations have a bad status! "
          + SetUtil.stringify(errorSet, " | "));
    }
    // The removal is applied to the set returned by getOperations, and that same set is returned.
    thePlanOperationSet.removeAll(removeSet);
    return thePlanOperationSet;
  }

  /**
   * Removes the resource reservations held by the plan of the given result.
   * 
   * @throws StaleNonReservingPlanException if the plan does not reserve resources
   */
  @Override
  public void cancelPlanReservations(IJobContext jobContext, PlanComputationResult originalPCR) throws StaleNonReservingPlanException
  {
    String METHOD = "cancelPlanReservations";
    Plan thePlan = originalPCR.getPlan();
    sLOGGER.info(METHOD + " invoked for " + thePlan);
    // removeReservation returns false when the plan holds no reservation, which is reported as a
    // stale, non-reserving plan.
    if ( rrs.removeReservation(thePlan) )
    {
      return;
    }
    else
    {
      throw new StaleNonReservingPlanException(originalPCR.getPlan(), METHOD + " plan is not (no longer) reserving resources " + thePlan);
    }
  }
  
  /**
   * Removes all the plan resource reservations.
   */
  @Override
  public void cancelAllPlanResourceReservations()
  {
    String METHOD = "cancelAllPlanResourceReservations";
    sLOGGER.info(METHOD + " invoked");
    // Clears the reservations of every plan at once, not just one job's.
    rrs.removeAllReservations();
  }

  /**
   * Checks every VE of the environment, each of which must be a VSInfo, for a vCPU count of 0. A
   * zero-vCPU VE in the started or stopped state throws PivotSoftwareErrorException; in any other
   * state it is only logged as a warning. For example, a stopped VE with 0 vCPUs fails, and one in
   * another state passes.
   */
  private void testBug2(Environment resEnv){
    VirtualConfiguration vc = resEnv.getVirtualConfiguration();
    for (VirtualEntity ve : vc.getAllVEs())
    {
      if (((VSInfo) ve).getVCPUs() == 0)
      {
        IPlacementService.VsOperationalState vsOperationalState = ((VSInfo) ve).getVsState();
        // equals is called on the state, so a zero-vCPU VE must have a non-null state.
        if (!vsOperationalState.equals(IPlacementService.VsOperationalState.VSC_STATE_STARTED)
            &&!vsOperationalState.equals(IPlacementService.VsOperationalState.VSC_STATE_STOPPED))
        {
          // no simple way to tell that this ve is a VS or an AP...
          sLOGGER.warning(" vCPU is 0 for ve " + ve + " but machine is in " + vsOperationalState);
        } else{
          throw new PivotSoftwareErrorException(" vCPU is 0 for ve " + ve);
        }
      }
    }
  }
}

package com.ibm.ensemble.placementoptimizer;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.Planner;
import com.ibm.avsm.planning.impl.seq.PlanImpl;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationFactory;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperationImplMap;
import com.ibm.avsm.services.iface.AVSMPlacementPlanningServices;
import com.ibm.avsm.services.impl.generic.GenericPlacementPlanningServicesBroker;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.ensemble.common.VsiDefaults;
import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.context.RemoveContext;
import com.ibm.ensemble.common.context.UrgentEvacuationContext;
import com.ibm.ensemble.common.context.VsEvacuationContext;
import com.ibm.ensemble.common.control.services.Configuration;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidInputSetException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.StalePlanException;
import com.ibm.ensemble.common.handler.RegisteredHandler;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.ensemble.common.placementoptimizer.pubint.IPlacementOptimizerService;
import com.ibm.ensemble.common.resourcereservation.pubint.IResourceReservationService;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.northboundbroker.result.PlanComputationResult;
import com.ibm.hcup.util.AbstractFactory;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.datamodel.impl.vsi.ImplVRPSDataModel;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VRPSDataModel;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.engine.impl.generic.GenericPlacementEngine;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vrps.validation.impl.SimpleValidationEngine;
import com.ibm.vrps.validation.impl.VRPSAdviceElementValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class PlacementOptimizerServiceImpl implements IPlacementOptimizerService {
	/**
	 * Configuration keys holding class names for the placement adapter, the resource reserver, the
	 * planner and the pre-planner; an absent key selects the matching VsiDefaults class.
	 */
	private static final String VSI_PLACEMENTOPTIMIZER_PLACEMENTADAPTER_PROP = "vsi.placementoptimizer.placementadapter";
	private static final String VSI_RESOURCE_RESERVATION_PROP = "vsi.placementoptimizer.resource.reservation";
	private static final String VSI_PLACEMENTOPTIMIZER_PLANNER_PROP = "vsi.placementoptimizer.planner";
	private static final String VSI_PLACEMENTOPTIMIZER_PRE_PLANNER_PROP = "vsi.placementoptimizer.pre.planner";

	public final static String COPYRIGHT = "Licensed Materials - Property of IBM, (C) COPYRIGHT 2009 " +
			"All Rights Reserved. US Government Users restricted Rights - " +
			"Use, Duplication or Disclosure restricted by GSA ADP Schedule " +
			"Contract with IBM Corporation.";

	static final Class<PlacementOptimizerServiceImpl> sCLASS = PlacementOptimizerServiceImpl.class;
	static final String CLASSNAME = sCLASS.getSimpleName();

	/**
	 * Uses the same logger name that setDumperLogging gives the Dumper, so dumped environments and
	 * plans share one log with this class's output.
	 */
	static Logger sLOGGER = Logger.getLogger( "vsilogger" );
	
	/**
	 * Built once in the constructor and used by every planning call; it shares _vrpsdm, so a
	 * refresh on the data model is what the broker sees next.
	 */
	private AVSMPlacementPlanningServices 	_ppBroker;
	private IResourceReservationService 	_rrBroker;
	/**
	 * Per-job data model; it is refreshed at the start of each request and released through
	 * afterJobCleanup.
	 */
	private VRPSDataModel 			_vrpsdm;
	
	/**
	 * The data model must exist before either broker is created because it is passed to both
	 * factories; a class that cannot be loaded makes construction fail with a RuntimeException.
	 */
	public PlacementOptimizerServiceImpl(){
		setDumperLogging();
		
		_vrpsdm = new ImplVRPSDataModel();
		
		_ppBroker = createPPBroker(_vrpsdm);
		_rrBroker = createRRBroker(_vrpsdm);
	}
	
	/**
	 * Sets JVM-wide system properties, so every Dumper user in the process gets dumping sent to
	 * the "vsilogger" logger with the "POP" prefix, not only this service.
	 */
	private void setDumperLogging(){
		System.setProperty("hcup.dump.enable","true");
		System.setProperty("hcup.dump.logging","true");
		System.setProperty("hcup.dump.logger","vsilogger");
		System.setProperty("hcup.dump.prefix", "POP");
		Dumper.setEnabled( true,false );
	}

	/**
	 * Validate a supplied @link Plan based on the supplied @link Operation set
	 * 
	 * @param jobContext		the job context
	 * @param dummyPlan		the plan to validate
	 * @param allOperations		the operation set to validate against
	 * @param markStaleOperations: Whether the computePlan method should actually mark the operations passed in
	 * 								as stale and reverse any reserved resources.
	 * @param finalPlan	     : Whether the computePlan method should validate and set the Lock SSE version
	 *  							 or not.
	 * @return the validated @link ParallelPlan
	 */
	public ParallelPlan validateComputePlan( IJobContext jobContext,
					  Plan dummyPlan,
                      Set<Operation> allOperations,
                      boolean markStaleOperations,
                      boolean softDontCare,
                      boolean finalPlan )
		throws 	DataModelException, 
				PlacementServiceException, 
				InvalidEnsembleIdException,
				StalePlanException
	{
		final String METHOD = "validateComputePlan";
		
		// Refreshing first makes the broker validate against the current state of the job's
		// environment and not a previous request's snapshot.
		_vrpsdm.refresh( jobContext );
		
		// The broker's result is cast to ParallelPlan; a result of any other plan type fails here
		// with a ClassCastException.
		return (ParallelPlan) _ppBroker.validateComputePlan(
				jobContext,
				1,
				dummyPlan,
				markStaleOperations,
                allOperations,
                softDontCare,
                finalPlan
        );
	}
	

	/**
	 * Returns a @link Plan which suggests a placement for the incoming Virtual Server Configuration,
	 * taking the scheduled operations into account.
	 *
     * @param jobContext		the job context
	 * @param vscInfo:	VSCInfo for the VSC which is to be provisioned. 
	 * @param scheduledOps:       Set of operation objects
	 * @param reserveResources :  Whether resources should be reserved for the plan.

     * @return a validated Plan with new placement reflected in planned operations and planned environment
	 */
	public Plan getDeploymentPlan(IJobContext jobContext, 
								  VSCInfo vscInfo,
								  Set<Operation> scheduledOps,
								  Set<IPlacementService.OptimizationGoal> optimizationGoals,
								  int instanceNumber,
								  boolean reserveResources )
										 
		throws	InvalidPlacementException, 
				DataModelException, 
				PlacementServiceException, 
				AdvisorException,
				InvalidEnsembleIdException				
	{	
		// Refresh before getEnvironment so the VSC added below goes into the current environment
		// for this job.
		_vrpsdm.refresh( jobContext );
		
		// Get the environment associated with this job
		EnsembleInfo ensembleInfo = (EnsembleInfo) _vrpsdm.getEnvironment( jobContext );
		
		String 	vscIDString 			= vscInfo.getId();
		// The new VSC is added to the environment before its VEs are looked up; getVEsOfVSC reads
		// the VE group from this same environment and could not find a VSC that was never added.
		ensembleInfo.addVSC( vscInfo, false );
		Environment env = ensembleInfo;
		
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( env ) );
		
		Set<VirtualEntityID> veIDSet = new HashSet<VirtualEntityID>();
		// The list from getVEsOfVSC is copied into a set because the broker takes a set of VE ids;
		// duplicate ids collapse to one.
		veIDSet.addAll( getVEsOfVSC( jobContext, vscIDString, env )  );

		PlanImpl plan = null;		
		
		try
		{
			// The context carries the VSC and the instance number along with the job, so the plan
			// records which deployment it was computed for.
			DeployContext planContext = new DeployContext( jobContext, vscInfo, instanceNumber );
			plan = (PlanImpl)_ppBroker.getVEPlacementPlan( jobContext, 1, veIDSet, planContext, scheduledOps, optimizationGoals, instanceNumber, reserveResources );
		}
		catch( InvalidPlacementException e )
		{
			e.getPlan();
			throw e;
		}
		catch( AdvisorException e )
		{
			throw e;
		}
		catch( PlacementServiceException pse )
		{
			throw pse;
		}
		catch( DataModelException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			// Only unexpected exceptions are printed and wrapped; the declared types above pass
			// through unchanged, so callers can still tell a placement failure from a data-model
			// failure.
			e.printStackTrace();
			throw new PlacementServiceException( e );
		}
		// When the caller did not ask for reservations, reservation marks are removed from the
		// plan before it is returned, so it can be inspected without holding resources.
		if ( !reserveResources ) PlanUtil.unMarkResourceReservation( plan, true );
		
		Dumper.dump( "POP returned plan:\n" + PlanUtil.toString(plan) );
										 
		return plan;
	}
	
	/**
	 * Computes a plan that rearranges current placements toward the given optimization goals, with
	 * no new or removed virtual servers, taking already scheduled operations into account.
	 */
	public Plan getOptimizationPlan( IJobContext jobContext,
									 Set<Operation> scheduledOps,
									 Set<IPlacementService.OptimizationGoal> optimizationGoals,
									 boolean reserveResources )

		throws	InvalidPlacementException, 
				PlacementServiceException,
				DataModelException, 
				AdvisorException,
				InvalidEnsembleIdException		
	{
		// Go to the DM and refresh
		_vrpsdm.refresh( jobContext );
	
		// Get the environment associated with this job
		EnsembleInfo ensembleInfo = (EnsembleInfo) _vrpsdm.getEnvironment( jobContext );
		
		Environment env = ensembleInfo;
		
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( env ) );
		
		PlanImpl plan = null;
		
		try
		{
			OptimizationContext planContext = new OptimizationContext( jobContext );
			// The OptimizationContext built here is used only by the broker; a fresh one is
			// attached to the plan after the call.
			plan = (PlanImpl) _ppBroker.getOptPlacementPlan( jobContext, planContext, 1, scheduledOps, optimizationGoals, reserveResources );
		}
		catch( InvalidPlacementException e )
		{
			PlanImpl thePlan = (PlanImpl) e.getPlan();
			// An InvalidPlacementException may carry a partial plan or none; when it carries one,
			// the context is attached before rethrowing so the caller can tell what the failed
			// plan was for.
			if (thePlan != null) thePlan.setContext(new OptimizationContext( jobContext ));
			throw e;
		}
		catch( AdvisorException e )
		{
			throw e;
		}
		catch( PlacementServiceException pse )
		{
			throw pse;
		}
		catch( DataModelException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new PlacementServiceException( e );
		}
		
		// The context is set on the successful plan as well, matching the failure path.
		plan.setContext( new OptimizationContext( jobContext ) );
		if ( !reserveResources ) PlanUtil.unMarkResourceReservation( plan, true );
		Dumper.dump( "POP returned plan:\n" + PlanUtil.toString(plan) );
		
		return plan;
	}
	
	/**
	 * Asks the broker to check current placements against policy; nothing is returned, and any
	 * action is taken inside the broker, with updateEvacuationPlansPermitted passed through
	 * unchanged.
	 */
	public void checkPlacementCompliance( IJobContext jobContext,
										  boolean updateEvacuationPlansPermitted )

		throws	InvalidPlacementException, 
				PlacementServiceException,
				DataModelException, 
				AdvisorException,
				InvalidEnsembleIdException		
	{
		final String METHOD = "checkPlacementCompliance";

		_vrpsdm.refresh( jobContext );

		// The environment is dumped after the refresh, so the log shows the state the check runs
		// against.
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( _vrpsdm.getEnvironment( jobContext ) ) );

		try
		{
			CheckComplianceContext planContext = new CheckComplianceContext( jobContext );
			_ppBroker.checkPlacementCompliance( jobContext, planContext, updateEvacuationPlansPermitted );
		}
		catch( InvalidPlacementException e )
		{
			throw e;
		}
		catch( AdvisorException e )
		{
			throw e;
		}
		catch( PlacementServiceException e )
		{
			throw e;
		}
		catch( DataModelException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new PlacementServiceException( e );
		} 
    }    
	

	/**
	 * Returns a @link Plan which computes a plan for removing the specified VSC from the environment,
	 * taking the scheduled operations into account.
	 *
	 * @param vscID:		the id of the VSC to remove
	 * @param scheduledOps:       Set of operation objects
	 * @param reserveResources :  Whether resources should be reserved for the plan.
	 *
	 * @return a validated Plan with new placement reflected in planned operations and planned environment
	 */
	public Plan getRemovalPlan( IJobContext jobContext, 
								String vscID, 
								Set<Operation> scheduledOps, 
								Set<IPlacementService.OptimizationGoal> optimizationGoals,
								boolean reserveResources )
		throws	InvalidPlacementException, 
				PlacementServiceException,
				DataModelException, 
				InvalidEnsembleIdException,
				AdvisorException
	{
		_vrpsdm.refresh( jobContext );
		
		Environment env = _vrpsdm.getEnvironment( jobContext );
		
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( env ) );
	
		// The VEs are collected before the plan is computed, while the VSC is still part of the
		// environment.
		Set<VirtualEntityID> veIdSet = new HashSet<VirtualEntityID>( getVEsOfVSC( jobContext, vscID, env ) );
		
                // The VSC's VE group is fetched again here for its VSCInfo, which the
                // RemoveContext needs.
                VSCInfo vscInfo =
                        (VSCInfo) env.getVirtualConfiguration().getVEGroup (
                                new SAVirtualEntityID( vscID ) );

		PlanImpl plan = null;
		// The context is created outside the try block so that the failure handler can attach the
		// same instance to a partial plan.
		RemoveContext planContext = new RemoveContext( jobContext, vscInfo );
		
		try
		{
		    plan = (PlanImpl) _ppBroker.getRemovePlacementPlan(
				jobContext,
				planContext,
				1,
				veIdSet,
				vscID,
				scheduledOps,
				optimizationGoals,
				reserveResources );
		    
		    // The removal context is attached to the successful plan, as it is to a failed one in
		    // the handler below.
		    plan.setContext( planContext );
		}
		catch( InvalidPlacementException e )
		{
			PlanImpl thePlan = (PlanImpl) e.getPlan();
			if (thePlan != null) thePlan.setContext(planContext);
			throw e;
		}
		catch( AdvisorException e )
		{
			throw e;
		}
		catch( PlacementServiceException pse )
		{
			throw pse;
		}
		catch( DataModelException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new PlacementServiceException( e );
		}
		
		if ( !reserveResources ) PlanUtil.unMarkResourceReservation( plan, true );
		Dumper.dump( "POP returned plan:\n" + PlanUtil.toString(plan) );
		
		return plan;
	}
	
	
	/**
	 * Returns a list of VE ids belonging to the specific VSC 
	 */
	private List<VirtualEntityID> getVEsOfVSC( IJobContext jobContext, String vscID, Environment env ) 
		throws PlacementServiceException, DataModelException
	{
		// Collects the ids of every VE in the named VSC's group in the given environment; the
		// order follows the group's set iteration.
		List<VirtualEntityID> veIDSeq = new ArrayList<VirtualEntityID>();
		
		// The job is only checked for null here; a missing job is reported as a software error
		// before any environment lookup.
		IJob job = jobContext.getJob();
		
		if( job == null )
			throw new PivotSoftwareErrorException( "Extraced job is null!" );
		
		
		// The VSC id is wrapped as an SAVirtualEntityID because VE groups are keyed by virtual
		// entity ids.
		Set<VirtualEntity> ves = env.getVirtualConfiguration().getVEGroup( new SAVirtualEntityID( vscID ) ).getVirtualEntities();
		
		for ( VirtualEntity virtualEntity : ves )
		{
			veIDSeq.add( (VirtualEntityID) virtualEntity.getID() );
		}
		
		return veIDSeq;
	}
	
	/**
	 * Builds the planning broker from configured class names. The adapter, planner and pre-planner
	 * are created through AbstractFactory, and any failure is rethrown as a RuntimeException,
	 * which aborts the constructor.
	 */
	private AVSMPlacementPlanningServices createPPBroker( VRPSDataModel vrpsdm ) {

		Properties props = Configuration.getInstance().getServiceConfigProperties();
			
		String adapterFromProps = props.getProperty( VSI_PLACEMENTOPTIMIZER_PLACEMENTADAPTER_PROP ); 
		String adapterClassName = adapterFromProps == null ?
																VsiDefaults.getDefaultPlacementAdapterName() : 
																adapterFromProps;
		PlacementAdapter adapter;
		try {
			adapter = (PlacementAdapter )AbstractFactory.createObject( adapterClassName, new Object[0] );
		} catch( Exception e ) {
			throw new RuntimeException( "Could not load placement adapter", e );
		} 

		String plannerFromProps = props.getProperty( VSI_PLACEMENTOPTIMIZER_PLANNER_PROP );
		String prePlannerFromProps = props.getProperty( VSI_PLACEMENTOPTIMIZER_PRE_PLANNER_PROP );
		// When no pre-planner is configured, the pre-planner falls back to the same default class
		// as the planner, so by default both stages use one planner type.
		String prePlannerClassName = prePlannerFromProps == null ?
																VsiDefaults.getDefaultPlannerName() : 
																prePlannerFromProps;

		String plannerClassName = plannerFromProps == null ?
				VsiDefaults.getDefaultPlannerName() : 
					plannerFromProps;
		
		
		// One advice repository factory is shared by both planners, the placement engine and the
		// broker's own validation engine, so they all read advice from the same source.
		VsiAdviceRepositoryFactory arf = new VsiAdviceRepositoryFactory();

		Planner planner, prePlanner;
		try {
			// Both planners are built through their two-argument constructor: an operation
			// selector over a basic operation factory, and a validation engine using the shared
			// repository. Each gets its own selector and engine instances.
			planner = (Planner )AbstractFactory.createObject( plannerClassName, 
						      new Object[] { new VsiOperationSelector(new BasicOperationFactory( new BasicOperationImplMap() )), 
							  new SimpleValidationEngine( new VRPSAdviceElementValidator(), arf) } );
			
			prePlanner = (Planner )AbstractFactory.createObject( prePlannerClassName, 
					 new Object[] { new VsiOperationSelector(new BasicOperationFactory( new BasicOperationImplMap() )), 
					 	new SimpleValidationEngine( new VRPSAdviceElementValidator(), arf) } );

		} catch( Exception e ) {
			throw new RuntimeException( "Could not load planner", e );
		}

		// The broker gets its own validation engine in addition to the planners' engines, a
		// placement engine wrapping the configured adapter, and the shared data model passed to
		// this method.
		return new GenericPlacementPlanningServicesBroker( arf,
														   new GenericPlacementEngine(adapter, arf),
														   vrpsdm,
														   new SimpleValidationEngine( new VRPSAdviceElementValidator(), arf),
														   planner,
														   prePlanner );
		
	}  
	
	/**
	 * Creates the reservation service from the configured class name or the default through its
	 * no-argument constructor; a load failure becomes a RuntimeException, as in createPPBroker.
	 */
	private IResourceReservationService createRRBroker( VRPSDataModel vrpsdm ) {
		
		Properties props = Configuration.getInstance().getServiceConfigProperties();
			
		String resourceReserverFromProps = props.getProperty( VSI_RESOURCE_RESERVATION_PROP ); 
		String reserverClassName = resourceReserverFromProps == null ?
				VsiDefaults.getDefaultResourceReserverName() : 
				resourceReserverFromProps;
		
		try {
			return (IResourceReservationService )AbstractFactory.createObject( reserverClassName, new Object[0] );
		} catch( Exception e ) {
			throw new RuntimeException( "Could not load resourse reserver", e );
		} 
	}
	
	
    /**
     * Returns null in every case, as do asHandler and asOperationFilter below.
     */
    public com.ibm.vrps.iface.RegisteredAdvisor asAdvisor() {
        return null;
    }


    public RegisteredHandler asHandler() {
        return null;
    }


    public com.ibm.vrps.iface.RegisteredOperationFilter asOperationFilter() {
        return null;
    }

    
	/**
	 * Computes an evacuation plan. evacSet holds host names when hostEvacuation is true and VS ids
	 * otherwise, and each branch converts those strings to the matching id type before calling the
	 * broker.
	 */
	public Plan getEvacuationPlan(
			IJobContext jobContext,
			Set<String> evacSet,
			IPlacementService.MigrationMethod method, 
			boolean hostEvacuation, 
			boolean allowUnencapsulation, 
			boolean noRelocation, 
			Set<Operation> scheduledOps, 
			Set<IPlacementService.OptimizationGoal> optimizationGoals,
			boolean reserveResources ) 
		throws 	InvalidPlacementException, 
				PlacementServiceException, 
				DataModelException, 
				InvalidEnsembleIdException, 
				AdvisorException, 
				InvalidInputSetException {

		_vrpsdm.refresh( jobContext );

		Environment env = _vrpsdm.getEnvironment( jobContext );
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( env ) );

		Plan plan = null;

		if ( hostEvacuation ) { // Host Evacuation.
			
			Set<PhysicalEntityID> peIdSeq = new HashSet<PhysicalEntityID>();
			for ( String nextHost : evacSet ) {
				// Each host string is converted to a physical entity id; duplicate host names
				// collapse to one id in the set.
				peIdSeq.add( EnvUtil.stringToPEID( nextHost ) );
			}
			
			try {
				HostEvacuationContext planContext = new HostEvacuationContext( jobContext, peIdSeq, method, allowUnencapsulation, noRelocation );
				// Register the current thread as a remote-restart thread while the plan is computed
				if (method.equals(IPlacementService.MigrationMethod.REMOTE_RESTART))
					RemoteRestartThreads.getInstance().addThread(Thread.currentThread());
				plan = _ppBroker.getPEEvacPlacementPlan( jobContext, planContext, 1, peIdSeq, allowUnencapsulation, noRelocation, scheduledOps, optimizationGoals, reserveResources );
			}
			catch( InvalidPlacementException e ) {
				PlanImpl thePlan = (PlanImpl) e.getPlan();
				// A new HostEvacuationContext is built with the same arguments because planContext
				// is scoped to the try block and cannot be reached here.
				if (thePlan != null) thePlan.setContext(new HostEvacuationContext( jobContext, peIdSeq, method, allowUnencapsulation, noRelocation ));
				throw e;
			}
			catch( AdvisorException e ) {
				throw e;
			}
			catch( PlacementServiceException pse ) {
				throw pse;
			}
			catch( DataModelException e ) {
				throw e;
			}
			catch( InvalidInputSetException e ) {
				throw e;
			}
			catch ( Exception e ) {
				throw new PlacementServiceException( e );
			}
			finally {
				if (method.equals(IPlacementService.MigrationMethod.REMOTE_RESTART))
					RemoteRestartThreads.getInstance().removeThread(Thread.currentThread());
			} 
		}
		else { // VS evacuation.

			Set<VirtualEntityID> veIdSeq = new HashSet<VirtualEntityID>();
			for ( String nextVe : evacSet ) {
				// VS ids are wrapped directly as SAVirtualEntityIDs, with no check that they exist
				// in the environment.
				veIdSeq.add( new SAVirtualEntityID( nextVe ) );
			}

            		try {
				VsEvacuationContext planContext = new VsEvacuationContext( jobContext, veIdSeq, method, allowUnencapsulation, noRelocation );
				if (method.equals(IPlacementService.MigrationMethod.REMOTE_RESTART))
					RemoteRestartThreads.getInstance().addThread(Thread.currentThread());
				plan = _ppBroker.getVEEvacPlacementPlan( jobContext, 1, veIdSeq, allowUnencapsulation, noRelocation, planContext, scheduledOps, optimizationGoals, reserveResources );
			}
			catch( InvalidPlacementException e ) {
				PlanImpl thePlan = (PlanImpl) e.getPlan();
				// A new VsEvacuationContext is built with the same arguments, because the instance
				// created in the try block is out of scope here.
				if (thePlan != null) thePlan.setContext(new VsEvacuationContext( jobContext, veIdSeq, method, allowUnencapsulation, noRelocation ));
				throw e;
			}
			catch( AdvisorException e ) {
				throw e;
			}
			catch( PlacementServiceException pse ) {
				throw pse;
			}
			catch( DataModelException e ) {
				throw e;
			}
			catch( InvalidInputSetException e ) {
				throw e;
			}
			catch ( Exception e ) {
				throw new PlacementServiceException( e );
			}
			finally {
				if (method.equals(IPlacementService.MigrationMethod.REMOTE_RESTART))
					RemoteRestartThreads.getInstance().removeThread(Thread.currentThread());
			} 
		}

		// Reached only when a branch returned normally, since every catch block rethrows.
		if ( !reserveResources ) PlanUtil.unMarkResourceReservation( plan, true );
		Dumper.dump( "POP returned plan:\n" + PlanUtil.toString(plan) );
		return plan;
	}

	/**
	 * Returns the precomputed evacuation plan for VSs that must leave one host at once. The VSs
	 * must all be encapsulated and share one source host, and reservation marks are always cleared
	 * because no reservation flag is taken.
	 */
	public Plan getUrgentEvacuationPlan( IJobContext jobContext, Set<String> vsEvacSet, IPlacementService.MigrationMethod method, Set<Operation> scheduledOps ) 
		throws	DataModelException, 
				PlacementServiceException, 
				InvalidEnsembleIdException,
				InvalidPlacementException, 
				InvalidInputSetException {

		_vrpsdm.refresh( jobContext );
		Dumper.dump( "POP current environment: \n" + EnvUtil.environmentToString( _vrpsdm.getEnvironment( jobContext ) ) );

		// The environment is read again after the dump, from the same refreshed data model, to
		// drive validation and the broker call.
		Environment env = _vrpsdm.getEnvironment( jobContext );

		Set<VirtualEntityID> veEvacSet = new HashSet<VirtualEntityID>();
		VirtualConfiguration vc = env.getVirtualConfiguration();
		// Every requested VS must be encapsulated. The first unencapsulated one rejects the whole
		// request. An empty set, or a VS id the inventory does not hold, passes this loop and is
		// rejected by checkIfCommonHostVEIDs.
		for ( String vsId : vsEvacSet ) {
			VirtualEntityID veId = new SAVirtualEntityID( vsId );
			VirtualEntity ve = vc.getVE( veId );
			if ( ve == null || ((VSInfo) ve).getIsEncapsulated() ) 
				veEvacSet.add( veId );
			else 
				throw new InvalidInputSetException( " an urgent evacuation plan was requested for an Unencapsulated VS " + ve );
		}

		// Rejects the set unless every VS is placed and all sit on one host. That host is the
		// source passed to the broker.
		PhysicalEntityID hostPeId = checkIfCommonHostVEIDs( jobContext, veEvacSet, env );

		UrgentEvacuationContext planContext = new UrgentEvacuationContext( jobContext, method, veEvacSet );
		// The environment is passed explicitly, so the broker works on the same refreshed instance
		// used for the host check.
		Plan evacPlan = _ppBroker.retrieveUrgentEvacPlan( jobContext, hostPeId, veEvacSet, method, env, scheduledOps, planContext );
		PlanUtil.unMarkResourceReservation( evacPlan, true );

		return evacPlan;
	}

	/** 
	 * @param jobContext
	 * @param vsEvacSet
	 * @param env
	 * @return PhysicalEntityID of the source host for the vSet to be evacuated from. 
	 * @throws InvalidInputSetException in case the vSets in vsEvacSet are not all located on the same host,
	 *         or the set is null, empty or contains an unplaced vSet.
	 * @throws InvalidEnsembleIdException 
	 * @throws DataModelException 
	 * @throws PlacementServiceException 
	 */
	private PhysicalEntityID checkIfCommonHostVEIDs( IJobContext jobContext, Set<VirtualEntityID> vsEvacSet, Environment env ) 
		throws	InvalidInputSetException, 
				PlacementServiceException, 
				DataModelException, 
				InvalidEnsembleIdException {

		// Null and empty sets are rejected first, so the loop below always runs at least once and
		// the result is never null.
		if ( vsEvacSet == null ) 
			throw new InvalidInputSetException( "vsEvacSet is null!" );
		if ( vsEvacSet.size() == 0 ) 
			throw new InvalidInputSetException( "vsEvacSet is empty!" );

		PhysicalEntityID commonPeId = null;

		Placement pl = env.getPlacement();
		for ( VirtualEntityID nextVeid : vsEvacSet ) {
			// A VS with no placement element is treated as unplaced and rejects the request; this
			// also covers ids the inventory does not hold.
			PlacementElement pel = pl.getVEPlacementElement( nextVeid );
			if ( pel == null ) 
				throw new InvalidInputSetException( "VS " + nextVeid + " specified in evacSet does not seems to be placed" );

			PhysicalEntityID nextHostId = pel.getPEID();
			if ( nextHostId == null ) 
				throw new PivotSoftwareErrorException( "Null returned host id for VS id " + nextVeid );

			// The first VS fixes the expected host and each later one must match it. For example,
			// with vsA and vsB both on h1 the result is h1; with vsA on h1 and vsB on h2, the
			// check throws when it reaches vsB.
			if ( commonPeId == null ) 
				commonPeId = nextHostId;
			else 
				if ( !commonPeId.equals( nextHostId ) ) 
					throw new InvalidInputSetException( "evacuation set without common source host! evacSet= " + SetUtil.stringify( vsEvacSet ) + " placement is " + pl.toString() );
		}

		return commonPeId;
	}

	/**
	 * Releases the data model's per-job state; the next request's refresh rebuilds it.
	 */
	public void afterJobCleanup( IJobContext jobContext ) {
		_vrpsdm.afterJobCleanup( jobContext );
	}

	public void cancelPlanReservations( IJobContext jobContext, PlanComputationResult originalPCR)
		throws
			PlacementServiceException {
		// A result flagged as a cancel-all marker makes the broker drop every plan's reservations;
		// otherwise only those recorded for that result are cancelled.
		if (originalPCR.isACancelAllReservationResourceMarker())
			_ppBroker.cancelAllPlanResourceReservations();
		else
			_ppBroker.cancelPlanReservations(jobContext, originalPCR);
	}

}

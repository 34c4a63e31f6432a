/*
 * Validates virtual-entity placements against advice produced from registered advisors. Each entry
 * point fetches the job's environment from the data model, may project pending operations onto a
 * copy of it, builds an advice repository through the factory, and hands a standalone
 * resilient-placement wrapper to the validation engine. Compliance checks can also build an
 * evacuation plan first and, on failure, attach resource recommendations to the thrown exception.
 * Subclasses share helpers for projecting environments and mapping virtual entities to physical
 * ones, plus one read/write lock that lets a resource-reserving plan computation run apart from
 * the others.
 */
package com.ibm.vrps.services.impl.generic;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.impl.seq.ParallelPlanImpl;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.exceptions.StaleOperationException;
import com.ibm.ensemble.common.exceptions.StaleOperationSetException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.recommendations.impl.AddResourceRecommendationBuilder;
import com.ibm.hcup.util.Reference;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRepositoryFactory;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementEngine;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VRPSDataModel;
import com.ibm.vrps.iface.VRPSPlacementServices;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.iface.WorstCaseOperationException;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Services Broker base class
 */
public class GenericPlacementServicesBroker implements
		VRPSPlacementServices {

	// trace attributes
	static final Class<GenericPlacementServicesBroker> sCLASS = GenericPlacementServicesBroker.class;
	static final String CLASSNAME = sCLASS.getName();

	private AdviceRepositoryFactory _arf;
	static final Logger sLOGGER = Logger.getLogger("vsilogger"); //$NON-NLS-1$
	protected PlacementEngine _plen;
	protected VRPSDataModel _vrpsdm;
	protected ValidationEngine _ve;
	/**
	 * Shared by every caller of this broker instance. Resource-reserving plans take the write lock
	 * and all other plans take the read lock, so many ordinary computations can run together but a
	 * reserving one runs alone.
	 */
	private ReadWriteLock planComputationRWLock;

	/**
	 * Creates the lock once per broker, so all threads using the same broker contend on it. The
	 * collaborators are stored as given, without null checks.
	 */
	public GenericPlacementServicesBroker(
			AdviceRepositoryFactory arf, PlacementEngine plen,
			VRPSDataModel vrpsdm, ValidationEngine ve) {

		planComputationRWLock = new ReentrantReadWriteLock();
		_arf = arf;
		_plen = plen;
		_vrpsdm = vrpsdm;
		_ve = ve;

	}

	@Override
	public void checkPlacementCompliance(IJobContext jobContext, CheckComplianceContext planContext,
			boolean updateEvacuationPlansPermitted) throws InvalidPlacementException,
			AdvisorException, PlacementServiceException, DataModelException, InvalidEnsembleIdException {

		Environment env =  this._vrpsdm.getEnvironment(jobContext);
		Set<RegisteredAdvisor> raSet =  ServicesFactory.getAllRegisteredAdvisors();
		
		// Wrap the environment's placement in a standalone resilient placement
		ResilientPlacement pl = new SAResilientPlacement( (ResilientPlacement)env.getPlacement(),env.getEnvironmentName()) ;
		// The true flag makes inCheckPlacement build an evacuation plan before validating and
		// count soft constraints.
		this.inCheckPlacement(jobContext, planContext, raSet, env, pl,updateEvacuationPlansPermitted, true);
		
	}

	public void validatePlacement(IJobContext jobContext, Plan thePlan, Placement placement, Set<Operation> scheduledOps, boolean softDontCare, 
			boolean fullValidation) 
		throws InvalidPlacementException, AdvisorException, DataModelException, PlacementServiceException, InvalidEnsembleIdException
	{
		Environment env = this._vrpsdm.getEnvironment(jobContext);
		// Pending operations are projected before advice is generated, so advisors see the
		// environment as it will look after them. A null or empty set leaves env unchanged, and a
		// stale operation aborts with StaleOperationSetException before any plan setup.
		env = this.getProjectedEnvironment(jobContext, scheduledOps, env, true);

		// The plan must be a ParallelPlanImpl, because the lines below cast it to install the
		// advisors, ordered handlers and operation filters from the services factory before advice
		// is generated.
		Set<RegisteredAdvisor> raSet =  ServicesFactory.getAllRegisteredAdvisors();

		((ParallelPlanImpl) thePlan).setAvailableAdvisors(raSet);
		((ParallelPlanImpl) thePlan).setPreOrderedAvailableHandlers(ServicesFactory.getPreOrderRegisteredHandlers());
		((ParallelPlanImpl) thePlan).setPostOrderedAvailableHandlers(ServicesFactory.getPostOrderRegisteredHandlers());
		((ParallelPlanImpl) thePlan).setOrderedOperationFilters(ServicesFactory.getOrderedRegisteredOperationFilters());


		AdviceRepository ar;

		try {

			ar = this.generateAdvice(jobContext, thePlan.getContext(), env);

		} catch (AdvisorException e) {

			// Advisor failures are rethrown as PlacementServiceException here, while a
			// DataModelException from generateAdvice propagates unchanged.
			throw new PlacementServiceException(e);

		}

		inValidatePlacement(jobContext, thePlan, env, ar, placement,
				softDontCare, fullValidation);
	}

	protected void inValidatePlacement(IJobContext jobContext, Plan thePlan,
			Environment env, AdviceRepository ar, Placement placement,
			boolean softDontCare, boolean fullValidation)
			throws AdvisorException, DataModelException,
			InvalidPlacementException {
		// Plans that report no need for validation skip the advice check entirely and return
		// normally.
		if (thePlan.necessitatesValidation())
			adviceCheck(jobContext, thePlan, env, ar, placement, softDontCare, fullValidation);
	}

	protected void adviceCheck(IJobContext jobContext, Plan thePlan, Environment env,
			AdviceRepository ar, Placement placement, boolean softDontCare, 
			boolean fullValidation)	
		throws AdvisorException, DataModelException, InvalidPlacementException {

		String ensembleId = env.getEnvironmentName();
		// The placement must implement ResilientPlacement or the cast fails. It is wrapped under
		// the environment's name before the engine validates it.
		SAResilientPlacement saResilientPlacement = new SAResilientPlacement( (ResilientPlacement)placement,ensembleId);
		// Validation failures surface as InvalidPlacementException from the engine and pass
		// straight to the caller, with no recommendations attached.
		_ve.validatePlacement(thePlan.getContext(), saResilientPlacement, env, ar, softDontCare, fullValidation);

	}

	protected AdviceRepository generateAdvice(IJobContext jobContext, Context planContext, Environment env)
			throws AdvisorException, DataModelException {

		// Every path here builds advice through this one method, so a subclass can override it to
		// change how advice is produced.
		return _arf.generateContextAdviceRepository(jobContext, planContext, env);

	}

	protected void inCheckPlacement(IJobContext jobContext, CheckComplianceContext planContext,
			Set<RegisteredAdvisor> raSet, Environment env,
			Placement placement, boolean updateEvacuationPlansPermitted, boolean performSoftCheck)
			throws AdvisorException, DataModelException, PlacementServiceException, InvalidPlacementException, InvalidEnsembleIdException {

		AdviceRepository ar = this.generateAdvice(jobContext, planContext, env);

		// Wraps under the context's ensemble id, rather than the environment name used in
		// adviceCheck.
		SAResilientPlacement saResilientPlacement = new SAResilientPlacement( (ResilientPlacement)placement,planContext.getEnsembleId() ) ;
		try 
		{
			if( performSoftCheck ) 
			{
				// The evacuation plan is built on the wrapper before validation so the engine can
				// check it, and it uses the same advice repository.
				saResilientPlacement.buildEvacuationPlan(jobContext, env.getPhysicalConfiguration(), env.getVirtualConfiguration(), ar);
			}
			// The fourth flag is the inverse of performSoftCheck. With the soft check on, as
			// checkPlacementCompliance passes it, softDontCare is false, so soft constraints
			// count; full validation is always requested.
			_ve.validatePlacement(planContext, saResilientPlacement, env, ar, !performSoftCheck, true);
		}
		catch( InvalidPlacementException ipe) {
			// Generate service specific recommendations
			
			AddResourceRecommendationBuilder rc = new AddResourceRecommendationBuilder(ipe, ar, env);
			// Recommendations are built from the failure, the advice and the environment, then
			// attached to the same exception. That exception is rethrown so the caller still sees
			// the failure.
			ipe.setRecommendationsSet(rc.constructRecommendation());
			throw ipe;
		}
		
	}

	protected void computeAdviceRepository(IJobContext jobContext, Environment env, Context planContext,
			Reference<AdviceRepository> arRef) throws PlacementServiceException {
		try {

			// The result is returned through the reference holder. On failure the target is left
			// untouched, and both checked exceptions are wrapped as PlacementServiceException.
			arRef.setTarget( this.generateAdvice(jobContext, planContext, env) );

		} catch (AdvisorException e) {

			throw new PlacementServiceException(e);
		} catch (DataModelException e) {
			throw new PlacementServiceException(e);
		}

	}

	/**
	 * Collects the virtual entities placed on the given physical entities and keeps only those
	 * whose VSInfo reports encapsulated, so each looked-up VE must be a VSInfo. For example, with
	 * VEs a and b on host 1 and c on host 2, where only b is encapsulated, peIdSeq {1,2} yields
	 * {b}.
	 */
	protected Set<VirtualEntityID> getVsesToBeEvacuated(Environment env, Set<PhysicalEntityID> peIdSeq){

		Set<VirtualEntityID> evacuateSet = new HashSet<VirtualEntityID>();

		for (PhysicalEntityID nextPeId: peIdSeq){
			evacuateSet.addAll(EnvUtil.placedVEsOf(env.getPlacement(), nextPeId));

		}

		// Non-encapsulated ids are gathered in a separate set and removed afterwards, because
		// removing from evacuateSet while iterating over it would throw
		// ConcurrentModificationException.
		Set<VirtualEntityID> removeSet = new HashSet<VirtualEntityID>();
		for( VirtualEntityID nextVeId : evacuateSet ) {
			VirtualEntity theVe = env.getVirtualConfiguration().getVE(nextVeId);
			if( !((VSInfo) theVe).getIsEncapsulated() ) {
				removeSet.add(nextVeId);
			}

		}

		evacuateSet.removeAll(removeSet);

		return evacuateSet;

	}


	/**
	 * Returns env itself when there is nothing to project. Otherwise it returns a projectable copy
	 * with the impact of each live operation applied, leaving env untouched.
	 */
	protected Environment getProjectedEnvironment(IJobContext jobContext, Set<Operation> theOperations, Environment env, boolean traceFFDC)
			throws StaleOperationSetException {
		final String METHOD = CLASSNAME + ".getProjectedEnvironment"; //$NON-NLS-1$

		Set<StaleOperationException> staleOpExceptions = new HashSet<StaleOperationException>();

		if (theOperations == null || theOperations.isEmpty()) {

			return env;

		}

		else {

			ProjectableEnvironment penv = env.getProjectableEnvironmentCopy();

			if (penv == null) {

				// A null copy means this environment type cannot be projected, which is treated as
				// an unchecked error.
				throw new RuntimeException("Environment: " + env.getEnvironmentName() + " cannot generate a projectable copy it's class is " + env.getClass().getName());
			}

			for (Operation nextOp : theOperations) {

				// Completed, scheduled and running operations change the projection. Failed, stale
				// and cancelled ones are ignored, and any other status is an unchecked error.
				switch (nextOp.getStatus()) {

				case COMPLETE_OK:
				case TO_BE_RUN:
				case IMMEDIATE_RUN:
				case IN_PROGRESS:
					try {
						penv.applyOperationImpact(nextOp);

					} catch (StaleOperationException soe) {
						sLOGGER.info(METHOD + " another StaleOperationException: "+ soe);
						// Stale failures are collected rather than thrown, so every remaining
						// operation is still tried and all stale ones are reported together. For
						// example, with three operations of which two are stale, both end up in
						// the one exception.
						staleOpExceptions.add(soe);
					}
					break;

				case FAILED_SAFE:
				case FAILED_UNSAFE:
				case STALE:
				case CANCELLED:
					break;

				default:
					throw new RuntimeException("Unknown status :" + nextOp.getStatus() + " for " + nextOp);

				}
			}

			if (staleOpExceptions.size() > 0) {
				// When any operation was stale, the projected copy is discarded and the caller
				// gets the combined exception instead.
				throw StaleOperationSetException.buildStaleOperationSetException(jobContext, staleOpExceptions, traceFFDC);

			}

			// The whole projected environment is rendered to text and logged on every successful
			// projection, so this cost grows with environment size.
			sLOGGER.severe(new StringBuilder().append(METHOD).append(" POP==> ").append(
			"POP projected environment: \n").append(EnvUtil.environmentToString(penv))
			.toString());

			return penv;
		}
	}

	/**
	 * Projects the worst case impact of the pending operations onto a copy of env.
	 * 
	 * @param theOperations the operations to project
	 * @param env the environment to project from
	 */
	protected Environment getWorstCaseEnvironment(Set<Operation> theOperations, Environment env)
			throws PlacementServiceException {
		final String METHOD = CLASSNAME + ".getWorstCaseEnvironment"; //$NON-NLS-1$

		if (theOperations == null || theOperations.isEmpty()) {

			return env;

		}

		else {

			ProjectableEnvironment penv = env.getProjectableEnvironmentCopy();

			if (penv == null) {

				// Here a missing copy is reported as a PivotSoftwareErrorException rather than the
				// RuntimeException used in getProjectedEnvironment.
				throw new PivotSoftwareErrorException("Environment: " + env.getEnvironmentName() + " cannot generate a projectable copy");
			}

			for (Operation nextOp : theOperations) {

				// Unlike getProjectedEnvironment, completed operations are skipped here, and only
				// scheduled or running ones get their worst-case impact. The first worst-case
				// failure aborts the loop as a PlacementServiceException.
				switch (nextOp.getStatus()) {

				case COMPLETE_OK:
				case FAILED_SAFE:
				case FAILED_UNSAFE:
				case STALE:
				case CANCELLED:
					break;

				case TO_BE_RUN:
				case IMMEDIATE_RUN:
				case IN_PROGRESS:
					try {
						penv.applyWorstCaseOperationImpact(nextOp);
					} catch (WorstCaseOperationException e) {
						throw new PlacementServiceException(e);
					}
					break;

				default:
					throw new RuntimeException(METHOD + " Unknown status: " + nextOp.getStatus()	+ " for " + nextOp);
				}
			}
			return penv;
		}
	}

	/**
	 * Maps virtual entities to the physical entities hosting them in env's current placement. A
	 * null set gives an empty result, and entities sharing a host collapse, so two VEs on host 1
	 * give {1}. Every id must be placed, since its placement element is dereferenced directly.
	 */
	protected Set<PhysicalEntityID> computePeIdSet(Environment env, Set<VirtualEntityID> veIdSet) {

		Set<PhysicalEntityID> peIdSet = new HashSet<PhysicalEntityID>();

		if (veIdSet != null) {

			Placement pl = env.getPlacement();

			for (VirtualEntityID veId : veIdSet)

				peIdSet.add(pl.getVEPlacementElement(veId).getPEID());
		}
		return peIdSet;
	}
	/**
	 * Obtain the lock identifying the plan computation.
	 * 
	 * @param planContext identifies the plan context of the requester
	 */
	protected void obtainPlanComputationLock(Context planContext) {

		final String METHOD = "obtainPlanComputationLock1";

		sLOGGER.info(METHOD + " for " + planContext);

		// check if this is a resource reserving plan
		boolean resourceReservingPlan = PlanUtil.isResourceReserved(planContext);

		//Acquire the appropriate plan computation lock
		obtainPlanComputationLock(resourceReservingPlan);

		// Set only after the lock is held, so the release method can tell whether this context
		// owns a lock.
		planContext.setComputationLockObtained(true);

	}

	/**
	 * 
	 * Release the lock identifying the plan computation.
	 * 
	 * @param planContext identifies the plan context of the requester
	 */
	protected void releasePlanComputationLock(Context planContext) {

		final String METHOD = "releasePlanComputationLock1";

		sLOGGER.info(METHOD + " for " + planContext);

		// Guarded by the flag, so releasing a context that never locked, or releasing it twice,
		// does nothing instead of unlocking a lock the thread may not hold.
		if( planContext.getComputationLockObtained() ) {

			// check if this is a resource reserving plan
			boolean resourceReservingPlan = PlanUtil.isResourceReserved(planContext);

			// The flag is cleared before unlocking. Release recomputes the reserving check, so it
			// must give the same answer as when the lock was obtained, or the wrong half of the
			// lock is released.
			planContext.setComputationLockObtained(false);

			releasePlanComputationLock(resourceReservingPlan);
		}
	}	

	/**
	 * Release the lock identifying the plan computation.
	 * 
	 * @param writeLock true to release the write lock, false to release the
	 * read lock.
	 */
	protected void releasePlanComputationLock(boolean writeLock) {
		
		final String METHOD = "releasePlanComputationLock";

		
		String threadId = Thread.currentThread().getName();
		

		if( writeLock )
		{
			sLOGGER.severe(METHOD+" About to release the plan computation write lock for " + threadId+ " ...");
			// Unlocking a half the current thread does not hold throws
			// IllegalMonitorStateException, so every call must pair with an earlier obtain on the
			// same thread.
			this.planComputationRWLock.writeLock().unlock();
			
			sLOGGER.severe(METHOD+" ... plan computation write lock released for " + threadId);
			

		}
		else
		{
			sLOGGER.severe(METHOD+" About to release the plan computation read lock for " +threadId + " ...");
			this.planComputationRWLock.readLock().unlock();
			sLOGGER.severe(METHOD+" ... plan computation read lock released for " + threadId);
			

		}

	}
	/**
	 * Blocking lock acquisition for the lock that identifies the plan computation.
	 * 
	 * A plan computation may be either be a Read lock or a Write Lock.
	 * 
	 * @param writeLock true to acquire the write lock, false to acquire the
	 *                  read lock.
	 */
	protected void obtainPlanComputationLock(boolean writeLock) {
		
		final String METHOD = "obtainPlanComputationLock";

		String threadId = Thread.currentThread().getName();
		
		if( writeLock )
		{
			sLOGGER.severe(METHOD+" About to acquire the plan computation write lock for "+threadId+" ..." );
			// Blocks until no other thread holds either half of the lock. A thread that already
			// holds the read lock and asks for the write lock waits forever, since
			// ReentrantReadWriteLock cannot upgrade.
			this.planComputationRWLock.writeLock().lock();
			sLOGGER.severe(METHOD+" ... plan computation write lock acquired for " +threadId);
		}
		else
		{
			sLOGGER.severe(METHOD+" About to acquire the plan computation read lock for "+threadId );
			// Many threads can hold the read lock together, but none of them proceeds while
			// another thread holds the write lock.
			this.planComputationRWLock.readLock().lock();
			sLOGGER.severe(METHOD+" ... plan computation read lock acquired for " +threadId+"");
		}
		
	}

}

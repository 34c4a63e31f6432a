package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.ParallelPlan;
import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.common.iface.ParamNames;
import com.ibm.ensemble.common.exceptions.PivotException;
import com.ibm.ensemble.common.exceptions.PivotExecutionException;
import com.ibm.ensemble.common.handler.SAStepInfo;
import com.ibm.ensemble.common.handler.StepInfo;
import com.ibm.ensemble.common.handler.StepStatus;
import com.ibm.vrps.iface.PhysicalEntityID;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Abstract base class for basic implementation of Operation classes.
 *
 */
public abstract class BasicOperation implements Operation
{
  private static final Class<BasicOperation> sCLASS = BasicOperation.class;
  private static final String CLASSNAME = sCLASS.getSimpleName();

	private static final Logger sLOGGER = Logger.getLogger( "vsilogger" );

	/**
	 * _paramArray keeps constructor order and any duplicates; _paramMap keeps one entry per name,
	 * the last one given.
	 */
	private final Parameter[] _paramArray;
	private final Map<String,Parameter> _paramMap;
	private final Class<? extends Operation> _opClass;
	private final String _opName;
	/**
	 * Stays null until setSequencingRationale is called.
	 */
	private Operation.SequencingRationale _rationale;

	private OperationStatus                _opStatus;
	//a step info is set after the operation has been executed.  It is
	//a class that contains information about the activity of an op.
	private StepInfo                       _stepInfo;
	private Plan                           _containingPlan;
	
	/**
	 * Physical entity upon which the operation has been executed if it has been executed, null  otherwise.
	 */
	private PhysicalEntityID _curPEId;
	

  
  
	/**
	 * Returns true if the specified {@code Operation} is equivalent to this {@code Operation}.
	 * The implementation checks to see if the operation classes are the same and the corresponding
	 * parameters are the same.  Note that action of comparing parameters may be recursive.
	 * @param thatOp
	 * @return True if the {@code Operation} is equivalent to this {@code Operation}.
	 */
	@Override
	public boolean equals (Object thatOp)
	{
		boolean equals=true;
		
		// A null or non-Operation argument is never equal.
		if(!(thatOp instanceof Operation)) return(false);
		
		if(!_opClass.equals(((Operation)thatOp).getOpClass())) return(false);
		if(!_opName.equals(((Operation)thatOp).getOpName())) return(false);
		
		// Only this operation's names are checked, so extra parameters on thatOp do not affect the
		// result; a name thatOp lacks (getParam throws NoSuchElementException) makes them unequal.
		for(String nextKey:_paramMap.keySet())
		{
			Parameter thisParam=_paramMap.get(nextKey);
			Parameter thatParam;
			try { thatParam=((Operation)thatOp).getParam(nextKey); }
			catch(NoSuchElementException e) { return(false); }
			
			if(thatParam ==null && thisParam==null) continue;
			if(thatParam==null) return(false);
			
			if(!thatParam.equals(thisParam)) return(false);
		}

		return(equals);
	}
	
	/**
	 * Built from the operation class, the name and the VE id parameter, which equal operations
	 * share; not from the other parameters, since equals ignores those thatOp has beyond this
	 * operation's and some values (allocations) can change.
	 */
	@Override
	public int hashCode()
	{
		return(31 * (31 * _opClass.hashCode() + _opName.hashCode()) + Objects.hashCode(_paramMap.get(ParamNames.VEID_PARAM)));
	}
	
	/**
	 * Constructor.
	 * @param opName Name of this operation.
	 * @param opClass {@link Operation} interface derived class.
	 * @param params Zero or more parameters to be associated with this operation.
	 */
	protected BasicOperation(String opName , Class<? extends Operation> opClass, Parameter... params)
	{
		_opName=opName;
		_opClass=opClass;
		_paramArray=new Parameter[params.length];
		_paramMap = new HashMap<String,Parameter>();
		_opStatus = OperationStatus.TO_BE_RUN;
		_stepInfo = null;
		
		// A null element throws NullPointerException here; with a repeated name the later
		// parameter wins in the map.
		for(int i=0;i<params.length;i++)
		{
			_paramArray[i]=params[i];
			_paramMap.put(params[i].getName(),params[i]);
		}
	}
	
	
	public String toString(){
	  
	  String jobDetails = null;
	  StringBuffer sb = new StringBuffer();
	  if (_paramArray != null)
    {
      for(Parameter nextParam:_paramArray)
      {
        sb.append(nextParam + " ");
      }
    }
	  
	  if (_stepInfo != null)
    {
      sb.append(" stepInfo=" + _stepInfo.toString());
    }
	  
	  // jobDetails is printed as "null" when there is no plan or the job context has no job.
	  if(_containingPlan != null){
	    IJob iJob = _containingPlan.getContext().getJobContext().getJob();
	    if(iJob != null){
	      jobDetails = iJob.getName()+ "-" + iJob.getId();
	    }
	  }
	  
	  return _opName+ " "+ _opClass.getSimpleName() + " associated plan id=" + ((getContainingPlan() != null) ? getContainingPlan().getPlanId() : "") 
	      + " associated job=" + jobDetails
	      + " rationale=" + _rationale
	      + " status=" + _opStatus
	      +" currentHost=" + getCurrentHost()
	      + " paramArray=" + sb.toString();
	}

  /**
   * The first call always succeeds; every later call is checked against that first plan, which is
   * never replaced.
   */
  public synchronized void linkToPlan( Plan plan )
  {
    if ( _containingPlan == null)
    {
      _containingPlan = plan;
    }
    else
    {
      //Parallel plans use the same ops stored in the main job plan but create different 
      // core plans for rvb executions. Therefore we have to allow linking to those core plans.
      if ( plan instanceof ParallelPlan && _containingPlan instanceof ParallelPlan )
      {
        // Only core plans contained in the original ParallelPlan may be linked again.
        if ( !((ParallelPlan)_containingPlan).isAContainedCorePlan( (ParallelPlan)plan ) )
        {
          throw new RuntimeException( "ContainingPlan should not be set to some other not containing plan! "
                                           + _containingPlan+ " new intended value "+plan );
        }
      }
      else
      {
        // This also rejects a second link to the same non-parallel plan.
        throw new RuntimeException( "ContainingPlan should not be set to some other not containing plan!!! "
                                         + _containingPlan+ " new intended value "+plan );
      }
    }
  }

  @Override
  public synchronized Plan getContainingPlan()
  {
    return _containingPlan;
  }

	@Override
	public String getOpName() 
	{
		return(_opName);
	}

	@Override
	public Class<? extends Operation> getOpClass() 
	{
		return(_opClass);
	}

	@Override
	public Parameter getParam(String paramName) throws NoSuchElementException 
	{
		Parameter p=_paramMap.get(paramName);
		
		if(p==null) throw(new NoSuchElementException("Invalid parameter name: "+paramName));

		return(p);
	}
	
  /**
   * Meant for parameters the constructors always add; absence is treated as a programming error.
   */
  protected Object getExpectedParam( String paramName )
  {
    try
    {
      return getParam(paramName).getValue();
    }
    catch (NoSuchElementException nsee)
    {
      throw new RuntimeException( "Unexpected missing parameter: "+ paramName );
    }
  }
	
	public Parameter getParam(int index) throws NoSuchElementException 
	{
	  // Indexes follow the order of the array the constructor received, duplicates included.
	  if(index<0 || index>=_paramArray.length)
	          throw(new NoSuchElementException("Invalid parameter index: "+index));
	  return _paramArray[index];
	}

	public int paramCount() 
	{
		return(_paramArray.length);
	}

  @Override
  public boolean isRemoved()
  {
    return _opStatus == OperationStatus.STALE || _opStatus == OperationStatus.CANCELLED;
  }
  
  public void setStale()
  {
    String METHOD = "setStale";

    sLOGGER.info( METHOD + " for " + this );

    // setStatus runs first, so an invalid transition, for example from IN_PROGRESS, throws before
    // the step info changes. The step info is then assigned directly and replaces any existing
    // one, unlike setStepInfo.
    setStatus(OperationStatus.STALE);
    _stepInfo = new SAStepInfo( this,
                                StepStatus.STALE,
                                new Vector<>());
  }
  
  public void setCanceled()
  {
    String METHOD = CLASSNAME + ".setCanceled";

    // The status is already CANCELLED when the check below throws for a non-parallel plan.
    setStatus( OperationStatus.CANCELLED );

    if ( _containingPlan instanceof ParallelPlan )
    {
      _stepInfo = new SAStepInfo( this,
                                  StepStatus.INTERRUPTED,
                                  new Vector<>());

      sLOGGER.severe( METHOD + " for " + this + " about to be cancelled!" );
      ((ParallelPlan)_containingPlan).stepCancelled( this );
    }
    else
    {
      throw new PivotExecutionException( PivotException.ExecutionPoint.OPERATION_EXECUTION,
                                         "containing plan is not a ParallelPlan! "+_containingPlan );
    }
  }
  
  public SequencingRationale getSequencingRationale()
  {
    return _rationale;
  }
  
  public void setSequencingRationale( SequencingRationale rationale )
  {
    _rationale = rationale;
  }
   
  /**
   * Returns {@link PhysicalEntityID} of the {@link PhysicalEntity} upon which the operation has been executed, 
   * null if operation has not run.
   * @return {@link PhysicalEntityID} of the {@link PhysicalEntity} upon which the operation has been executed if it has been eexcuted, 
   * null if operation has not run).
   */
	@Override
	public synchronized PhysicalEntityID getCurrentHost()
	{
	  return _curPEId;
	}
	
  /**
   * Sets {@link PhysicalEntityID} of the {@link PhysicalEntity} upon which the operation has been executed, 
   * null if operation has not run.
   * @param curPEL {@link PhysicalEntityID} of the {@link PhysicalEntity} upon which the operation has been executed, 
   * null if operation has not run.
   */
	public synchronized void setCurrentHost( PhysicalEntityID curPEL )
	{
	  // Set-once: a second non-null assignment throws, while passing null leaves the host unset so
	  // a later call is still allowed.
	  if(_curPEId==null)
	  {
	    _curPEId = curPEL;
	  }
	  else
	  {
	    throw new RuntimeException( "StepInfo should not be set more than once!"
	                                             + _curPEId +" new intended value "+curPEL );
	  }
	}
	  
  /**
   * Gets the operation status specified by the scheduler.  For default status, see {@link OperationStatus#TO_BE_RUN}.
   * @return the operationStatus.
   */
  @Override
  public synchronized OperationStatus getStatus()
  {
    return _opStatus;
  }

	
  /**
   * Sets the operation status specified by the scheduler.  <p>
   * The status is set sequence consists of a series of transitions as shown below (note that it should never transition to immediate run status).
   * <pre>TO_BE_RUN -&gt; IN_PROGRESS -&gt; {FAILED_SAFE or FAILED_UNSAFE or COMPLETE_OK}
   * Note 1: cannot transition from any FAILED or COMPLETE status.
   * Note 2: Transitions to immediate run status are known to happen in some cases but should be considered pathological!
   * </pre>
   * @param status the operationStatus to set
   */
  public synchronized void setStatus(OperationStatus status) {
      // Note that once the status is set it can no longer be set to null.
      // Check for valid transitions but accept transitions that do not change the state
      checkStatusTransition(_opStatus, status);
      _opStatus = status;
  }

  /**
   * Check that the requested state transition would lead to a valid final status.
   * @param currentStatus Current status of this operation.
   * @param nextStatus Requested status of this operation.
   */
  private void checkStatusTransition(OperationStatus currentStatus,
      OperationStatus nextStatus) {
      // Null as nextStatus is always rejected, either by a NullPointerException from a nested
      // switch or by badTransition.
      switch(currentStatus) {
      // Values without a case here, such as IMMEDIATE_RUN, STALE and CANCELLED, are accepted;
      // repeating TO_BE_RUN is rejected.
      case TO_BE_RUN:
          switch(nextStatus) {
          case TO_BE_RUN:
          case COMPLETE_OK:
          case FAILED_SAFE:
          case FAILED_UNSAFE:
              badTransition( currentStatus, nextStatus );
              break;
          case IN_PROGRESS:
              break;
          }
          break;

      // A running operation may only end in one of the three outcomes.
      case IN_PROGRESS:
          switch(nextStatus) {
          case TO_BE_RUN:
          case IMMEDIATE_RUN:
          case IN_PROGRESS:
          case STALE:
          case CANCELLED:
              badTransition( currentStatus, nextStatus );
              break;
          case COMPLETE_OK:
          case FAILED_SAFE:
          case FAILED_UNSAFE:
              break;
          }
          break;

      // IMMEDIATE_RUN may only start running or be cancelled.
      case IMMEDIATE_RUN:
          switch(nextStatus) {
          case IN_PROGRESS:
          case CANCELLED:
              break;
          default:
              badTransition( currentStatus, nextStatus );
              break;
          }
          break;

      // Final states accept only a repeat of themselves, so setStale on an already stale op
      // passes.
      case COMPLETE_OK:
      case FAILED_SAFE:
      case FAILED_UNSAFE:
      case STALE:
      case CANCELLED:
          if( currentStatus != nextStatus)
          {
              badTransition( currentStatus, nextStatus );
          }
          break;

      // Any other current status rejects every transition.
      default:
          badTransition( currentStatus, nextStatus );
          break;
      }
  }

  private void badTransition( OperationStatus currentStatus,
                              OperationStatus nextStatus )
  {
    throw new RuntimeException( "Invalid Operation status transtion for op:"
                                     + this+" intended status="+nextStatus );
  }


  /**
    * This method sets the specified StepInfo instance to the _stepInfo member
    * variable, if it has not been set already. Trying to overwrite the
    * _stepInfo instance variable results in a runtime exception. This
    * StepInfo instance is set after the operation has been run. It is
    * a class that contains information about the step's activity, i.e.
    * status, remarks, commands, etc.
    * @param info the op's output StepInfo to set
    */
  public synchronized void setStepInfo(StepInfo info)
  {
   // Set-once, like setCurrentHost; passing null leaves it settable. setStale and setCanceled
   // assign the field directly and bypass this check.
   if(_stepInfo==null)
   {
     _stepInfo = info;
   }
   else
   {
     throw new RuntimeException( "StepInfo should not be set more than once!"
         + _stepInfo +" new intended value "+info );
   }
  }

   /**
    * This method returns this op's _stepInfo instance variable,
    * which is set after the operation has been run. This is
    * a class that contains information about the step's activity, i.e.
    * status, remarks, commands, etc.
    * @returns the op's output StepInfo (a null return means that it was not yet set)
    */
   @Override
   public synchronized StepInfo getStepInfo()
   {
    return _stepInfo;
   }
}

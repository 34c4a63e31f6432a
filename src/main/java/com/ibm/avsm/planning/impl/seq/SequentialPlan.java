package com.ibm.avsm.planning.impl.seq;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.CycleResolution;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.operation.impl.basic.BasicOperation;
import com.ibm.avsm.util.PlanUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.iface.ResilientPlacement;

import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 ** Provides an implementation of a conventional <i>sequential</i>
 ** <code>Plan</code>, comprising <code>Operation</code>'s that are kept in
 ** the order in which they are added and executed in sequential order.
 **
 ** @see com.ibm.avsm.planning.operation.impl.basic.BasicOperation
 */
public class SequentialPlan

	extends		PlanImpl

	implements  Plan
	{

	/**
	 ** A sequential plan is never final.
	 */
	public boolean isFinal()
	{
		// Always false for this class.
		return false;
	}



		private Vector<Operation> _opVector;

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  static class variables

	static
	{
		sCLASS		=	SequentialPlan.class;
		CLASSNAME	=	sCLASS.getSimpleName();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  constructors
	public	SequentialPlan( ResilientPlacement targetPlacement, Context ctx)
	{
		super();

		// Each plan takes the next plan id on construction.
		setNextPlanId();
		_opVector = new Vector<Operation>();

		setContext(ctx);
	}

	/**
	 ** Constructs a <code>SequentialPlan</code> without a context.
	 **
	 ** @param targetPlacement The target placement
	 */
	public	SequentialPlan( ResilientPlacement targetPlacement)
	{
		this(targetPlacement,null);
	}

	/**
	 ** Removes all operations from this plan.
	 */

	public void clear()
		{
		this._opVector.clear();
		}

	/**
	 ** Appends an operation to this plan and links it to the plan; a null
	 ** operation is skipped.
	 */
	public void addOperation( Operation op)
	{
		// Null operations are not stored, so length() counts only non-null ones.
		if ( op == null)
			{
			Dumper.dump("Skipping a null operation");
			return;
			}
		// op must be a BasicOperation; otherwise the cast throws after op is already appended.
		_opVector.add( op);
		((BasicOperation) op).linkToPlan( this);
	}

	@Override
	public String toString()
	{
		return PlanUtil.toString( this);
	}

	/**
	 ** Returns a reference to the linear backing store for <i>Plan</i>
	 ** <i>Operation</i>'s.
	 */

	public List<Operation> getSerializedOperations()
		{
		// Changes made through this list change the plan's order and contents.
		return( _opVector);
		}

	/**
	 ** Return the set of operations currently configured in this plan.
	 */

	@Override
	public Set<Operation> getOperations ()
		{
		// The returned set loses execution order and collapses operations that are equal.
		return new HashSet<Operation>( this._opVector);
		}

	public int length() {
		return _opVector.size();
	}

	public Operation getOperation(int index) throws NoSuchElementException
	{
		// Out-of-range indexes throw NoSuchElementException, with the index as the message.
		if ( index < 0 || index >= _opVector.size())
			{
			throw new NoSuchElementException( "" + index);
			}
		return( _opVector.get( index));
	}

	@Override
	public Set<CycleResolution> getCycleResolutions()
		{

		// Returns null rather than an empty set, so callers must check for null.
		return null;
		}
	}

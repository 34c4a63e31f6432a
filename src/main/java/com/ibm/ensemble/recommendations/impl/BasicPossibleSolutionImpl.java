/*
 * Base class for possible solutions that propose resizing existing hosts or adding new ones to
 * meet demand. A subclass fills _modifiedHosts and _newHosts in buildSoultion, working from the
 * available hosts given at construction. The getters return those sets as they stand, so both stay
 * empty until buildSoultion has run.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ExtendedHostMachine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class BasicPossibleSolutionImpl implements PossibleSolution
{

	protected Set<ExtendedHostMachine>			_newHosts = new HashSet();
	protected Set<ExtendedHostMachine>			_modifiedHosts = new HashSet();
	protected Collection <ExtendedHostMachine>	_availableHosts;
	
	/**
	 * Prefix for the IDs of proposed hosts; the subclass shown appends a running counter to it, so
	 * each generated ID is distinct.
	 */
	protected static String RECOMMENDATION_DUMMY_HOST_PID = new String("new_host_recommendation");

	/**
	 * The constructor has package access, so only subclasses in this package can extend the class.
	 */
	BasicPossibleSolutionImpl(Collection<ExtendedHostMachine> availableHosts)
	{
		_availableHosts = availableHosts;

	}

	/**
	 * @return the existing hosts with their augmented resources
	 */
	public Set<ExtendedHostMachine> getModifiedHostsResources()
	{
		return _modifiedHosts;
	}

	/**
	 * @return the new hosts that are suggested to be added
	 */
	public Set<ExtendedHostMachine> getNewHostsResources()
	{
		return _newHosts;
	}

	public abstract void buildSoultion(Environment env);

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("Possible solution:\n");

		buf.append("Modified hosts: ").append(_modifiedHosts);
		buf.append("New hosts: ").append(_newHosts).append("\n");

		return buf.toString();
	}

}

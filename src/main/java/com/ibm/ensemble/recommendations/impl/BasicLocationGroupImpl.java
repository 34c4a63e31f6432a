package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.BasicLocationGroup;
import com.ibm.ensemble.common.recommendations.iface.GeneralContext;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of VSs with the hosts they may move to, hosts like a fitting one, and the contexts that
 * constrain them. All sets are kept as given.
 */
public class BasicLocationGroupImpl implements BasicLocationGroup
{

	private Set<VirtualEntityID>		_vsSet = null;
	private Set<PhysicalEntityID>	_possibleTargets = null;
	private Set<PhysicalEntityID>	_likeTargets = null;
	private Set<GeneralContext>		_context = null;


	/**
	 * Constructor
	 */
	public BasicLocationGroupImpl(Set<VirtualEntityID> vsSet)
	{
		// This constructor starts with empty, mutable target, like-host and context sets, so those
		// getters never return null here.
		_vsSet = vsSet;
		_possibleTargets = new HashSet<PhysicalEntityID>();
		_likeTargets = new HashSet<PhysicalEntityID>();
		_context = new HashSet<GeneralContext>();
	}
	
	/**
	 * Constructor
	 */
	public BasicLocationGroupImpl(Set<VirtualEntityID> vsSet,
									Set<PhysicalEntityID> possibleTargets,
									Set<PhysicalEntityID> likeTargets,
									Set<GeneralContext> contexts)
	{
		// Each argument is kept as given, including null.
		_vsSet = vsSet;
		_possibleTargets = possibleTargets;
		_likeTargets = likeTargets;
		_context = contexts;
	}

	/**
	 * Get the context that defines constraints between Hosts and the contained VS.
	 * @return Set of the contexts of this group.
	 */
	public Set<GeneralContext> getContext()
	{
		return _context;
	}

	/**
	 * Get the possible targets for the specified VS
	 * @return IDs of possible hosts
	 */
	public Set<PhysicalEntityID> getPossibleTargetHostsID()
	{
		return _possibleTargets;
	}

	/**
	 * Returns the specified VsId for the specified location group
	 * @return set of vs ids
	 */
	public Set<VirtualEntityID> getVSID()
	{
		return _vsSet;
	}

	/**
	 * Get the like hosts that were found to be suited for the specified VS
	 * @return hostIDs
	 */
	public Set<PhysicalEntityID> getlikeHostsID()
	{
		return _likeTargets;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("group vsIds=");

		// Throws NullPointerException when the VS set is null.
		buf.append(_vsSet.toString());
		buf.append(" context= ").append(_context).append("\n");
		buf.append("possible targets= ").append(_possibleTargets).append("\n");
		buf.append("like targets= ").append(_likeTargets).append("\n");

		return buf.toString();
	}

}

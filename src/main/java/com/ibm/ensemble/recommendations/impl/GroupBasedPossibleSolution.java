package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.BasicLocationGroup;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.LocationGroupExclusion;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAMultiCoreHostMachine;
import com.ibm.vrps.util.EnvUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * First adds one new host for each unique set of HA like hosts. Then, for each location group and
 * each of its exclusions, it enlarges the first suitable available host or proposes a new one.
 */
public class GroupBasedPossibleSolution extends BasicPossibleSolutionImpl
{
	
	private Collection<LocationGroup> _groups;
	private Collection<LocationGroup> _haGroups;
	
	/**
	 * Static and shared by all instances. Each groupRequirements call takes the next number, so
	 * dummy IDs run new_host_recommendation0, 1, 2 across the process.
	 */
	private static int genHostID = 0;

	static final Class<GroupBasedPossibleSolution> sCLASS = GroupBasedPossibleSolution.class;
	static final String CLASSNAME = sCLASS.getName();
	static Logger sLOGGER = Logger.getLogger("vsilogger");

	
	

	/**
	 * Constructor
	 * @param hosts
	 * @param groups
	 * @param haGroups
	 */
	public GroupBasedPossibleSolution(Collection<ExtendedHostMachine> hosts, Collection<LocationGroup> groups , Collection<LocationGroup> haGroups)
	{
		super(hosts);
		_groups = groups;
		_haGroups = haGroups;
	}
	
	/**
	 * @param group
	 * @return Aggregated requirement for the specified VS subset
	 */
	private SAMultiCoreHostMachine groupRequirements(BasicLocationGroup group, Environment env)
	{
		Set<VirtualEntityID> groupVes = group.getVSID();
		// A placeholder host built from the group's total VS reservation and its vCPU reservation
		// and strength figures.
		return new SAMultiCoreHostMachine(EnvUtil.stringToPEID(RECOMMENDATION_DUMMY_HOST_PID.concat(String.valueOf(genHostID++))),
													   RecommendationUtils.getTotalVSReservation(env, groupVes),
													   Long.valueOf(RecommendationUtils.getMaxVCPUReservation(env, groupVes)),
													   Long.valueOf(RecommendationUtils.getMaxVCPUStrength(env, groupVes)));
	}

	/**
	 * Build the possible solution
	 */
	@Override
	public void buildSoultion(final Environment env)
	{
		final String METHOD = "buildSoultion";

		// Orders larger total capacity first. A host that is neither higher than nor equal to the
		// other counts as smaller.
		Comparator<ExtendedHostMachine> hostMachineComperator = new Comparator<ExtendedHostMachine>()
		{
			@Override
			public int compare(ExtendedHostMachine host1, ExtendedHostMachine host2)
			{
				ResourceValues selfResources = host1.getTotalCapacity();
				ResourceValues otherResources = host2.getTotalCapacity();


				if (selfResources.higherThan(otherResources))
				{
					return -1;
				}
				else if (selfResources.equals(otherResources))
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
		};

		ArrayList<ExtendedHostMachine> hosts = new ArrayList(_availableHosts);
		TreeMap<VirtualEntityID, ExtendedHostMachine> dissmissedVs = new TreeMap(hostMachineComperator);

		List<SAMultiCoreHostMachine> hostReq = new ArrayList();
		List<BasicLocationGroup> hostReqLocationGroup = new ArrayList<BasicLocationGroup>();

		//Calculate group requirements
		for (LocationGroup group : _groups)
		{
			// Each group is followed directly by its exclusions. hostReq is filled in the same
			// order, so index i in both lists refers to the same subset.
			hostReqLocationGroup.add(group);
			for (LocationGroupExclusion exclusion: group.getExclusions())
			{
				hostReqLocationGroup.add(exclusion);
			}
		}

		//calc requirements for each subset
		for (BasicLocationGroup group : hostReqLocationGroup)
		{
			hostReq.add(groupRequirements(group,env) );
		}


		// HA hosts are always new. They take no host out of the candidate list used below.
		_newHosts.addAll(buildHASolution(env, _haGroups));

		for (int groupIndex = 0; groupIndex < hostReqLocationGroup.size(); groupIndex++)
		{
			SAMultiCoreHostMachine groupReq = hostReq.get(groupIndex);
			BasicLocationGroup group = hostReqLocationGroup.get(groupIndex);
			sLOGGER.info(METHOD + " looking for a host that suit location group " + group.toString()
					+ " , with aggregating demands: " + groupReq.toString() );
			
			boolean hostFound = false;
			// Starts from the group's vCPU demand and is raised to the host's own count when that
			// is larger, so a modified host never loses vCPUs.
			long vcpuCount = groupReq.getTotalVCPUCapacity();
			ExtendedHostMachine host = null;
			Iterator<ExtendedHostMachine> iter = hosts.iterator();
			// The loop must end right after a match. The host is removed from the list rather than
			// through the iterator, so another next() would throw ConcurrentModificationException.
			while( iter.hasNext() && !hostFound)
			{
				host = iter.next();
				if(validHost(host, group, groupReq))
				{
					sLOGGER.info(METHOD + " Valid host was found for location group " + group.toString()
							+ " , with aggregating demands: " + groupReq.toString() + "host to be modified: " + host.toString());
					
					hostFound = true;
					ResourceValues AugmentResources = host.getTotalCapacity().augmentToFit(groupReq.getTotalCapacity());
					
					//Keep the larger vCPU count
					if (host.getTotalVCPUCapacity() > vcpuCount)
					{
						vcpuCount = host.getTotalVCPUCapacity();
					}
					
					_modifiedHosts.add(new SAMultiCoreHostMachine((PhysicalEntityID) host.getID(),
							AugmentResources , vcpuCount , host.getVCPUStrength()));
					
					// Each existing host is modified at most once, so later groups cannot add
					// their demand to it.
					hosts.remove(host);
				}
			}
			
			// no valid host was found, suggest a new one
			if (!hostFound)
			{
				// A like host wins over a possible target when both sets are non-empty. When both
				// are empty, the new host has no like host.
				PhysicalEntityID likePhId = null;
				if (!group.getPossibleTargetHostsID().isEmpty())
				{
					likePhId = group.getPossibleTargetHostsID().iterator().next();
				}
				if (!group.getlikeHostsID().isEmpty())
				{
					likePhId = group.getlikeHostsID().iterator().next();
				}

				// Each host proposed here takes the numbered ID of its group's requirement.
				SAMultiCoreHostMachine newHost = new SAMultiCoreHostMachine((PhysicalEntityID) groupReq.getID(),
								groupReq.getTotalCapacity(),
								vcpuCount,
								groupReq.getVCPUStrength(),
								likePhId);

				_newHosts.add(newHost);
			}
		}
	}

	/**
	 * 
	 * @param group
	 * @return new hosts required for the HA groups
	 */
	private Collection<? extends ExtendedHostMachine> buildHASolution(Environment env, Collection<LocationGroup> group)
	{

		// One entry per HA group, in the iteration order of the collection.
		List<Set<PhysicalEntityID>> HACompatibleHostPerGroup = new ArrayList<Set<PhysicalEntityID>>();

		Iterator haGroupIter = group.iterator();

		while(haGroupIter.hasNext()){
			BasicLocationGroup hagroup = (LocationGroup) haGroupIter.next();
			HACompatibleHostPerGroup.add(hagroup.getlikeHostsID());
		}

		//Calculate unique host ID suits
		List<Set<PhysicalEntityID>> uniqueHosts = RecommendationUtils.calcUniqueHosts(new ArrayList<Set<PhysicalEntityID>>(HACompatibleHostPerGroup));

		List<SAMultiCoreHostMachine> HAHostReq = new ArrayList<SAMultiCoreHostMachine>(uniqueHosts.size());
		
		//Init list (Lazy for later access by set)
		for(int uniqueIndex = 0 ;uniqueIndex < uniqueHosts.size() ; uniqueIndex++) {
			// Filled with nulls so that set(uniqueIndex) can be used below.
			HAHostReq.add(null);
		}
		
		Iterator<LocationGroup> groupIter = group.iterator();
		
		while(groupIter.hasNext()) {
				LocationGroup groupLocation = groupIter.next();
		
			for(int uniqueIndex = 0 ;uniqueIndex < uniqueHosts.size() ; uniqueIndex++) {
				// A group adds to every unique host set that its like hosts fully contain.
				if(groupLocation.getlikeHostsID().containsAll(uniqueHosts.get(uniqueIndex))) {
					//requirements for group
					SAMultiCoreHostMachine groupReq = groupRequirements(groupLocation, env);
				
					//Aggregate with HA locations sharing the same host.
					groupReq.augmentToFit(HAHostReq.get(uniqueIndex));
				
					// Keeps the latest group requirement, merged with what was stored before,
					// under this unique index.
					HAHostReq.set(uniqueIndex, groupReq);
				}
			}
		}
		
		
		for(int hostIndex = 0 ; hostIndex < HAHostReq.size() ; hostIndex++) {
			// Takes the like host from the unique host set with the same index, which must not be
			// empty.
			HAHostReq.get(hostIndex).setLike(uniqueHosts.get(hostIndex).iterator().next());
		}

		return HAHostReq; 
	}

	/**
	 *
	 * @param host
	 * @param group
	 * @param groupReservation
	 * @return true - in case the host is a possible target and its vCPU strength covers the requirement
	 */
	private boolean validHost(ExtendedHostMachine host, BasicLocationGroup group, ExtendedHostMachine groupReservation)
	{
		// Only listed possible targets qualify. Capacity is not compared because the chosen host
		// is enlarged to fit.
		if(group.getPossibleTargetHostsID().contains(host.getID())) {
			// verify vCPU strength fits
			return groupReservation.getVCPUStrength() <= host.getVCPUStrength();
		}

		return false;
	
	
	}


}

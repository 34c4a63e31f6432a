package com.ibm.vrps.standalone.util;

import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAHostCapacityViolation;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers that check summed placement allocations on a PE against its total capacity, less
 * any residual reservations, and report overloads.
 */
public class CapacityChecker {
	
	
	/**
	 * Whether the accumulated requirements on the PE exceeds its capacity
	 * @param peID - the ID of the PE
	 * @param env - the environment
	 * @return true - if exceeds; false - otherwise
	 */
	public static boolean exceedsCapacity(PhysicalEntityID peID, Environment env) {
		ResourceValues capacity = env.getPhysicalConfiguration().getPE(peID).getTotalCapacity();
		return exceedsCapacity(peID, capacity, env);
	}
	
	
	/**
	 * Validate the capacity of the specified PEID by applying the given environment. Without any residuals.
	 * @param peID
	 * @param env
	 * @throws InvalidPlacementException
	 */
	public static void validateSingleHostCapacity(PhysicalEntityID peID, Environment env) throws InvalidPlacementException {
		validateSingleHostCapacity(peID, env, new ResourceValues());
	}
	
	/**
	 * Validate the capacity of the specified PEID by applying the given environment.
	 * @param peID
	 * @param env
	 * @param residuals
	 * @throws InvalidPlacementException
	 */
	public static void validateSingleHostCapacity(PhysicalEntityID peID, Environment env, ResourceValues residuals) throws InvalidPlacementException {
		ResourceValues capacity = env.getPhysicalConfiguration().getPE(peID).getTotalCapacity();
		// A null residuals skips the reservation step entirely. An empty ResourceValues passes
		// through the subtraction instead.
		if(residuals != null){
			capacity = capacity.subtract(residuals);
			// When the reserved residuals alone exceed the host's capacity, this throws before any
			// placed allocation is looked at. The violation still names every VE placed on the
			// host.
			if(!capacity.noNegative()){
				Set<HostCapacityViolation> theList = computeHostCapacityViolationSet(env, peID);
				throw new InvalidPlacementException(env.getPlacement(), env, null, theList, null, null, null);
			}
		}
		// The check runs against the capacity already reduced by residuals, not against the host's
		// total capacity.
		if(exceedsCapacity(peID, capacity, env.getPlacement())) {
			Set<HostCapacityViolation> theList = computeHostCapacityViolationSet(env, peID);
			throw new InvalidPlacementException(env.getPlacement(), env, null, theList, null, null, null);
		}
		
	}
	
	/**
	 * Behaves the same as the two-argument validateSingleHostCapacity, with empty residuals.
	 */
	public static void validateExtendedSingleHostCapacity(PhysicalEntityID peID, Environment env) throws InvalidPlacementException{
		validateSingleHostCapacity(peID, env, new ResourceValues());
	}
	
	
	
	private static Set<HostCapacityViolation> computeHostCapacityViolationSet(
			Environment env, PhysicalEntityID peID) {
		Set<HostCapacityViolation> theList = new HashSet<HostCapacityViolation>();
		Set<PlacementElement> pels = (env.getPlacement().getPlacementElementsByPE(peID));
		Set<VirtualEntityID> veIdSet = new HashSet<VirtualEntityID>();
		for(PlacementElement nextPel : pels){
			veIdSet.add(nextPel.getVEID());
		}
		// The result always holds exactly one violation: this host together with all VEs placed on
		// it, which may be an empty set.
		theList.add(new SAHostCapacityViolation(peID, veIdSet));
		return theList;
	}

	
	/**
	 * Whether the accumulated requirements on the PE exceeds its capacity
	 * @param peID - the ID of the PE
	 * @param capacity - the capacity of the PE
	 * @param env - the environment
	 * @return true - if exceeds; false - otherwise
	 */
	public static boolean exceedsCapacity(PhysicalEntityID peID, ResourceValues capacity, Environment env) {
		return exceedsCapacity(peID, capacity, env.getPlacement());
	}
	
	

	/**
	 * Whether the accumulated requirements on the PE exceeds the given capacity
	 * @param peID - the ID of the PE
	 * @param capacity - the capacity of the PE
	 * @param pl - the placement
	 * @return true - if exceeds; false - otherwise
	 */
	public static boolean exceedsCapacity(PhysicalEntityID peID, ResourceValues capacity, Placement pl) {
		Set<PlacementElement> pels = pl.getPlacementElementsByPE(peID);
		for(PlacementElement pel : pels) {
			// Each allocation is subtracted from what remains, so the first element that drives
			// any component below zero returns true at once. For example, capacity 10 with
			// allocations 4, 5, 3 leaves 6, then 1, then -2, so the third one trips it.
			capacity = capacity.subtract(pel.getAllocation());
			if(!capacity.noNegative()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sum the requirements of the PELs on a PE
	 * @param peID - the ID of the PE
	 * @param pl - the placement
	 * @return the total placement requirements
	 */
	public static ResourceValues totalPlacedRequirements(PhysicalEntityID peID, Placement pl) {
		ResourceValues sum = new ResourceValues();
		Set<PlacementElement> pels = pl.getPlacementElementsByPE(peID);
		for(PlacementElement pel : pels) {
			sum = sum.add(pel.getAllocation());
		}
		return sum;
	}
	
	public static ResourceValues totalPlacedRequirements(PhysicalEntityID peID, Placement pl, AdviceRepository ar){
		ResourceValues sum = new ResourceValues();
		Set<PlacementElement> pels = pl.getPlacementElementsByPE(peID);
		for(PlacementElement pel : pels) {
			sum = sum.add(pel.getAllocation());
		}
		// Residuals are summed over the VEs placed on peID only.
		ResourceValues residuals = SAAdviceUtil.getTotalResidualCapacity(EnvUtil.placedVEsOf(pl, peID), ar);
		sum = sum.add(residuals);
		return sum;
	}

	/**
	 * Sum the requirements of the PELs on a PE
	 * @param peID - the ID of the PE
	 * @param env - the environment
	 * @return the total placement requirements
	 */
	public static ResourceValues totalPlacedRequirements(PhysicalEntityID peID, Environment env) {
		return totalPlacedRequirements(peID, env.getPlacement());
	}
	
	/**
	 * The capacity of the given PE minus the sum of the placement requirements on it
	 * @param peID - the ID of the given PE
	 * @param env - the environment
	 * @return the differences of capacity and sum
	 */
	public static ResourceValues currentExcess(PhysicalEntityID peID, Environment env) {
		ResourceValues capacity = env.getPhysicalConfiguration().getPE(peID).getTotalCapacity();
		// Negative components mean overload and positive ones mean headroom. For example, capacity
		// 8 with 10 placed gives -2.
		return capacity.subtract(totalPlacedRequirements(peID, env));
	}
	
	/**
	 * The overloaded HPEs with their excesses
	 * @param env
	 * @return
	 */
	public static String excessReport(Environment env) {
		StringBuffer sb = new StringBuffer();
		StringBuffer excessSB = new StringBuffer();
		int exCount = 0;
		Set<PhysicalEntityID> peIDSet = (EnvUtil.allPEIDs(env.getPhysicalConfiguration()));
		for(PhysicalEntityID peID : peIDSet) {
			ResourceValues excess = currentExcess(peID, env);
			if(!excess.noNegative()) {
				excessSB.append("\tPE: " + peID + "Resource Excess: " + excess + "\n");
				exCount++;
			}
		}
		// The count line is always written, so a report with no overloaded hosts reads "0
		// Overloaded HMs".
		sb.append("" + exCount + " Overloaded HMs\n");
		if(exCount > 0) {
			sb.append(excessSB);
		}
		return sb.toString();
	}
	
	/**
	 * The overloaded HPE IDs
	 * @param peIDSet
	 * @param env
	 * @return
	 */
	public static Set<PhysicalEntityID> findExceededHosts(Set<PhysicalEntityID> peIDSet, Environment env) {
		Set<PhysicalEntityID> exSet = new HashSet<PhysicalEntityID>();
		for(PhysicalEntityID peID : peIDSet) {
			if(exceedsCapacity(peID, env)) {
				exSet.add(peID);
			}
		}
		// When no host exceeds its capacity this returns null rather than an empty set, so callers
		// must check for null.
		if(exSet.size() > 0 ) {
			return exSet;
		}
		else {
			return null;
		}
	}
	
	public static Set<PhysicalEntityID> findExceededHosts(Environment env){
		return findExceededHosts(EnvUtil.allPEIDs(env.getPhysicalConfiguration()), env);
	}
	
	public static void validateHostsCapacities(Environment proposedEnv, AdviceRepository ar, Set<PhysicalEntityID> validateHostSet) throws InvalidPlacementException{
		Set<HostCapacityViolation> invSet = new HashSet<HostCapacityViolation>();
			// Every host in the set is checked before anything is thrown, so the single exception
			// carries the violations of all failing hosts. An empty set never throws.
			for(PhysicalEntityID peID : validateHostSet){
				Set<PlacementElement> hostPels = proposedEnv.getPlacement().getPlacementElementsByPE(peID);
				Set<VirtualEntityID> veIds = new HashSet<VirtualEntityID>(); 
				for(PlacementElement pel : hostPels){
					veIds.add(pel.getVEID());
				}
				// The residuals are the host's own residual plus the residuals of the VEs
				// currently placed on it.
				ResourceValues hostResiduals = SAAdviceUtil.getResidualCapacity(peID, ar);
				ResourceValues vsesResiduals = SAAdviceUtil.getTotalResidualCapacity(veIds, ar);
				ResourceValues totalResiduals = new ResourceValues();
				totalResiduals = totalResiduals.add(hostResiduals);
				totalResiduals = totalResiduals.add(vsesResiduals);
				try {
					validateSingleHostCapacity(peID, proposedEnv, totalResiduals);
				}
				catch (InvalidPlacementException e) {
					invSet.addAll(e.getHostCapacityViolations());
				}
			}
		if(invSet.size()>0){			
			throw new InvalidPlacementException(proposedEnv.getPlacement(), proposedEnv, null, invSet, null, null, null);
		}
	}
	
}

package com.ibm.vrps.placement.ha.iface;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.exceptions.ShadowCapacityException;
import com.ibm.vrps.placement.ha.exceptions.ShadowException;

import java.util.HashMap;
import java.util.Set;

/** Represents a shadow for a set of covered VEs. Keeps track
 * of the total and used resource capacities of the shadow,
 * of anti-collocated VEs and anti-located hosts, and of a set
 * of tested VEs.
 */
public interface ShadowVE {

	/**
	 * Constant shared by every ShadowVE implementation.
	 */
	public static final double SHADOW_CREATION_THRESHOLD = 1000.0;

	/** updates this shadow VE to include the supplied resource reservation in a channel. If
	 * any of the total capacities in the supplied rv result less than the used capacity an
	 * exception is thrown
	 * @param rv
	 */
	public abstract void augmentShadowReservation(ResourceValues rv) throws ShadowCapacityException;

	/** @param shadow to be merged with this one. */
	public abstract void mergeWithShadow(ShadowVE shadow) throws ShadowException;
	
	public abstract ResourceValues getTotalCapacities();

	public abstract ResourceValues getUsedCapacities();

	public abstract Set<VirtualEntityID> getCoveredSet();
	
	public abstract HashMap<PhysicalEntityID,Set<VirtualEntityID>> getCoveredSetMap();

	public abstract Set<VirtualEntityID> getAntiCollocationSet() ;

	public abstract Set<PhysicalEntityID> getAntiLocatedHosts();
	
	/** Uses the VE ID to associate a fitness cost
	 * @param veId
	 * @return double
	 */
	public abstract double getFitnessCost(VirtualEntityID veId);
	
	public abstract Environment getEnv();
	
	public abstract AdviceRepository getAdviceRepository();
	
	/**
	 * The tested set is temporary until makeTestedSetPermanent is called; resetTestedSet discards
	 * it.
	 */
	public abstract void addTestedVE(VirtualEntityID veID);
	
	public abstract void resetTestedSet();
	
	public abstract Set<VirtualEntityID> getTestedSet();
	
	public abstract void makeTestedSetPermanent();
	
	public abstract ResourceValues getMaxShadowSize();
	
	/**
	 * Advice elements that express this shadow's constraints.
	 */
	public abstract Set<? extends AdviceElement> generateAEs();
	
	public abstract String getId();
		
}

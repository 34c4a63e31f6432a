package com.ibm.vrps.placement.ha.iface;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiColocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiLocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowCapacityException;

import java.util.Set;

/**
 * Space on one PE used to hold evacuated VEs.
 */
public interface EvacuationSpace {

	/** @return the related PE object */
	public abstract PhysicalEntity getAssociatedPE();

	/** @return true if the supplied VE fits into the evacSpace space */
	public abstract boolean fits(VirtualEntityID veId, ResilientPlacement rPlac, AdviceRepository ar);

	/** Reserves part of the space for the supplied VE */
	public  abstract void place(VirtualEntityID veId, AdviceRepository ar, Placement allocatedPlacement)
			throws ShadowCapacityException, ShadowAntiLocationException, ShadowAntiColocationException;

	/** releases previously reserved space for the supplied VE */
	public abstract boolean unplace(VirtualEntityID veId, Set<AdviceElement> aes, Environment env);

	/**
	 * VEs currently reserved in this space.
	 */
	public abstract Set<VirtualEntityID> placedVEs();

}

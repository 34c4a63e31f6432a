package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.ensemble.common.context.EvacuationContext;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.hcup.util.Reference;
import com.ibm.vrps.ae.iface.AdviceElement;

import java.util.Set;

/**
 * Checks a placement against the environment's capacity and the given advice. Each method throws
 * InvalidPlacementException carrying the violations it found.
 */
public interface ValidationEngine {

	/**
	 * Returns the VEs to unencapsulate so the evacuation placement becomes valid (empty when it
	 * is valid as it stands).
	 */
	Set<VirtualEntityID> validateEvacPlacement(EvacuationContext planContext,
			Placement p, Environment env, Reference<AdviceRepository> arRef,
			boolean allowUnencapsulation, boolean hardOnly,
			boolean fullValidation) throws InvalidPlacementException;

	void validatePlacement(Context planContext, Placement targetPlacement,
			Environment fullEnv, AdviceRepository ar, boolean hardOnly,
			boolean fullValidation) throws InvalidPlacementException;

	void validatePlacementByAdviceElements(Placement p, Environment env,
			Set<AdviceElement> aes, boolean hardOnly)
			throws InvalidPlacementException;
}

package com.ibm.vrps.iface;

/**
 * A placement that can be changed. With mayHaveBeenDone set, a change that was already made is
 * not an error.
 */
public interface ProjectablePlacement extends Placement {

	/**
	 * @return the element of the virtual entity when it sits on the given physical entity, else
	 *         null
	 */
	PlacementElement getPlacementElementByPEandVE(PhysicalEntityID peID, VirtualEntityID veID);

	void addPlacementElement(PlacementElement pel, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementAlreadyExistsException;

	void removePlacementElement(PlacementElement pel, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementDoesNotExistException;
}

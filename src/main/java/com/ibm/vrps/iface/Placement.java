package com.ibm.vrps.iface;

import java.util.Set;

/**
 * Where virtual entities are placed; each virtual entity has at most one element.
 */
public interface Placement {

	Set<PlacementElement> getPlacementElements();

	Set<PlacementElement> getPlacementElementsByPE(PhysicalEntityID peID);

	PlacementElement getVEPlacementElement(VirtualEntityID veID);

	Set<VirtualEntityID> getPlacedVEIDs();
}

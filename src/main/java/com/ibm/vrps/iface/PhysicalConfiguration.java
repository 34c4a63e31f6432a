/*
 * Holds an environment's physical entities and looks one up by id.
 */
package com.ibm.vrps.iface;

import java.util.Set;

public interface PhysicalConfiguration {

	Set<PhysicalEntity> getAllPEs();

	PhysicalEntity getPE(PhysicalEntityID peID);
}

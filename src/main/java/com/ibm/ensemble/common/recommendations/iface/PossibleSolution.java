package com.ibm.ensemble.common.recommendations.iface;

import com.ibm.vrps.iface.ExtendedHostMachine;

import java.util.Set;

/**
 * One way to add resources: hosts to extend and hosts to add.
 */
public interface PossibleSolution {

	/**
	 * @return the existing hosts, with their resources extended
	 */
	Set<ExtendedHostMachine> getModifiedHostsResources();

	/**
	 * @return the hosts to add
	 */
	Set<ExtendedHostMachine> getNewHostsResources();
}

package com.ibm.vrps.iface;

/**
 * A virtual configuration that can be changed. With mayHaveBeenDone set, a change that was
 * already made is not an error.
 */
public interface ProjectableVirtualConfiguration extends VirtualConfiguration {

	void addVirtualEntity(VirtualEntity ve, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementAlreadyExistsException;

	void removeVirtualEntity(VirtualEntity ve, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementDoesNotExistException;

	void addVirtualEntityGroup(VirtualEntityGroup veg, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementAlreadyExistsException;

	void removeVirtualEntityGroup(VirtualEntityGroup veg, boolean mayHaveBeenDone)
			throws ProjectableEnvironment.ElementDoesNotExistException;
}

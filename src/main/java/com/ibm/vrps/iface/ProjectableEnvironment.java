package com.ibm.vrps.iface;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.ensemble.common.exceptions.StaleOperationException;

/**
 * An environment copy onto which the impact of operations can be applied.
 */
public interface ProjectableEnvironment extends Environment {

	/**
	 * Thrown when an element to add is already there.
	 */
	class ElementAlreadyExistsException extends Exception {

		private static final long serialVersionUID = 1L;

		public ElementAlreadyExistsException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when an element to remove is not there.
	 */
	class ElementDoesNotExistException extends Exception {

		private static final long serialVersionUID = 1L;

		public ElementDoesNotExistException(String message) {
			super(message);
		}
	}

	@Override
	ProjectableVirtualConfiguration getVirtualConfiguration();

	@Override
	ProjectablePhysicalConfiguration getPhysicalConfiguration();

	@Override
	ProjectablePlacement getPlacement();

	/**
	 * Applies the changes the operation makes when it completes.
	 * 
	 * @throws StaleOperationException when the operation no longer fits this environment
	 */
	void applyOperationImpact(Operation op) throws StaleOperationException;

	/**
	 * Applies what the operation holds while it runs: the resources of both its source and its
	 * target.
	 */
	void applyWorstCaseOperationImpact(Operation op) throws WorstCaseOperationException;
}

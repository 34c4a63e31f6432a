package com.ibm.ensemble.common.exceptions;

import com.ibm.avsm.planning.iface.IJobContext;

import java.util.Set;

/**
 * Several operations can no longer be applied; the message lists the failure of each.
 */
public class StaleOperationSetException extends PlacementServiceException {

	private static final long serialVersionUID = 1L;

	public StaleOperationSetException(Set<StaleOperationException> staleOperationExceptions) {
		super(describe(staleOperationExceptions));
	}

	/**
	 * @param traceFFDC whether to log the new exception at once, with the job it happened in
	 */
	public static StaleOperationSetException buildStaleOperationSetException(IJobContext jobContext,
			Set<StaleOperationException> staleOperationExceptions, boolean traceFFDC) {
		return StalePlanException.trace(jobContext, new StaleOperationSetException(staleOperationExceptions),
				traceFFDC);
	}

	private static String describe(Set<StaleOperationException> staleOperationExceptions) {
		StringBuilder sb = new StringBuilder(staleOperationExceptions.size() + " stale operations:");
		for (StaleOperationException nextSoe : staleOperationExceptions) {
			sb.append("\n ").append(nextSoe.getMessage());
		}
		return sb.toString();
	}
}

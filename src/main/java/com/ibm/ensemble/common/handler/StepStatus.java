package com.ibm.ensemble.common.handler;

/**
 * How a step of a plan ended when it did not run to its end.
 */
public enum StepStatus {
	/** The step was cancelled while its plan ran. */
	INTERRUPTED,
	/** The step no longer fits the environment and will not run. */
	STALE
}

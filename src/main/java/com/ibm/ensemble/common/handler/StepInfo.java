package com.ibm.ensemble.common.handler;

/**
 * What happened to a step of a plan when it was run.
 */
public interface StepInfo {

	StepStatus getStatus();
}

package com.ibm.ensemble.common.handler;

import com.ibm.avsm.planning.iface.Operation;

import java.util.Vector;

/**
 * The step information of an operation: its status and the remarks made about it. The operation
 * holds its step information, so the information does not keep the operation.
 */
public class SAStepInfo implements StepInfo {

	private final StepStatus _status;
	private final Vector<String> _remarks;

	public SAStepInfo(Operation step, StepStatus status, Vector<String> remarks) {
		_status = status;
		_remarks = remarks;
	}

	@Override
	public StepStatus getStatus() {
		return _status;
	}

	/**
	 * Does not print the operation: the operation prints its step information.
	 */
	@Override
	public String toString() {
		return "StepInfo[" + _status + (_remarks.isEmpty() ? "" : ", remarks=" + _remarks) + "]";
	}
}

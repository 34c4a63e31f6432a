package com.ibm.ensemble.common.handler;

public interface StepInfo {
}

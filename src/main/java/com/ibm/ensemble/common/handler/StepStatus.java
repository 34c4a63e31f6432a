package com.ibm.ensemble.common.handler;

public enum StepStatus {
  INTERRUPTED, STALE
}

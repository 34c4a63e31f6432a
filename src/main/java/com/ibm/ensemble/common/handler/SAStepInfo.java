package com.ibm.ensemble.common.handler;

public class SAStepInfo {
}

package com.ibm.ensemble.common.context;

public class CheckComplianceContext {
}

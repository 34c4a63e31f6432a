package com.ibm.ensemble.common.powermemory;

public class PowerOverheadEstimator {
}

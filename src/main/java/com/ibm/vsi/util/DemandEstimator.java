package com.ibm.vsi.util;

public class DemandEstimator {
}

package com.ibm.ensemble.common.recommendations.iface;

public class AddResourcesRecommendation {
}

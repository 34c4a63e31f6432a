package com.ibm.ensemble.common.placementoptimizer.pubint;

public interface IPlacementOptimizerService {
}

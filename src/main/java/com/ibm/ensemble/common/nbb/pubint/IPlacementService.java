package com.ibm.ensemble.common.nbb.pubint;

public interface IPlacementService {
}

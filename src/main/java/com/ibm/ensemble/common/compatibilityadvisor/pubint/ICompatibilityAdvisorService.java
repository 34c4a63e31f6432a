package com.ibm.ensemble.common.compatibilityadvisor.pubint;

public interface ICompatibilityAdvisorService {
}

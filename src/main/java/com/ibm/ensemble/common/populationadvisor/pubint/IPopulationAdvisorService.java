package com.ibm.ensemble.common.populationadvisor.pubint;

public interface IPopulationAdvisorService {
}

package com.ibm.ensemble.common.aefs.pubint;

public interface IAdviceElementFactoryService {
}

package com.ibm.ensemble.common.context;

public interface EnsembleContext {
}

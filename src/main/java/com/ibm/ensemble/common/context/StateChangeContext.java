package com.ibm.ensemble.common.context;

public interface StateChangeContext {
}

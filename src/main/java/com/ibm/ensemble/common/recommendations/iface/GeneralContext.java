package com.ibm.ensemble.common.recommendations.iface;

public interface GeneralContext {
}

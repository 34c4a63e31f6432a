package com.ibm.ws.xd.placement.interfaces;

public interface UtilityFunction {
}

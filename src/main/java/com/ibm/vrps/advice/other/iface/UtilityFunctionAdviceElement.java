package com.ibm.vrps.advice.other.iface;

public interface UtilityFunctionAdviceElement {
}

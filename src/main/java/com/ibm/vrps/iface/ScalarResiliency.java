package com.ibm.vrps.iface;

public interface ScalarResiliency {
}

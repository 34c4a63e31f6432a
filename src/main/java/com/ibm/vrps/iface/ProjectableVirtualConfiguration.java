package com.ibm.vrps.iface;

public interface ProjectableVirtualConfiguration {
}

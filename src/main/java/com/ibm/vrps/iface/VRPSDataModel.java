package com.ibm.vrps.iface;

public interface VRPSDataModel {
}

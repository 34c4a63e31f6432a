package com.ibm.vrps.iface;

/**
 * Power data of a host, passed through energy advice unread.
 */
public interface IHostPowerData {
}

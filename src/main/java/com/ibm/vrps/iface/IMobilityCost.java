package com.ibm.vrps.iface;

/**
 * The cost of moving a virtual entity, passed through mobility advice unread.
 */
public interface IMobilityCost {
}

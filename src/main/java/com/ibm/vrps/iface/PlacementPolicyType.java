/*
 * Placement policies; PERFORMANCE_ONLY is the only value defined.
 */
package com.ibm.vrps.iface;

public enum PlacementPolicyType {
  PERFORMANCE_ONLY
}

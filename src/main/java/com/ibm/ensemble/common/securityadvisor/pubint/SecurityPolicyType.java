package com.ibm.ensemble.common.securityadvisor.pubint;

public enum SecurityPolicyType {
  ISOLATE_PHYSICAL
}

package com.ibm.vrps.iface;

public enum AdviceRigorType {
  REQUIRE, WANT
}

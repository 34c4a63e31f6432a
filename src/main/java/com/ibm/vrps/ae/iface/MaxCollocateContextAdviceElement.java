package com.ibm.vrps.ae.iface;

public interface MaxCollocateContextAdviceElement {
}

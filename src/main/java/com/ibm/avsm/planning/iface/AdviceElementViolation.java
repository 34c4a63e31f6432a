/*
 * Pairs one broken advice element with the virtual entities involved; the hard and soft
 * subinterfaces give its rigor.
 */
package com.ibm.avsm.planning.iface;

import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Set;

/**
 * A placement breaks an advice element.
 */
public interface AdviceElementViolation {

  AdviceElement getViolatedAdviceElement();

  Set<VirtualEntityID> getVirtualEntityIDs();
}

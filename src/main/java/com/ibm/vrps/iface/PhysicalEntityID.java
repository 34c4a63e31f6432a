/*
 * Marks a general id as naming a physical entity; adds nothing.
 */
package com.ibm.vrps.iface;

public interface PhysicalEntityID extends GeneralID {
}

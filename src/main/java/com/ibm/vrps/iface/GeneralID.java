package com.ibm.vrps.iface;

/**
 * Identity of an element of the model. Implementations compare by value and print as the id
 * string.
 */
public interface GeneralID {
}

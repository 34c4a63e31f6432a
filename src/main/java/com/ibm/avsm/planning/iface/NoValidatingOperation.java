package com.ibm.avsm.planning.iface;

/**
 * Marks operations that need no placement validation and hold no resource reservation.
 */
public interface NoValidatingOperation extends Operation {
}

package com.ibm.vrps.ae.iface;

import java.util.Set;

/**
 * At most a given number of virtual entities of the named contexts may share a physical entity.
 */
public interface MaxCollocateContextAdviceElement extends AdviceElement {

	Set<String> getContexts();

	int getMaxAllowedInstances();
}

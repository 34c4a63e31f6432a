package com.ibm.vrps.ae.iface;

import java.util.Set;

/**
 * Virtual entities of the named contexts may not share a physical entity with those of the disallowed contexts.
 */
public interface MayNotCollocateContextAdviceElement extends AdviceElement {

	Set<String> getContexts();

	Set<String> getDisallowedContexts();
}

package com.ibm.vrps.ae.iface;

import java.util.Set;

/**
 * Virtual entities of the named contexts may share a physical entity only with those of the allowed contexts.
 */
public interface MayCollocateContextAdviceElement extends AdviceElement {

	Set<String> getContexts();

	Set<String> getAllowedContexts();
}

package com.ibm.ensemble.common.recommendations.iface;

import java.util.Set;

/**
 * A location group with the sub-groups that must be kept apart from it.
 */
public interface LocationGroup extends BasicLocationGroup {

	Set<LocationGroupExclusion> getExclusions();
}

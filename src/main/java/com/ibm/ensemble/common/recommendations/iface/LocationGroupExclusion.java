package com.ibm.ensemble.common.recommendations.iface;

/**
 * A part of a location group that needs hosts of its own.
 */
public interface LocationGroupExclusion extends BasicLocationGroup {
}

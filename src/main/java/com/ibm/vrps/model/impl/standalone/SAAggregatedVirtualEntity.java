/*
 * Standalone virtual entity that stands for a sorted set of other entity IDs; it hands its own ID,
 * group, priority and properties to the base class.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.AggregatedVirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.Map;
import java.util.SortedSet;

public class SAAggregatedVirtualEntity extends SAVirtualEntity implements AggregatedVirtualEntity {

    private SortedSet<VirtualEntityID> originatingVeIds;

    public SAAggregatedVirtualEntity(VirtualEntityID veid, SortedSet<VirtualEntityID> originatingVeIds,
                                 VirtualEntityID groupID, int priority, Map<String, String> veProps) {
        // The base constructor's last flag is always false for aggregated entities.
        super(veid, groupID, priority, veProps, false);
        this.originatingVeIds = originatingVeIds;
    }

    @Override
    public SortedSet<VirtualEntityID> getRepresentedVEIDs() {
        // Returns the constructor's set itself, not a copy.
        return originatingVeIds;
    }

}

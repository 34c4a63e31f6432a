/*
 * Fills the generic implementation map with the basic class for each of seven operation
 * interfaces. BasicOperationFactory uses these pairs to decide which class to construct when it is
 * asked for an interface.
 */
package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.operation.common.iface.CreateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RemoveVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;

public class BasicOperationImplMap extends GenericOperationImplMap {

    @Override
    protected void AddOpImplMappings() {
        addMapping(PlaceVEOperation.class, BasicPlaceVEOperation.class);
        addMapping(UnplaceVEOperation.class, BasicUnplaceVEOperation.class);
        addMapping(RelocateVEOperation.class, BasicRelocateVEOperation.class);
        addMapping(ReallocateVEOperation.class, BasicReallocateVEOperation.class);
        // BasicCreateVEOperation extends BasicPlaceVEOperation but passes CreateVEOperation as its
        // op class, so equals keeps the two kinds apart.
        addMapping(CreateVEOperation.class, BasicCreateVEOperation.class);
        addMapping(UnEncapsulateVEOperation.class, BasicUnEncapsulateVEOperation.class);
        addMapping(RemoveVEOperation.class, BasicRemoveVEOperation.class);

    }
}

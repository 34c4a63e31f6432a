/*
 * Picks the one operation needed to move a single VE from its current placement to a next
 * placement by comparing the VE's placement element in each. No element becomes one gives place,
 * an element becomes none gives unplace, a different PE gives relocate, and the same PE with a
 * different allocation gives reallocate. Any other case gives null. Operations are built through
 * the factory held by this selector. The protected get methods let subclasses change how each kind
 * is built.
 */
package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.OperationFactory;
import com.ibm.avsm.planning.iface.OperationSelector;
import com.ibm.avsm.planning.operation.common.iface.PlaceVEOperation;
import com.ibm.avsm.planning.operation.common.iface.ReallocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.RelocateVEOperation;
import com.ibm.avsm.planning.operation.common.iface.UnplaceVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.VirtualEntityID;

public class BasicOperationSelector implements OperationSelector {

    /**
     * Every operation is created through this factory, and the selector casts each result to
     * BasicOperation.
     */
    protected OperationFactory _opf;

    /**
     * Constructor
     * @param opf Factory instance to be used for all generated
     * operations.
     */
    public BasicOperationSelector(OperationFactory opf)
    {
        _opf=opf;
    }

    /** 
     * selects which operation to issue given a specific target placement element for a given virtual entity,
     * using the environment's current placement as the starting placement
     */
    public Operation selectOperation(Environment env,
                                     Placement nextPlacement,
                                     VirtualEntityID veID,
                                     Operation.SequencingRationale rationale )
    {
    	// The environment's current placement is used as the starting placement.
    	return selectOperation( env,
    			                    env.getPlacement(),
    			                    nextPlacement,
    			                    veID,
    			                    rationale );
    }

    /** 
     * selects which operation to issue given a specific target placement element for a given virtual entity
     */
    @Override
    public Operation selectOperation( Environment env,
                                      Placement currPlacement,
                                      Placement nextPlacement,
                                      VirtualEntityID veID,
                                      Operation.SequencingRationale rationale )
    {
        PlacementElement currPEL=currPlacement.getVEPlacementElement(veID);
        PlacementElement nextPEL=nextPlacement.getVEPlacementElement(veID);

        Operation op;
        // If the VE is in neither placement, both branches are skipped and null is returned.
        if(currPEL==null) {
            if(nextPEL!=null) {
                // A place operation gets no current host, since the VE is not on any PE yet.
                op=getPlaceVEOperation(env, currPlacement, nextPlacement, currPEL, nextPEL, veID);
                ((BasicOperation)op).setSequencingRationale( rationale );
                return(op);
            }
        } else {
            if(nextPEL==null) {
                // setCurrentHost throws if a host is already set, so each factory call must return
                // a new operation. The host recorded is the PE the VE is leaving.
                op=getUnplaceVEOperation(env, currPlacement, nextPlacement, currPEL, nextPEL, veID);
                ((BasicOperation)op).setSequencingRationale( rationale );
                ((BasicOperation)op).setCurrentHost( currPEL.getPEID() );
                return(op);
            } else {
                // Relocation is chosen whenever the PE differs, even if the allocation also
                // changes. The new allocation travels inside the relocate operation.
                if(!currPEL.getPEID().equals(nextPEL.getPEID())) {
                    op=getRelocateVEOperation(env, currPlacement, nextPlacement, currPEL, nextPEL, veID);
                    ((BasicOperation)op).setSequencingRationale( rationale );
                    ((BasicOperation)op).setCurrentHost( currPEL.getPEID() );
                    return(op);
                } else {
                    // Same PE and an equal allocation means there is nothing to do, so execution
                    // falls through to return null.
                    if(!currPEL.getAllocation().equals(nextPEL.getAllocation())) {
                        op=getReallocateVEOperation(env, currPlacement, nextPlacement, currPEL, nextPEL, veID);
                        ((BasicOperation)op).setSequencingRationale( rationale );
                        ((BasicOperation)op).setCurrentHost( currPEL.getPEID() );
                        return(op);
                    }
                }
            }
        }
        // Callers must handle null, which means no operation for this VE.
        return(null);
    }

    protected PlaceVEOperation getPlaceVEOperation(Environment env, Placement currPlacement, Placement nextPlacement, PlacementElement currPEL,
    		PlacementElement nextPEL, VirtualEntityID veID) {
      // Four arguments are passed. The factory adds the empty Parameter array that the
      // implementation constructor's varargs slot needs.
      return(_opf.createOperation(PlaceVEOperation.class,env,veID,nextPEL.getPEID(),nextPEL.getAllocation()));
    }

    protected UnplaceVEOperation getUnplaceVEOperation(Environment env, Placement currPlacement, Placement nextPlacement, PlacementElement currPEL,
    		PlacementElement nextPEL, VirtualEntityID veID) {
      // Only the environment and the VE id are passed, because unplacing needs no target PE or
      // allocation.
      return(_opf.createOperation(UnplaceVEOperation.class,env,veID));
    }

    protected RelocateVEOperation getRelocateVEOperation(Environment env, Placement currPlacement, Placement nextPlacement, PlacementElement currPEL,
    		PlacementElement nextPEL, VirtualEntityID veID) {
      return(_opf.createOperation(RelocateVEOperation.class,env,veID,nextPEL.getPEID(),nextPEL.getAllocation()));
    }

    protected ReallocateVEOperation getReallocateVEOperation(Environment env, Placement currPlacement, Placement nextPlacement, PlacementElement currPEL,
    		PlacementElement nextPEL, VirtualEntityID veID) {
       // No target PE is passed, because reallocation keeps the VE on its current PE.
       return(_opf.createOperation(ReallocateVEOperation.class,env,veID,nextPEL.getAllocation()));
     }
}

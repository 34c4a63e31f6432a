package com.ibm.avsm.planning.operation.impl.basic;

import com.ibm.avsm.planning.iface.Parameter;
import com.ibm.avsm.planning.operation.common.iface.CreateVEOperation;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;

/**
 * Takes the same arguments as a placement, but it is reported with op class CreateVEOperation and
 * name "createVE", so equals tells it apart from a plain placement with identical parameters.
 */
public class BasicCreateVEOperation extends BasicPlaceVEOperation
                                    implements CreateVEOperation {

  public static final String OP_NAME = "createVE";

  public BasicCreateVEOperation( Environment env,
                                 VirtualEntityID veID,
                                 PhysicalEntityID targetPEID,
                                 ResourceValues allocation,
                                 Parameter... params )
  {
    // This is the only public constructor, so it is the one BasicOperationFactory picks up through
    // getConstructors().
    super(OP_NAME, CreateVEOperation.class, env, veID, targetPEID, allocation, params);
  }
  
  /**
   * The name of the operation might vary, but the op. class will be the one passed in at construction.
   * @param opName
   * @param opClass
   * @param env
   * @param veID
   * @param targetPEID
   * @param allocation
   * @param params
   */
  protected BasicCreateVEOperation( String opName, Class<? extends CreateVEOperation> opClass, Environment env,
                                 VirtualEntityID veID, PhysicalEntityID targetPEID, ResourceValues allocation,
                                 Parameter... params )
  {
     // Lets subclasses keep create semantics under another operation name; the op class must still
     // extend CreateVEOperation.
     super(opName, opClass, env, veID, targetPEID, allocation, params);
   }

}

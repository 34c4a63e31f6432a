package com.ibm.avsm.planning.operation.common.iface;

/**
 * Names of the parameters the basic operations carry.
 */
public interface ParamNames {

  /** The Environment the operation works in. */
  String ENV_PARAM = "environment";

  /** The VirtualEntityID of the entity operated on. */
  String VEID_PARAM = "veID";

  /** The PhysicalEntityID of the target host. */
  String TRG_PE_PARAM = "targetPEID";

  /** The ResourceValues allocated to the entity. */
  String ALLOC_PARAM = "allocation";
}

package com.ibm.avsm.planning.operation.common.iface;

public enum ParamNames {
  ALLOC_PARAM, ENV_PARAM, TRG_PE_PARAM, VEID_PARAM
}

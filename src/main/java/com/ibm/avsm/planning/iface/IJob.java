package com.ibm.avsm.planning.iface;

/**
 * A job of the host. Its properties carry what the host states about the request and what the
 * planning code attaches to it.
 */
public interface IJob {

  /**
   * Keys of the job properties.
   */
  enum Property {
    /** Set of VirtualEntityID of the reserved servers projected for this job. */
    RESERVED_VE_IDS,
    /** The advice repository the placement of this job was computed with. */
    ADVICE_REPOSITORY_ID,
    /** Integer instance number of the request. */
    INSTANCE_NUMBER,
    /** String id of the ensemble the job works on. */
    ENSEMBLE_ID,
    /** Boolean: whether servers the request does not name may be moved; unset means allowed. */
    RELOCATIONS_ALLOWED
  }

  long getId();

  String getName();

  /**
   * @return the value stored under the key, null when none
   */
  Object getProperty(Property key);

  void setProperty(Property key, Object value);
}

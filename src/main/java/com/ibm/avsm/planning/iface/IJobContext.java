package com.ibm.avsm.planning.iface;

/**
 * The host's context of a running job.
 */
public interface IJobContext {

  /**
   * @return the job, or null when the context carries none
   */
  IJob getJob();
}

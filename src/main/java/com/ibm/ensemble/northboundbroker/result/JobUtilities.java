package com.ibm.ensemble.northboundbroker.result;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads what the host states about a request from the request's job: the ensemble the request
 * works on (IJob.Property.ENSEMBLE_ID, a String) and whether servers other than those the request
 * names may be moved (IJob.Property.RELOCATIONS_ALLOWED, a Boolean).
 */
public class JobUtilities {

	private static final Logger sLOGGER = Logger.getLogger("vsilogger");

	private JobUtilities() {
	}

	/**
	 * @param traceFFDC whether to log a failure at once, with the job it happened in
	 * @return the id of the ensemble the job works on
	 * @throws InvalidEnsembleIdException when there is no job, or the job names no ensemble
	 */
	public static String extractEnsembleId(IJobContext jobContext, boolean traceFFDC)
			throws InvalidEnsembleIdException {
		IJob job = jobContext == null ? null : jobContext.getJob();
		Object ensembleId = job == null ? null : job.getProperty(IJob.Property.ENSEMBLE_ID);
		if (ensembleId instanceof String && !((String) ensembleId).trim().isEmpty()) {
			return (String) ensembleId;
		}
		InvalidEnsembleIdException e = new InvalidEnsembleIdException(job == null ? "No job in job context "
				+ jobContext : "Job " + job.getId() + " " + job.getName() + " names no ensemble: " + ensembleId);
		if (traceFFDC) {
			sLOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		throw e;
	}

	/**
	 * @return false only when the job forbids relocations; a job that says nothing allows them
	 */
	public static boolean areRelocationsAllowed(IJobContext jobContext) {
		IJob job = jobContext == null ? null : jobContext.getJob();
		Object allowed = job == null ? null : job.getProperty(IJob.Property.RELOCATIONS_ALLOWED);
		return !Boolean.FALSE.equals(allowed);
	}
}

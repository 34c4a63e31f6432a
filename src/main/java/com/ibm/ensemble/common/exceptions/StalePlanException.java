/*
 * Reports that a plan no longer fits the environment and collects the changes that make it stale
 * in six sets, each filled by its add method and read by its getter. The static builders can log
 * the new exception at SEVERE, with the job's id and name, before returning it. The message is
 * rebuilt on every getMessage call, so entities added after construction appear in it.
 */
package com.ibm.ensemble.common.exceptions;

import com.ibm.avsm.planning.iface.IJob;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A plan no longer fits the environment. The exception gathers what changed since the plan was
 * computed: hosts and servers that are gone, servers that changed, and servers and server groups
 * the plan would add but that exist already. Every set starts empty.
 */
public class StalePlanException extends PlacementServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * Same logger name as LogUtilities, so first-failure records land in the service's one log.
	 */
	private static final Logger sLOGGER = Logger.getLogger("vsilogger");

	private final Set<PhysicalEntity> missingPEs = new HashSet<PhysicalEntity>();
	private final Set<VirtualEntity> missingVEs = new HashSet<VirtualEntity>();
	private final Set<VirtualEntity> changedVEs = new HashSet<VirtualEntity>();
	private final Set<VirtualEntity> presentVEs = new HashSet<VirtualEntity>();
	private final Set<VirtualEntityGroup> missingVEGs = new HashSet<VirtualEntityGroup>();
	private final Set<VirtualEntityGroup> presentVEGs = new HashSet<VirtualEntityGroup>();

	/**
	 * A null plan gives the prefix "Stale plan null: ".
	 */
	public StalePlanException(Plan plan, String message) {
		super("Stale plan " + (plan == null ? null : plan.getPlanId()) + ": " + message);
	}

	/**
	 * @param traceFFDC whether to log the new exception at once, with the job it happened in
	 */
	public static StalePlanException buildStalePlanException(IJobContext jobContext, Plan plan, String message,
			boolean traceFFDC) {
		return trace(jobContext, new StalePlanException(plan, message), traceFFDC);
	}

	/**
	 * @param ipe the violations that make the plan stale; it becomes the cause
	 */
	public static StalePlanException buildStalePlanException(IJobContext jobContext, Plan plan,
			InvalidPlacementException ipe, String message, boolean traceFFDC) {
		// The cause is set before trace so the logged stack trace includes the violations;
		// initCause works only once, so callers cannot set another cause.
		StalePlanException spe = new StalePlanException(plan, message);
		spe.initCause(ipe);
		return trace(jobContext, spe, traceFFDC);
	}

	/**
	 * Generic in the exception type so StaleOperationSetException can reuse it and get its own
	 * type back.
	 */
	static <T extends Exception> T trace(IJobContext jobContext, T e, boolean traceFFDC) {
		if (traceFFDC) {
			// The job text falls back to "no job" when the context or its job is null.
			IJob job = jobContext == null ? null : jobContext.getJob();
			String jobName = job == null ? "no job" : "job " + job.getId() + " " + job.getName();
			// Logged at build time, the message holds only the plan id and text, since no set has
			// been filled yet.
			sLOGGER.log(Level.SEVERE, "First failure in " + jobName + ": " + e.getMessage(), e);
		}
		return e;
	}

	/**
	 * Duplicates collapse by the entities' equals, and a null argument throws
	 * NullPointerException.
	 */
	public void addMissingPEs(Set<PhysicalEntity> pes) {
		missingPEs.addAll(pes);
	}

	public void addMissingVEs(Set<VirtualEntity> ves) {
		missingVEs.addAll(ves);
	}

	public void addChangedVEs(Set<VirtualEntity> ves) {
		changedVEs.addAll(ves);
	}

	public void addPresentVEs(Set<VirtualEntity> ves) {
		presentVEs.addAll(ves);
	}

	public void addMissingVEGs(Set<VirtualEntityGroup> vegs) {
		missingVEGs.addAll(vegs);
	}

	public void addPresentVEGs(Set<VirtualEntityGroup> vegs) {
		presentVEGs.addAll(vegs);
	}

	/**
	 * The getters return the live sets, so a caller's changes alter this exception.
	 */
	public Set<PhysicalEntity> getMissingPEs() {
		return missingPEs;
	}

	public Set<VirtualEntity> getMissingVEs() {
		return missingVEs;
	}

	public Set<VirtualEntity> getChangedVEs() {
		return changedVEs;
	}

	public Set<VirtualEntity> getPresentVEs() {
		return presentVEs;
	}

	public Set<VirtualEntityGroup> getMissingVEGs() {
		return missingVEGs;
	}

	public Set<VirtualEntityGroup> getPresentVEGs() {
		return presentVEGs;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder(super.getMessage());
		append(sb, "missing hosts", missingPEs);
		append(sb, "missing servers", missingVEs);
		append(sb, "changed servers", changedVEs);
		append(sb, "already present servers", presentVEs);
		append(sb, "missing server groups", missingVEGs);
		append(sb, "already present server groups", presentVEGs);
		return sb.toString();
	}

	/**
	 * Each non-empty set adds one line, its name then the set's toString; empty sets add nothing.
	 */
	private static void append(StringBuilder sb, String what, Set<?> elements) {
		if (!elements.isEmpty()) {
			sb.append("\n ").append(what).append(": ").append(elements);
		}
	}
}

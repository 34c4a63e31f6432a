package com.ibm.ensemble.common.exceptions;

import com.ibm.avsm.planning.iface.AdviceElementHardViolation;
import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.NonEvacuatedVeViolation;
import com.ibm.avsm.planning.iface.Operation;
import com.ibm.avsm.planning.iface.PlacedVeViolation;
import com.ibm.avsm.planning.iface.Plan;
import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.avsm.planning.operation.common.iface.UnEncapsulateVEOperation;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

/**
 * A placement breaks capacity or advice. The exception carries every violation found, the
 * placement checked, and optionally the plan computed for it and the resources to add.
 *
 * Hard problems are hard advice violations, host capacity violations, and servers that are
 * unplaced, placed or not evacuated against the advice; soft problems are soft advice
 * violations. A null violation set given to a constructor counts as empty.
 */
public class InvalidPlacementException extends PlacementServiceException {

	private static final long serialVersionUID = 1L;

	private final Set<AdviceElementHardViolation> aeHardViolations = new HashSet<AdviceElementHardViolation>();
	private final Set<AdviceElementSoftViolation> aeSoftViolations = new HashSet<AdviceElementSoftViolation>();
	private final Set<HostCapacityViolation> hostCapacityViolations = new HashSet<HostCapacityViolation>();
	private final Set<UnplacedVeViolation> unplacedViolations = new HashSet<UnplacedVeViolation>();
	private final Set<PlacedVeViolation> placedViolations = new HashSet<PlacedVeViolation>();
	private final Set<NonEvacuatedVeViolation> nonEvacuatedViolations = new HashSet<NonEvacuatedVeViolation>();

	private final Placement placement;
	private final String ensembleId;
	private Plan plan;
	private AddResourcesRecommendation recommendations;

	/**
	 * The advice violations are sorted into hard and soft ones by their type.
	 */
	public InvalidPlacementException(Placement placement, Environment env,
			Set<AdviceElementViolation> aeViolations,
			Set<HostCapacityViolation> hostCapacityViolations,
			Set<UnplacedVeViolation> unplacedViolations,
			Set<PlacedVeViolation> placedViolations,
			Set<NonEvacuatedVeViolation> nonEvacuatedViolations) {
		this(aeViolations, placement, env);
		addAll(this.hostCapacityViolations, hostCapacityViolations);
		addAll(this.unplacedViolations, unplacedViolations);
		addAll(this.placedViolations, placedViolations);
		addAll(this.nonEvacuatedViolations, nonEvacuatedViolations);
	}

	public InvalidPlacementException(Set<AdviceElementHardViolation> aeHardViolations,
			Set<AdviceElementSoftViolation> aeSoftViolations, Placement placement, Environment env) {
		this(null, placement, env);
		addAll(this.aeHardViolations, aeHardViolations);
		addAll(this.aeSoftViolations, aeSoftViolations);
	}

	public InvalidPlacementException(Set<? extends AdviceElementViolation> aeViolations, Placement placement) {
		this(aeViolations, placement, null);
	}

	private InvalidPlacementException(Set<? extends AdviceElementViolation> aeViolations, Placement placement,
			Environment env) {
		super((String) null);
		this.placement = placement;
		this.ensembleId = env == null ? null : env.getEnvironmentName();
		if (aeViolations != null) {
			for (AdviceElementViolation nextViol : aeViolations) {
				if (nextViol instanceof AdviceElementHardViolation) {
					aeHardViolations.add((AdviceElementHardViolation) nextViol);
				} else if (nextViol instanceof AdviceElementSoftViolation) {
					aeSoftViolations.add((AdviceElementSoftViolation) nextViol);
				} else {
					throw new PivotSoftwareErrorException("Advice violation neither hard nor soft: " + nextViol);
				}
			}
		}
	}

	private static <T> void addAll(Set<T> target, Set<? extends T> source) {
		if (source != null) {
			target.addAll(source);
		}
	}

	/**
	 * @return the hard and soft advice violations, in a new set
	 */
	public Set<AdviceElementViolation> getAEViolations() {
		Set<AdviceElementViolation> all = new HashSet<AdviceElementViolation>(aeHardViolations);
		all.addAll(aeSoftViolations);
		return all;
	}

	public Set<AdviceElementHardViolation> getAEHardViolations() {
		return aeHardViolations;
	}

	public Set<AdviceElementSoftViolation> getAESoftViolations() {
		return aeSoftViolations;
	}

	public Set<HostCapacityViolation> getHostCapacityViolations() {
		return hostCapacityViolations;
	}

	public Set<UnplacedVeViolation> getUnplacedViolations() {
		return unplacedViolations;
	}

	public Set<PlacedVeViolation> getPlacedViolations() {
		return placedViolations;
	}

	public Set<NonEvacuatedVeViolation> getNonEvacuatedViolations() {
		return nonEvacuatedViolations;
	}

	/**
	 * @return the advice elements of the hard and soft advice violations, in a new set the caller
	 *         may change
	 */
	public Set<AdviceElement> getViolatedAESet() {
		Set<AdviceElement> aes = new HashSet<AdviceElement>();
		for (AdviceElementViolation nextViol : getAEViolations()) {
			aes.add(nextViol.getViolatedAdviceElement());
		}
		return aes;
	}

	public Placement getPlacement() {
		return placement;
	}

	/**
	 * @return the plan computed for the invalid placement, null when none was attached
	 */
	public Plan getPlan() {
		return plan;
	}

	public void setPlan(Plan plan) {
		this.plan = plan;
	}

	/**
	 * @return the resources to add so that the placement can be made valid, null when none were
	 *         computed
	 */
	public AddResourcesRecommendation getRecommendationsSet() {
		return recommendations;
	}

	public void setRecommendationsSet(AddResourcesRecommendation recommendations) {
		this.recommendations = recommendations;
	}

	/**
	 * @return true when the advice violations are all soft and no host capacity is exceeded;
	 *         unplaced, placed and not evacuated servers are not looked at
	 */
	public boolean softViolationsOnly() {
		return aeHardViolations.isEmpty() && hostCapacityViolations.isEmpty();
	}

	/**
	 * @return true when soft advice violations are the only problems
	 */
	public boolean softOnly() {
		return softViolationsOnly() && unplacedViolations.isEmpty() && placedViolations.isEmpty()
				&& nonEvacuatedViolations.isEmpty();
	}

	private int hardCount() {
		return aeHardViolations.size() + hostCapacityViolations.size() + unplacedViolations.size()
				+ placedViolations.size() + nonEvacuatedViolations.size();
	}

	/**
	 * Hard problems weigh more than any number of soft ones: a placement is more severely violated
	 * when it has more hard problems, or as many hard and more soft ones.
	 *
	 * @param other the violations of another placement; null stands for a valid placement
	 */
	public boolean moreSevereThan(InvalidPlacementException other) {
		int otherHard = other == null ? 0 : other.hardCount();
		int otherSoft = other == null ? 0 : other.aeSoftViolations.size();
		return hardCount() > otherHard || (hardCount() == otherHard && aeSoftViolations.size() > otherSoft);
	}

	/**
	 * Repairs a placement whose only hard problems are unplaced servers, by naming the servers to
	 * unencapsulate: those of the unplaced violations that the target placement leaves unplaced and
	 * that the plan does not unencapsulate already. Otherwise, or when unencapsulation is not
	 * allowed, this exception is thrown.
	 *
	 * @return the servers to unencapsulate; empty when there are no unplaced violations
	 */
	public Set<VirtualEntityID> tryToRepareUnplaced(Placement targetPlacement, Plan prePlan,
			boolean allowUnEncapsulation) throws InvalidPlacementException {
		if (!softViolationsOnly() || !placedViolations.isEmpty() || !nonEvacuatedViolations.isEmpty()
				|| (!unplacedViolations.isEmpty() && !allowUnEncapsulation)) {
			throw this;
		}
		Set<VirtualEntityID> alreadyUnencapsulated = new HashSet<VirtualEntityID>();
		for (Operation nextOp : prePlan.getOperations()) {
			if (nextOp instanceof UnEncapsulateVEOperation) {
				alreadyUnencapsulated.add(((UnEncapsulateVEOperation) nextOp).getVEID());
			}
		}
		Set<VirtualEntityID> unencapsulateSet = new HashSet<VirtualEntityID>();
		for (UnplacedVeViolation nextViol : unplacedViolations) {
			for (VirtualEntityID nextVeId : nextViol.getVirtualEntityIDs()) {
				if (targetPlacement.getVEPlacementElement(nextVeId) == null
						&& !alreadyUnencapsulated.contains(nextVeId)) {
					unencapsulateSet.add(nextVeId);
				}
			}
		}
		return unencapsulateSet;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder("Invalid placement");
		if (ensembleId != null) {
			sb.append(" in ensemble ").append(ensembleId);
		}
		sb.append(": ").append(aeHardViolations.size()).append(" hard and ").append(aeSoftViolations.size())
				.append(" soft advice violations, ").append(hostCapacityViolations.size())
				.append(" host capacity violations, ").append(unplacedViolations.size()).append(" unplaced, ")
				.append(placedViolations.size()).append(" placed and ").append(nonEvacuatedViolations.size())
				.append(" not evacuated servers");
		appendAll(sb, aeHardViolations);
		appendAll(sb, aeSoftViolations);
		appendAll(sb, hostCapacityViolations);
		appendAll(sb, unplacedViolations);
		appendAll(sb, placedViolations);
		appendAll(sb, nonEvacuatedViolations);
		return sb.toString();
	}

	private static void appendAll(StringBuilder sb, Set<?> violations) {
		for (Object nextViol : violations) {
			sb.append("\n ").append(nextViol);
		}
	}
}

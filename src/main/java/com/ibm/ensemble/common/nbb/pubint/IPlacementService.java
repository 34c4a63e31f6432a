package com.ibm.ensemble.common.nbb.pubint;

/**
 * The types the placement service's requests are made of.
 */
public interface IPlacementService {

	/**
	 * How servers move off a host.
	 */
	enum MigrationMethod {
		/** The server moves while it runs. */
		LIVE_MIGRATION,
		/** The server is started anew on the target host, as after a host failure. */
		REMOTE_RESTART
	}

	/**
	 * The operational state of a virtual server.
	 */
	enum VsOperationalState {
		VSC_STATE_STARTED,
		VSC_STATE_STOPPED
	}

	/**
	 * What an optimization aims at.
	 */
	enum OptimizationGoalType {
		/** Save power, by packing servers on few hosts. */
		ENERGY,
		/** Spread the load over the hosts. */
		PERFORMANCE
	}

	/**
	 * How much an optimization goal weighs against the others.
	 */
	final class GoalImportance {

		private final double optWeight;

		public GoalImportance(double optWeight) {
			this.optWeight = optWeight;
		}

		public double getOptWeight() {
			return optWeight;
		}
	}

	/**
	 * A goal of an optimization and its weight.
	 */
	final class OptimizationGoal {

		private final OptimizationGoalType goalType;
		private final GoalImportance goalImportance;

		public OptimizationGoal(OptimizationGoalType goalType, GoalImportance goalImportance) {
			this.goalType = goalType;
			this.goalImportance = goalImportance;
		}

		public OptimizationGoalType getGoalType() {
			return goalType;
		}

		public GoalImportance getGoalImportance() {
			return goalImportance;
		}
	}
}

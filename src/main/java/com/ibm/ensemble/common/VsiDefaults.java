package com.ibm.ensemble.common;

/**
 * The class names the placement optimizer loads when its configuration names none.
 */
public class VsiDefaults {

	private static final String DEFAULT_PLACEMENT_ADAPTER =
			"com.ibm.vrps.placement.adapter.impl.gec.GecPlacementAdapter";
	private static final String DEFAULT_PLANNER = "com.ibm.avsm.planning.impl.seq.ParallelPlanner";
	private static final String DEFAULT_RESOURCE_RESERVER =
			"com.ibm.avsm.resourcereservation.impl.ResourceReservationManager";

	private VsiDefaults() {
	}

	/**
	 * @return the placement adapter, made with no arguments
	 */
	public static String getDefaultPlacementAdapterName() {
		return DEFAULT_PLACEMENT_ADAPTER;
	}

	/**
	 * @return the planner and pre-planner, made from an operation selector and a validation engine
	 */
	public static String getDefaultPlannerName() {
		return DEFAULT_PLANNER;
	}

	/**
	 * @return the resource reserver, made with no arguments
	 */
	public static String getDefaultResourceReserverName() {
		return DEFAULT_RESOURCE_RESERVER;
	}
}

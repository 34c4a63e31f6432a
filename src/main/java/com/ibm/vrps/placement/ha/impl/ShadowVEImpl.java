/*
 * Models a shadow VE: one reservation that stands in for a group of covered VEs. It accumulates
 * their resource reservations, the VEs it must not share a host with and the hosts it must avoid,
 * and checks these against a maximum size and the environment's host and VE counts. Candidates are
 * added with addTestedVE and scored with getFitnessCost. makeTestedSetPermanent folds the tested
 * VEs into the covered state, and mergeWithShadow joins two shadows. generateAEs turns the
 * accumulated state into REQUIRE advice elements keyed by a lazily generated SHAD_ ID.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.apc.utility.impl.UtilityFunctionBinary;
import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.ensemble.common.services.exception.ServiceNotAvailableException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.SimpleReference;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAResource;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiColocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowAntiLocationException;
import com.ibm.vrps.placement.ha.exceptions.ShadowCapacityException;
import com.ibm.vrps.placement.ha.exceptions.ShadowException;
import com.ibm.vrps.placement.ha.iface.ShadowVE;
import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class ShadowVEImpl implements ShadowVE {

	/**
	 * The standard string identity of this class.
	 */
	static final Class<ShadowVEImpl> sCLASS = ShadowVEImpl.class;
	static final String CLASSNAME = sCLASS.getName();

	/**
	 * The logger.
	 */
	static Logger sLOGGER = Logger.getLogger("vsilogger");

	/**
	 * Weights of the fitness terms: each item of the candidate's anti-collocation or anti-location
	 * set costs 100, each shadow item outside that set costs 3, and the capacity term is scaled by
	 * 1.
	 */
	private final static int NOT_USED_ANTI_COLLOCATION_WEIGHT = 3;
	private final static int MISSING_ANTI_COLLOCATION_WEIGHT = 100;
	private final static int NOT_USED_ANTI_LOCATION_WEIGHT = 3;
	private final static int MISSING_ANTI_LOCATION_WEIGHT = 100;
	private final static int CAPACITY_WEIGHT = 1;

	/**
	 * Advisor ID attached to every advice element that generateAEs produces.
	 */
	private final static SAAdvisorID SHADOW_ADVISOR_ID = new SAAdvisorID(
			"ShadowId");
	private final static String SHADOW_ID_PREFIX = "SHAD_";

	private final static float SHADOW_SHARE = 0.5F;

	private final static float SHADOW_STRETCH = 20000F;

	/**
	 * Shared by all instances and advanced only inside the synchronized generateShadowID, giving
	 * SHAD_0, SHAD_1 and so on in the order shadows first call getId.
	 */
	private static int shadowCounter = 0;

	/**
	 * Null until getId first runs; copies take over the source's value, so a copy and its source
	 * share one ID.
	 */
	private String shadowId = null;

	private Environment env;
	private AdviceRepository ar;

	private ResourceValues totalCapacities = null;

	/**
	 * VEs this shadow covers for; grows in makeTestedSetPermanent and is replaced by a union in
	 * mergeWithShadow.
	 */
	private Set<VirtualEntityID> coveredSet = new HashSet<VirtualEntityID>();
	/**
	 * Covered VEs grouped by the host getPeId found for them; the constructor skips unplaced VEs,
	 * but makeTestedSetPermanent may record them under a null key.
	 */
	private HashMap<PhysicalEntityID, Set<VirtualEntityID>> coveredSetsMap = new HashMap<PhysicalEntityID, Set<VirtualEntityID>>();

	private Set<VirtualEntityID> antiCollocationSet = new HashSet<VirtualEntityID>();
	/**
	 * Hosts this shadow must not be placed on, built from the advice repository for the covered
	 * VEs.
	 */
	private Set<PhysicalEntityID> antiLocatedHostsSet;

	/**
	 * VEs counted by getUsedCapacities: the initial covered set, then candidates added by
	 * addTestedVE, until makeTestedSetPermanent or resetTestedSet replaces it with an empty set.
	 */
	private Set<VirtualEntityID> testedSet = new HashSet<VirtualEntityID>();
	/**
	 * Host and VE counts taken at construction; they bound the anti-location and anti-collocation
	 * set sizes in the fitness estimates.
	 */
	private int possibleTargetHosts;
	private int realVEsNumber;

	private final ResourceValues maxShadowSize;

	private VirtualEntityID myId;

	/**
	 * Per-type weights for getCapacityFitness: a relative growth in MEMORY counts 20 times as much
	 * as the same relative growth in CPU. The map is public and mutable, so changes affect every
	 * instance.
	 */
	public static EnumMap<ResourceType, Double> defaultResourceCapacityWeight = new EnumMap<ResourceType, Double>(
			ResourceType.class);
	static {
		defaultResourceCapacityWeight.put(ResourceType.CPU, 1.0);
		defaultResourceCapacityWeight.put(ResourceType.CORE_PERCENT, 10.0);
		defaultResourceCapacityWeight.put(ResourceType.MEMORY, 20.0);
		defaultResourceCapacityWeight.put(ResourceType.NETWORK_BANDWIDTH, 1.0);
		defaultResourceCapacityWeight.put(ResourceType.STORAGE_BANDWIDTH, 1.0);
		defaultResourceCapacityWeight.put(ResourceType.VCPU, 5.0);
		defaultResourceCapacityWeight.put(ResourceType.VIRTUAL_MEMORY, 5.0);
		defaultResourceCapacityWeight.put(ResourceType.DISK_SIZE, 1.0);
		defaultResourceCapacityWeight.put(ResourceType.RR_HOSTING, 1.0);
		defaultResourceCapacityWeight.put(ResourceType.SSP_HOSTING, 1.0);
		defaultResourceCapacityWeight.put(
				ResourceType.VIRTUAL_ADPATERS_HOSTING, 1.0);
	}

	private static IAdviceElementFactoryService _aeFactory;
	static {
		// Resolved once at class load; if the service is not available the exception is ignored
		// and _aeFactory stays null.
		try {
			_aeFactory = ServicesFactory.getAdviceElementFactory();
		} catch (ServiceNotAvailableException ignore) {
		}
	}

	/**
	 * Constructor for ShadowVEImpl, the parameter is the resilient Set max total
	 * reservations should not allow exceeding process hosting capacity and not
	 * fulfill other validations!!
	 * 
	 * @param veIdSet
	 *            - set of VEs, which this Shadow will cover for!
	 * @param env
	 *            - the Environment
	 * @param ar
	 *            - the Advice Repository
	 * @param maxShadowSize
	 *            - the maximal reservations allowed for this Shadow
	 */
	public ShadowVEImpl(final Set<VirtualEntityID> veIdSet,
			final Environment env, final AdviceRepository ar,
			final ResourceValues maxShadowSize) throws ShadowException {
		// trace entry
		sLOGGER.info(CLASSNAME + " constructor for veIdSet="
				+ (veIdSet != null ? SetUtil.stringify(veIdSet) : "null"));

		// env must be non-null before any check runs; the host and VE counts are read now and are
		// not refreshed later.
		this.env = env;
		this.ar = ar;
		this.possibleTargetHosts = env.getPhysicalConfiguration().getAllPEs()
				.size();
		this.realVEsNumber = env.getVirtualConfiguration().getAllVEs().size();
		this.maxShadowSize = maxShadowSize;

		// The reservations of all covered VEs must fit within maxShadowSize, as judged by
		// noLowerThan, or construction fails with ShadowCapacityException.
		totalCapacities = ResilienceUtils.buildVEReservations(veIdSet, ar);
		if (!maxShadowSize.noLowerThan(totalCapacities)) {
			throw new ShadowCapacityException("maxShadowSize = "
					+ maxShadowSize + " totalCapacities = " + totalCapacities);
		}

		// testedSet starts equal to the covered set, so getUsedCapacities first reports the
		// covered VEs' own reservations.
		coveredSet.addAll(veIdSet);
		testedSet.addAll(veIdSet);

		// getPeId throws RuntimeException if the VEs sit on different hosts; the map keeps the
		// caller's set object itself, and nothing is recorded when no host is found.
		PhysicalEntityID peId = getPeId(veIdSet);
		if (peId != null)
			coveredSetsMap.put(peId, veIdSet);

		// Seeded only with the covered VEs themselves; the VEs they must avoid are added only for
		// VEs made permanent later.
		antiCollocationSet.addAll(veIdSet);

		antiLocatedHostsSet = ResilienceUtils.buildAntiLocations(veIdSet, ar);
		int totalHostNumber = env.getPhysicalConfiguration().getAllPEs().size();
		// At least two hosts must stay allowed: with 5 hosts, 4 anti-located hosts gives 4 >= 4
		// and throws, while 3 passes.
		if (antiLocatedHostsSet.size() >= (totalHostNumber - 1)) {
			throw new ShadowAntiLocationException(
					"antiLocatedHostsSet.size() >= totalHostNumber-1"
							+ antiLocatedHostsSet.size() + " "
							+ ((totalHostNumber - 1)));
		}

	}

	/**
	 * Copy constructor, creates independent Shadow Objects from the one of the
	 * clones
	 * 
	 * @param toCopy
	 *            - the source for the clone
	 */
	public ShadowVEImpl(final ShadowVE toCopy) {

		// The environment and repository are wrapped in new SA instances and each set is copied,
		// so later additions on either shadow do not reach the other; the counts are recomputed
		// from the new environment.
		this.env = new SAEnvironment(toCopy.getEnv());
		this.ar = new SAAdviceRepository(toCopy.getAdviceRepository());
		this.totalCapacities = new ResourceValues(toCopy.getTotalCapacities());
		this.possibleTargetHosts = env.getPhysicalConfiguration().getAllPEs()
				.size();
		this.realVEsNumber = env.getVirtualConfiguration().getAllVEs().size();

		coveredSet = new HashSet<VirtualEntityID>(toCopy.getCoveredSet());

		// HashMap's copy constructor copies only the entries, so the value sets stay shared with
		// the source shadow. Nothing adds to such sets in place.
		coveredSetsMap = new HashMap<PhysicalEntityID, Set<VirtualEntityID>>(
				toCopy.getCoveredSetMap());

		antiCollocationSet = new HashSet<VirtualEntityID>(
				toCopy.getAntiCollocationSet());
		antiLocatedHostsSet = new HashSet<PhysicalEntityID>(
				toCopy.getAntiLocatedHosts());

		// copy testedSet
		testedSet = new HashSet<VirtualEntityID>(toCopy.getTestedSet());

		// It seems, that we could have used the same object
		this.maxShadowSize = toCopy.getMaxShadowSize();

		// Calling getId on the source assigns it an ID if it had none, so both shadows end up with
		// the same ID; myId stays null here and is rebuilt from that ID on demand.
		shadowId = toCopy.getId();
	}

	@Override
	public Environment getEnv() {
		return env;
	}

	@Override
	public AdviceRepository getAdviceRepository() {
		return ar;
	}

	@Override
	public void augmentShadowReservation(final ResourceValues rv)
			throws ShadowCapacityException {
		// Grows the total with augmentToFit and commits only if the result still fits within
		// maxShadowSize; on failure totalCapacities is unchanged.
		ResourceValues newTotal = totalCapacities.augmentToFit(rv);
		if (!maxShadowSize.noLowerThan(newTotal)) {
			throw new ShadowCapacityException("maxShadowSize = "
					+ maxShadowSize + " newTotal = " + newTotal);
		}
		totalCapacities = newTotal;
	}

	@Override
	public void mergeWithShadow(final ShadowVE otherShadow)
			throws ShadowException {

		// All merged values are built in locals and assigned together at the end, so a failure
		// partway leaves this shadow unchanged. Anti-locations are rebuilt from the repository for
		// the merged covered set, not unioned from the two shadows.
		Set<VirtualEntityID> mergedCoveredSet = new HashSet<VirtualEntityID>(
				coveredSet);
		mergedCoveredSet.addAll(otherShadow.getCoveredSet());
		Set<PhysicalEntityID> mergedAntiLocationHostSet = ResilienceUtils
				.buildAntiLocations(mergedCoveredSet, ar);

		Set<VirtualEntityID> mergedAntiCollocationSet = new HashSet<VirtualEntityID>(
				antiCollocationSet);
		mergedAntiCollocationSet.addAll(otherShadow.getAntiCollocationSet());

		// The reference carries the reservations into mergeCoveredSetMaps and back, grown further
		// for hosts where the two covered sets overlap without either containing the other.
		Reference<ResourceValues> rvRef = new SimpleReference<ResourceValues>();
		ResourceValues mergedReservations = totalCapacities;
		mergedReservations = mergedReservations
				.augmentToFit(otherShadow.getTotalCapacities());
		rvRef.setTarget(mergedReservations);
		HashMap<PhysicalEntityID, Set<VirtualEntityID>> mergedCoveredSetsMap = mergeCoveredSetMaps(
				getCoveredSetMap(), otherShadow.getCoveredSetMap(), rvRef);

		this.coveredSet = mergedCoveredSet;
		this.antiLocatedHostsSet = mergedAntiLocationHostSet;
		this.antiCollocationSet = mergedAntiCollocationSet;
		this.totalCapacities = rvRef.getTarget();
		this.coveredSetsMap = mergedCoveredSetsMap;
	}

	@Override
	public Set<VirtualEntityID> getCoveredSet() {
		return coveredSet;
	}

	@Override
	public ResourceValues getTotalCapacities() {
		return totalCapacities;
	}

	@Override
	public HashMap<PhysicalEntityID, Set<VirtualEntityID>> getCoveredSetMap() {
		return coveredSetsMap;
	}

	@Override
	public Set<VirtualEntityID> getAntiCollocationSet() {
		return antiCollocationSet;
	}

	@Override
	public Set<PhysicalEntityID> getAntiLocatedHosts() {
		return antiLocatedHostsSet;
	}

	/**
	 * Each shadow is copied with the copy constructor, so the result holds new shadow objects
	 * rather than the input's.
	 */
	public static Set<ShadowVE> cloneSet(final Set<ShadowVE> shadows) {
		Set<ShadowVE> cloned = new HashSet<ShadowVE>();
		for (ShadowVE nextShadow : shadows) {
			cloned.add(new ShadowVEImpl(nextShadow));
		}
		return cloned;
	}

	@Override
	public ResourceValues getUsedCapacities() {
		// Rebuilt from the repository on each call, so it includes the VEs added by addTestedVE
		// since the last reset.
		return ResilienceUtils.buildVEReservations(testedSet, ar);
	}

	@Override
	public void addTestedVE(final VirtualEntityID veId) {
		testedSet.add(veId);
	}

	@Override
	public void resetTestedSet() {
		testedSet = new HashSet<VirtualEntityID>(); // not forgetting, that set
													// copy refers to an object
	}

	@Override
	public Set<VirtualEntityID> getTestedSet() {
		return testedSet;
	}

	@Override
	public void makeTestedSetPermanent() {
		// Commits the tested VEs. It grows totalCapacities by their reservations, adds them to
		// coveredSet and records them per host. It adds them and the VEs they must avoid to the
		// anti-collocation set, and their hosts to avoid to the anti-located hosts. An empty
		// testedSet only triggers the reset.
		if (testedSet != null && testedSet.size() > 0) {
			totalCapacities = totalCapacities.augmentToFit(ResilienceUtils
					.buildVEReservations(testedSet, ar));
			coveredSet.addAll(testedSet);

			// Throws RuntimeException if the tested VEs are on different hosts, by which point
			// totalCapacities and coveredSet have already been changed.
			PhysicalEntityID peId = getPeId(testedSet);
			// This merges with any set already recorded for this host, in a new set.
			// HashMap accepts the null key returned when no VE is placed.
			Set<VirtualEntityID> peCoveredSet = new HashSet<VirtualEntityID>(testedSet);
			if (coveredSetsMap.get(peId) != null)
				peCoveredSet.addAll(coveredSetsMap.get(peId));
			coveredSetsMap.put(peId, peCoveredSet);

			antiCollocationSet.addAll(testedSet);
			antiCollocationSet.addAll(ResilienceUtils.buildAntiCollocations(
					testedSet, ar));
			antiLocatedHostsSet.addAll(ResilienceUtils.buildAntiLocations(
					testedSet, ar));
		}
		// Resetting replaces testedSet with a new set instead of clearing it.
		resetTestedSet();
	}

	@Override
	public ResourceValues getMaxShadowSize() {
		return maxShadowSize;
	}

	/**
	 * Estimates the cost of letting this Shadow additionally cover for the
	 * given VE.
	 * 
	 * @param veId
	 *            - VEId to evaluate
	 * @return fitness estimate for this Shadow VE
	 */
	@Override
	public double getFitnessCost(final VirtualEntityID veId) {

		// Sums three terms: capacity, anti-collocation and anti-location. A term that cannot be
		// met contributes SHADOW_CREATION_THRESHOLD instead, so a candidate that is too heavy
		// scores at least that value.
		double fitness = 0;

		ResourceValues usedCapacities = getUsedCapacities();
		ResourceValues requestedCapacities = ResilienceUtils
				.buildVEReservations(veId, ar);
		ResourceValues neededCapacities = requestedCapacities
				.add(usedCapacities);
		// neededCapacities is what the tested VEs and the candidate would use together; it is
		// checked against maxShadowSize, not against the current total.
		if (!maxShadowSize.noLowerThan(neededCapacities)) {
			fitness = SHADOW_CREATION_THRESHOLD; // forbid heavy Shadows
		} else {

			// Only the growth that augmentToFit adds on top of the current total is scored,
			// relative to that total.
			ResourceValues AugmentedTotalCapacitied = totalCapacities
					.augmentToFit(neededCapacities);
			ResourceValues delta = AugmentedTotalCapacitied
					.subtract(totalCapacities);
			fitness += CAPACITY_WEIGHT
					* getCapacityFitness(totalCapacities, delta);
			// emulate soft constraint

		}

		// If the anti-collocation estimate throws, the anti-location estimate is skipped and the
		// threshold is added once.
		try {
			fitness += estimateAntiCollocationFitness(veId);
			fitness += estimateAntiLocationFitness(veId);
		} catch (ShadowException e) {
			fitness += SHADOW_CREATION_THRESHOLD; // forbid heavy Shadows
		}

		return fitness;
	}

	/**
	 * Basic capacity fitness calculation: the weighted sum, over all resource
	 * types reserved in firstRv, of the additional amount relative to the
	 * existing one.
	 * 
	 * @param firstRv
	 *            - current reservations
	 * @param deltaRv
	 *            - additional resources
	 * @return presumed fitness for the shadow having additional resources
	 */
	private double getCapacityFitness(final ResourceValues firstRv,
			final ResourceValues deltaRv) {
		// Example: a current reservation of CPU 1000 and MEMORY 2048, with a delta of CPU 500 and
		// MEMORY 1024, gives 0.5*1.0 + 0.5*20.0 = 10.5.
		double fitness = 0;
		for (ResourceType resType : ResourceType.values()) {
			// Types with no current reservation are skipped, so growth in a type the shadow does
			// not yet reserve adds nothing and no division by zero occurs.
			if (firstRv.getValue(resType) > 0) {
				float delta = (float) deltaRv.getValue(resType)
						/ firstRv.getValue(resType);
				fitness += delta
						* defaultResourceCapacityWeight.get(resType).doubleValue();
			}
		}
		return fitness;
	}

	/**
	 * Returns anti-collocation fitness delta, considering constraints of the
	 * two shadows and of the new Resilient candidate
	 */
	private double estimateAntiCollocationFitness(final VirtualEntityID veId)
			throws ShadowAntiColocationException {

		// The whole requested set counts as missing, including items the shadow already has; only
		// the shadow's items outside the request count as unused.
		double fitness = 0;
		Set<VirtualEntityID> requestedAntiCollocationSet = ResilienceUtils
				.buildAntiCollocations(veId, ar);

		Set<VirtualEntityID> shadowAntiCollocationSet = new HashSet<VirtualEntityID>(
				antiCollocationSet);

		int shadowACLSetSize = shadowAntiCollocationSet.size();

		// remove set may be defined by another anti-collocation set
		shadowAntiCollocationSet.removeAll(requestedAntiCollocationSet);
		int nonRequestedSetSize = shadowAntiCollocationSet.size();

		// add elements, not existing in the shadow
		int nonExistingSetSize = requestedAntiCollocationSet.size();

		// Rejects the candidate when the shadow's set and the request together would reach the VE
		// count taken at construction.
		if ((nonExistingSetSize + shadowACLSetSize) >= realVEsNumber) {
			String msg = "Shadow " + this
					+ " could not cover for " + veId
					+ " because of too much anti-collocation constraints!";
			throw new ShadowAntiColocationException(msg);
		}

		// Integer arithmetic, truncated before widening to double: a shadow set of 4 and a request
		// of 2 that shares 1 item gives (100*2 + 3*3) / 5 = 209 / 5 = 41.
		fitness = ((MISSING_ANTI_COLLOCATION_WEIGHT * nonExistingSetSize) + (NOT_USED_ANTI_COLLOCATION_WEIGHT * nonRequestedSetSize))
				/ (shadowACLSetSize + 1);

		return fitness;
	}

	/**
	 * Returns anti-location fitness delta considering constraints on shadows of
	 * requested Resilient Set and the shadow. The result is NON-Normalized.
	 */
	private double estimateAntiLocationFitness(final VirtualEntityID veId)
			throws ShadowAntiLocationException {

		double fitness = 0;
		Set<PhysicalEntityID> requestedAntiLocationSet = ResilienceUtils
				.buildAntiLocations(veId, ar);
		Set<PhysicalEntityID> shadowAntiLocationSet = new HashSet<PhysicalEntityID>(
				antiLocatedHostsSet);

		int shadowALSetSize = shadowAntiLocationSet.size();

		// remove set may be defined by another anti-location set
		shadowAntiLocationSet.removeAll(requestedAntiLocationSet);
		int nonRequestedSetSize = shadowAntiLocationSet.size();

		// add elements, not existing in the shadow
		int nonExistingSetSize = requestedAntiLocationSet.size();

		// Same rule as for anti-collocation, bounded by the host count: with 5 hosts, 3
		// anti-located hosts and a request of 2 hosts, it throws.
		if ((nonExistingSetSize + shadowALSetSize) >= possibleTargetHosts) {
			String msg = "Shadow " + this
					+ " could not cover for " + veId
					+ " because of too much anti-location constraints!";
			throw new ShadowAntiLocationException(msg);
		}

		// Also integer division: an empty shadow set and a request of one host gives 100 / 1 =
		// 100.
		fitness = ((MISSING_ANTI_LOCATION_WEIGHT * nonExistingSetSize) + (NOT_USED_ANTI_LOCATION_WEIGHT * nonRequestedSetSize))
				/ (shadowALSetSize + 1);
		return fitness;
	}

	private PhysicalEntityID getPeId(final Set<VirtualEntityID> veIdSet) {

		// Returns the host shared by the VEs, or null if none is placed or the set is empty. The
		// first host found becomes the reference. A later VE on another host, or with no
		// placement, throws RuntimeException, while unplaced VEs seen before the first placed one
		// are skipped.
		PhysicalEntityID thePeId = null;

		Placement pl = env.getPlacement();

		for (VirtualEntityID nextVeId : veIdSet) {
			PhysicalEntityID nextPeId = null;
			PlacementElement pel = pl.getVEPlacementElement(nextVeId);
			if (pel != null) {
				nextPeId = pel.getPEID();
			}
			if (thePeId == null) {
				thePeId = nextPeId;
				continue;
			}
			if (!thePeId.equals(nextPeId))
				throw new RuntimeException(
						"The VEs are not placed in a single host!");
		}

		return thePeId;
	}

	private HashMap<PhysicalEntityID, Set<VirtualEntityID>> mergeCoveredSetMaps(
			final HashMap<PhysicalEntityID, Set<VirtualEntityID>> map1,
			final HashMap<PhysicalEntityID, Set<VirtualEntityID>> map2,
			final Reference<ResourceValues> rvRef) {

		// Builds a new map; the input maps and their sets are not modified.
		HashMap<PhysicalEntityID, Set<VirtualEntityID>> mergedMap = new HashMap<PhysicalEntityID, Set<VirtualEntityID>>();
		ResourceValues mergedRv = rvRef.getTarget();

		// For a host in both maps, the stored set is always the union. Example: {a,b} against {a}
		// stores {a,b} and leaves the reservations unchanged, while {a} against {b} stores {a,b}
		// and grows the reservations by those of {a,b}.
		for (PhysicalEntityID map1NextKey : map1.keySet()) {
			if (map2.get(map1NextKey) == null) {
				mergedMap.put(map1NextKey, map1.get(map1NextKey));
				continue;
			} else {
				Set<VirtualEntityID> veSet1 = map1.get(map1NextKey);
				Set<VirtualEntityID> veSet2 = new HashSet<VirtualEntityID>(map2.get(map1NextKey));
				// addAll adds map1's VEs into a copy of map2's set and returns false only when all
				// of them were already present. In that case the copy of map2's set is kept.
				if (!veSet2.addAll(veSet1)) {
					mergedMap.put(map1NextKey, veSet2);
					continue;
				} else {
					// set1 is a copy of map1's set, so after this addAll it holds the union and the
					// stored sets are unchanged. The reservations of the union are folded into mergedRv.
					Set<VirtualEntityID> set1 = new HashSet<VirtualEntityID>(map1.get(map1NextKey));
					Set<VirtualEntityID> set2 = map2.get(map1NextKey);
					if (set1.addAll(set2)) {
						mergedMap.put(map1NextKey, set1);
						ResourceValues rv = ResilienceUtils.buildVEReservations(
								set1, ar);
						mergedRv = mergedRv.augmentToFit(rv);
					} else {
						mergedMap.put(map1NextKey, set1);
						continue;
					}
				}
			}
		}

		// Hosts found only in map2 are added with map2's own set objects, as hosts found only in
		// map1 were added above.
		for (PhysicalEntityID map2NextKey : map2.keySet()) {
			if (map1.get(map2NextKey) == null) {
				mergedMap.put(map2NextKey, map2.get(map2NextKey));
			}
		}

		rvRef.setTarget(mergedRv);
		return mergedMap;

	}

	public static ResourceValues aggregatedCapacities(
			final Set<ShadowVE> shadowsSet) {
		// Sums the totals with add, unlike the augmentToFit used within one shadow; an empty set
		// gives a fresh ResourceValues.
		ResourceValues capacities = new ResourceValues();
		for (ShadowVE nextShadow : shadowsSet) {
			capacities = capacities.add(nextShadow.getTotalCapacities());
		}
		return capacities;
	}

	public static Set<VirtualEntityID> aggregatedAntiCollocated(
			final Set<ShadowVE> shadowsSet) {

		// Union over all shadows, so duplicates collapse.
		Set<VirtualEntityID> antiCollocated = new HashSet<VirtualEntityID>();

		for (ShadowVE nextShadow : shadowsSet) {
			antiCollocated.addAll(nextShadow.getAntiCollocationSet());
		}

		return antiCollocated;
	}

	public static Set<PhysicalEntityID> aggregatedAntiLocated(
			final Set<ShadowVE> shadowsSet) {

		Set<PhysicalEntityID> antiLocated = new HashSet<PhysicalEntityID>();

		for (ShadowVE nextShadow : shadowsSet) {
			antiLocated.addAll(nextShadow.getAntiLocatedHosts());
		}

		return antiLocated;
	}

	@Override
	public Set<AdviceElement> generateAEs() {

		// Builds REQUIRE advice for this shadow's own VE ID. It makes one minimum-demand element
		// per reserved resource type, a binary utility function for CPU, one may-not-collocate
		// element per VE in antiCollocationSet, and one may-not-locate element for all
		// anti-located hosts when there are any.
		Set<AdviceElement> theAEs = new HashSet<AdviceElement>();
		Set<VirtualEntityID> shadowIdSet = new HashSet<VirtualEntityID>();

		// Add minimum resource demand AEs
		shadowIdSet.add(getThisVeID());

		ResourceValues reservations = getTotalCapacities();

		for (ResourceType nextType : ResourceType.values()) {
			long resourceReservation = reservations.getValue(nextType);
			// Types with zero reservation produce no element.
			if (resourceReservation > 0) {
				Long theReservation = new Long(resourceReservation);
				Resource res = new SAResource(nextType,
						nextType.getAssociatedType(), theReservation);

				theAEs.add(_aeFactory.getMinResourceDemandAE(
						AdviceRigorType.REQUIRE, SHADOW_ADVISOR_ID,
						shadowIdSet, "Shadow reservation for "
								+ nextType.name(), res));

				// only CPU gets a utility function
				if (nextType.equals(ResourceType.CPU)) {
					UtilityFunction uf = new UtilityFunctionBinary(
							resourceReservation, 0);
					theAEs.add(_aeFactory.getUtilityFunctionAE(
							AdviceRigorType.REQUIRE, SHADOW_ADVISOR_ID,
							shadowIdSet, "Utility function for a Shadow", uf));
				}
			}
		}

		// Each element names exactly the shadow and one VE, so n anti-collocated VEs give n
		// elements.
		for (VirtualEntityID acVeId : antiCollocationSet) {
			Set<VirtualEntityID> acSet = new HashSet<VirtualEntityID>();
			acSet.add(getThisVeID());
			acSet.add(acVeId);

			theAEs.add(_aeFactory.getMayNotCollocateAE(AdviceRigorType.REQUIRE,
					SHADOW_ADVISOR_ID, acSet, "Shadow anti-collocation between shadow "
							+ getThisVeID() + " and " + acVeId));
		}

		if (antiLocatedHostsSet.size() > 0) {
			theAEs.add(_aeFactory.getMayNotLocateAE(AdviceRigorType.REQUIRE,
					SHADOW_ADVISOR_ID, antiLocatedHostsSet, shadowIdSet,
					"Shadow anti-location between shadow " + getThisVeID()
							+ " and PEs: " + SetUtil.stringify(antiLocatedHostsSet) + "\n"));
		}

		return theAEs;
	}

	/**
	 * Cached after the first call; getId assigns the ID if needed.
	 */
	private VirtualEntityID getThisVeID() {
		if (myId == null)
			myId = new SAVirtualEntityID(
					getId());
		return myId;
	}

	/**
	 * Static and synchronized, so concurrent first calls from different shadows get distinct
	 * counter values; an existing ID is returned unchanged.
	 */
	private static synchronized String generateShadowID(String currentId) {
		if (currentId == null) {
			synchronized (SHADOW_ID_PREFIX) {
				currentId = SHADOW_ID_PREFIX + shadowCounter++;
			}
		}
		return currentId;
	}

	/**
	 * Requires an SAVirtualEntityID; any other implementation fails the cast with
	 * ClassCastException.
	 */
	public static boolean isShadow(final VirtualEntityID veId) {
		String veIdSt = ((SAVirtualEntityID) veId).getID();
		return isShadow(veIdSt);
	}

	/**
	 * Shadows are recognised only by the SHAD_ prefix of the ID string.
	 */
	public static boolean isShadow(final String veId) {
		return (veId.startsWith(SHADOW_ID_PREFIX));
	}

	/**
	 * Assigns the ID on the first call and stores it, so later calls and copies see the same
	 * value.
	 */
	@Override
	public String getId() {
		shadowId = generateShadowID(shadowId);
		return shadowId;
	}

	@Override
	public String toString() {
		// Uses getId, so printing a shadow assigns its ID if it had none.
		return "S_ID=" + this.getId() + " RV=" + totalCapacities;
	}

}

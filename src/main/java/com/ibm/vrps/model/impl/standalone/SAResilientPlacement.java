package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.populationadvisor.pubint.IPopulationAdvisorService;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.FrozenPhysicalEntityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PEEvacuationPlan;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vrps.placement.ha.VirtualEntityComparator;
import com.ibm.vrps.placement.ha.exceptions.ShadowException;
import com.ibm.vrps.placement.ha.impl.ResilienceUtils;
import com.ibm.vrps.placement.ha.impl.SAEvacuationSpace;
import com.ibm.vrps.placement.ha.impl.ShadowVEImpl;
import com.ibm.vrps.util.EnvUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Input :
 * Physical configuration including the set of Physical Entities or Servers
 * Environment
 * Virtual Configuration and the set of the Virtual Entities or VMs
 * Placement
 * 
 * It then calculates how to place the resilient virtual entities of a physical entity (server)
 * on the other physical entities if that physical entity fails.
 */
public class SAResilientPlacement
  extends SAPlacement
  implements ResilientPlacement {
  /**
   * Not final, but CUT_NUMBER is computed from it once at class load, so changing SAMPLE_SIZE
   * later leaves CUT_NUMBER at 10. Pools larger than this are sampled by this many random draws.
   */
  static final Class<SAResilientPlacement> sCLASS = SAResilientPlacement.class;
  static final String CLASSNAME = sCLASS.getSimpleName();

  static Logger sLOGGER = Logger.getLogger("vsilogger");

  private static int SAMPLE_SIZE = 100;
  private static final int CUT_PERCENTAGE = 10;
  /**
   * 100 * 10 / 100 = 10, so in the sampled branch of findMinimumEvacSpace the 10th VE in
   * comparator order supplies the value.
   */
  private static final int CUT_NUMBER = SAMPLE_SIZE * CUT_PERCENTAGE / 100;

  /**
   * Cached evacuation plan of this placement
   */
  private SAPEEvacuationPlan evacPlan = null;

  /**
   * The ID of the Ensemble this Placement belongs to.
   */
  private String ensembleId;

  public PEEvacuationPlan getEvacuationPlan(Environment env, AdviceRepository ar)
    throws InvalidEnsembleIdException, PlacementServiceException {
    // Always rebuilds the plan and replaces the cached one. The environment name is used as the
    // plan's ensemble id.
    this.evacPlan =
        (SAPEEvacuationPlan) this.buildEvacuationPlan(env.getEnvironmentName(), env.getPhysicalConfiguration(),
            env.getVirtualConfiguration(), ar);
    return this.evacPlan;
  }

  public SAResilientPlacement(String ensembleId) {
    this.ensembleId = ensembleId;
  }

  public String getEnsembleId() {
    return this.ensembleId;
  }

  /**
   * Creates a copy of the given ResilientPlacement including its cached evacuation plan.
   *
   * @param placement   -   the placement to be copied
   * @param ensembleId  -   the ensemble id
   */
  public SAResilientPlacement(ResilientPlacement placement, String ensembleId) {
    super(placement, false, false);

    this.ensembleId = ensembleId;
    // The cached plan object is shared with the source, not copied. The cast requires it to be an
    // SAPEEvacuationPlan or null.
    this.evacPlan = (SAPEEvacuationPlan) placement.getCachedEvacuationPlan();

  }

  /**
   * Return the targeted host to which the VE with given ID should be moved to
   * in case it's current host fails.
   * uses the preexisting stored cached evacuation plan for the lookup
   */
  public PhysicalEntityID getCachedRelocationTarget(VirtualEntityID veId) {
    // Null when no plan has been built or set yet.
    if (evacPlan == null) {
      return null;
    }
    return evacPlan.getRelocationTarget(veId);
  }

  /**
   * Returns the cached evacuation plan.
   * @return The cached evacuation plan.
   */
  @Override
  public PEEvacuationPlan getCachedEvacuationPlan() {
    return this.evacPlan;
  }

  /*
   * Preloads a previously calculated evacuation plan into the current placement.
   */
  public void setEvacuationPlan(SAPEEvacuationPlan originalEvacPlan) {
    evacPlan = originalEvacPlan;
  }

  @Override
  public PEEvacuationPlan buildEvacuationPlan(IJobContext jobContext, PhysicalConfiguration pc,
                                              VirtualConfiguration vc, AdviceRepository theAdviceRepository)
    throws InvalidEnsembleIdException, PlacementServiceException {
    // the ensemble ID is taken from the JobContext
    String ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
    // Stored as the cache here as well, since the String overload leaves the cache untouched when
    // there are no VEs.
    evacPlan = (SAPEEvacuationPlan) buildEvacuationPlan(ensembleId, pc, vc, theAdviceRepository);

    return evacPlan;
  }

  public PEEvacuationPlan buildEvacuationPlan(String ensembleId, PhysicalConfiguration pc, VirtualConfiguration vc,
                                               AdviceRepository ar) throws InvalidEnsembleIdException {
    final String METHOD = "buildEvacuationPlan";

    // Terminology notes:
    // a source host is one designated as the failing host
    // a recovery host is one where needed VMs currently on the source host are positioned

    sLOGGER.info(METHOD + " " + SetUtil.stringify(vc.getAllVEs()));
    // This guard is required, not just a shortcut: findMinimumEvacSpace dereferences the VEs it
    // picks and would throw on an empty set. The cache is not updated on this path.
    if (vc.getAllVEs().isEmpty()) {
      sLOGGER.info("No VEs found in env, returning empty evac plan");
      return new SAPEEvacuationPlan(ensembleId, null);
    }

    // retrieve the resilient AdviceElements related to all VEs of this Environment
    Set<AdviceElement> resilientAEs = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class,
                                                                         AdviceElementType.RESILIENT_VE_AE),
                                                           null, null, null);
    sLOGGER.info(METHOD + " compute EvacPlan for " + resilientAEs.size() + " resiliency AEs ");

    // 0. Build some UTILITIES
    // 0a. Get all possible hosts of VMs from failing host
    // possibleHosts contain ... all hosts excluding frozen PEs and excluding PEs that would
    // break a locating anti-colocation advice , if they would take the VM
    ResilientPlacement pl = this;
    final Set<PhysicalEntityID> possibleHosts = filterFrozenAndAnticolocatedHosts(pc, vc, pl, ar);

    // 0b. Calculates the minimum resource values of participating VMs
    final Set<VirtualEntity> allVEs = vc.getAllVEs();
    // Hosts with less free capacity than this get no evacuation space.
    final ResourceValues minResourceValues = findMinimumEvacSpace(allVEs, ar);

    final Set<PhysicalEntity> PESet = pc.getAllPEs();

    // The new plan becomes the cache before planning starts. It covers every host, so no single
    // host id is given.
    this.evacPlan = new SAPEEvacuationPlan(ensembleId, null);
    final Set<AdviceElement> aeViolatedSet = new HashSet<>();

    // Built once from the current placement. Each host below plans against a fresh copy.
    final HashMap<PhysicalEntityID, SAEvacuationSpace> currentEvacSpaces =
      buildEvacuationSpaces(possibleHosts, pc, vc, pl, minResourceValues, ar);

    // iterate through every PE in the configuration
    for (PhysicalEntity nextPe : PESet) {
      final PhysicalEntityID nextPeId = (PhysicalEntityID) nextPe.getID();
      final Set<VirtualEntityID> hostedVeIds = EnvUtil.placedVEsOf(this, nextPeId);

      // each host is planned on its own copy of the evacuation spaces
      final HashMap<PhysicalEntityID, SAEvacuationSpace> currentEvacSpacesCopy =
        new HashMap<PhysicalEntityID, SAEvacuationSpace>();
      // Copying keeps each host's failure independent. Without it, space reserved for VEs of an
      // earlier host would be unavailable to later hosts, as if several hosts failed together.
      for (Map.Entry<PhysicalEntityID, SAEvacuationSpace> entry : currentEvacSpaces.entrySet()) {
        currentEvacSpacesCopy.put(entry.getKey(), new SAEvacuationSpace(entry.getValue()));
      }
      buildHostEvacuationPlan(evacPlan, nextPeId, hostedVeIds, possibleHosts, pc, vc, pl, minResourceValues, ar,
                              aeViolatedSet,
                              currentEvacSpacesCopy);
    }
    // VEs that found no target stay out of the plan. Their AEs are reported as soft violations
    // instead of failing the whole build.
    return handlePlanViolationsPartialPermitted(pl, evacPlan, aeViolatedSet);
  }

  public PEEvacuationPlan buildSpecificEvacuationPlan(String ensembleId, PhysicalConfiguration pc,
                                                      VirtualConfiguration vc, AdviceRepository ar,
                                                      PhysicalEntityID hostPeId, Set<VirtualEntityID> evacSet)
    throws InvalidEnsembleIdException {
    final String METHOD = "buildPartialEvacuationPlan";

    sLOGGER.info(METHOD + " compute partial EvacPlan for " + SetUtil.stringify(evacSet));

    // Get all possible hosts of VMs from failing host
    // possibleHosts contain ... all hosts excluding frozen PEs and excluding PEs that would
    // break a locating anti-colocation advice , if they would take the VM
    ResilientPlacement pl = this;
    final Set<PhysicalEntityID> possibleHosts = filterFrozenAndAnticolocatedHosts(pc, vc, pl, ar);
    // An empty minimum is used here instead of the sampled one, so the sampling step, which needs
    // at least one VE, is never run.
    final ResourceValues minResourceValues = new ResourceValues();

    // A local plan tied to hostPeId. Unlike buildEvacuationPlan, the result is returned but not
    // stored as this placement's cached plan.
    SAPEEvacuationPlan evacPlan = new SAPEEvacuationPlan(ensembleId, hostPeId);

    final Set<AdviceElement> aeViolatedSet = new HashSet<AdviceElement>();

    // Spaces are used without copying, since only one host is planned.
    final HashMap<PhysicalEntityID, SAEvacuationSpace> currentEvacSpaces =
      buildEvacuationSpaces(possibleHosts, pc, vc, pl, minResourceValues, ar);

    // only the given VEs of the given host are planned
    buildHostEvacuationPlan(evacPlan, hostPeId, evacSet, possibleHosts, pc, vc, pl, minResourceValues, ar,
                            aeViolatedSet, currentEvacSpaces);

    return handlePlanViolationsPartialPermitted(pl, evacPlan, aeViolatedSet);
  }

  private PEEvacuationPlan handlePlanViolationsPartialPermitted(ResilientPlacement pl, SAPEEvacuationPlan evacPlan,
                                                                Set<AdviceElement> aeViolatedSet) {
    // AEs whose VEs got no relocation target are added to the plan as soft violations
    if (aeViolatedSet.size() == 0) {
      return evacPlan;
    }
    final Set<AdviceElementSoftViolation> aeViolationSet = new HashSet<AdviceElementSoftViolation>();
    for (AdviceElement nextAe : aeViolatedSet) {
      aeViolationSet.add(new SAAdviceElementSoftViolation(nextAe));
    }
    evacPlan.addAeViolationSet(aeViolationSet);
    return evacPlan;
  }

  private void buildHostEvacuationPlan(SAPEEvacuationPlan evacPlan,
                                       PhysicalEntityID thePeId, Set<VirtualEntityID> evacSet,
                                       final Set<PhysicalEntityID> possibleHosts, PhysicalConfiguration pc,
                                       VirtualConfiguration vc, Placement pl, ResourceValues minResourceValues,
                                       AdviceRepository ar, Set<AdviceElement> aeViolatedSet,
                                       Map<PhysicalEntityID, SAEvacuationSpace> currentEvacSpaces) {
    final String METHOD = "buildHostEvacuationPlan";
    sLOGGER.info(CLASSNAME + " " + METHOD + " for nextPe=" + thePeId);

    // Recomputed from this placement, so only VEs actually on thePeId are planned, whatever
    // evacSet holds.
    final Set<VirtualEntityID> hostedVeIds = EnvUtil.placedVEsOf(this, thePeId);
    sLOGGER.info(CLASSNAME + " " + METHOD + " resiliencyAEs request..." + thePeId + " " + SetUtil.stringify(hostedVeIds));
    final Set<AdviceElement> resiliencyAEs =
      ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESILIENT_VE_AE),
                           hostedVeIds, null, null);
    sLOGGER.info(CLASSNAME + " " + METHOD + " resiliencyAEs got:" + SetUtil.stringify(resiliencyAEs));

    for (AdviceElement nextAe : resiliencyAEs) {
      sLOGGER.info(CLASSNAME + " " + METHOD + " next resilient Ae " + nextAe);

      // substract VEs with mandatory locking/pinning advice from the set
      Set<VirtualEntityID> nextVeIds = nextAe.getVirtualEntityIDs();
      // VEs locked or pinned with REQUIRE rigor are never relocated. They get no target and cause
      // no violation.
      nextVeIds = filterOutMandatoryLockedVEs(nextVeIds, ar);
      nextVeIds = filterOutMandatoryPinedVEs(nextVeIds, ar);

      // make intersection of hostedVeIds and nextVeIds
      nextVeIds.retainAll(hostedVeIds);
      // restricting to evacSet also allows building the evacuation plan for
      // a partial set of VEs
      nextVeIds.retainAll(evacSet);

      for (VirtualEntityID nextResilientVdId : nextVeIds) {
        try {
          // place() records the VE in the chosen space, so later VEs of this host are fitted
          // against what remains.
          final PhysicalEntityID targetPeId = place(nextResilientVdId, thePeId, currentEvacSpaces, ar, this, pc);
          evacPlan.setRelocationTarget(nextResilientVdId, targetPeId);
        } catch (ShadowException e) {
          // if no PE is found where to place the VE, then an appropriate SoftViolation is generated, and
          // the EvacPlan will be partial
          sLOGGER.info(CLASSNAME + " " + METHOD + " could not find an evacuation target for " + nextResilientVdId);
          aeViolatedSet.add(nextAe);
        }
      }
    }
  }

  /**
   * Removes VEs under a REQUIRE-rigor locked advice. Modifies and returns the given set.
   */
  private Set<VirtualEntityID> filterOutMandatoryLockedVEs(Set<VirtualEntityID> veIds, AdviceRepository ar) {
    final Set<AdviceElement> lockedAEs =
      ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.LOCKED_VE_AE), veIds, null, null,
                           SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.REQUIRE));
    final Set<VirtualEntityID> lockedVEs = new HashSet<>();
    for (AdviceElement adviceElement : lockedAEs) {
      lockedVEs.addAll(adviceElement.getVirtualEntityIDs());
    }
    veIds.removeAll(lockedVEs);
    return veIds;
  }

  /**
   * Removes VEs under a REQUIRE-rigor may-only-locate advice. Modifies and returns the given set.
   */
  private Set<VirtualEntityID> filterOutMandatoryPinedVEs(Set<VirtualEntityID> veIds, AdviceRepository ar) {
    final Set<AdviceElement> pinAEs =
      ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAY_ONLY_LOCATE_AE), veIds, null,
                           null, SetUtil.setOf(AdviceRigorType.class, AdviceRigorType.REQUIRE));
    final Set<VirtualEntityID> pinnedVEs = new HashSet<>();
    for (AdviceElement adviceElement : pinAEs) {
      pinnedVEs.addAll(adviceElement.getVirtualEntityIDs());
    }
    veIds.removeAll(pinnedVEs);
    return veIds;
  }

  /**
   * First fit, not best fit: the target is the first space in the map's iteration order that
   * accepts the VE, and HashMap order is unspecified. Throws ShadowException when no space takes
   * it, including when the map is empty.
   */
  private PhysicalEntityID place(VirtualEntityID veId, PhysicalEntityID hostingPeId,
                                 Map<PhysicalEntityID, SAEvacuationSpace> mapPlace, AdviceRepository ar, Placement newPl,
                                 PhysicalConfiguration pc) throws ShadowException {
    final String METHODNAME = "place";
    sLOGGER.info(CLASSNAME + " " + METHODNAME + " for veId=" + veId + " hostingPeId=" + hostingPeId + " mapPlace with " +
                 mapPlace.size() + " members");

    // the VE is placed in the first evacuation space other than its own host that it fits into
    Set<PhysicalEntityID> keys = mapPlace.keySet();
    for (PhysicalEntityID nextPeId : keys) {
      // The failing host's own space, if present, must never be chosen.
      if (nextPeId.equals(hostingPeId)) {
        continue;
      }
      SAEvacuationSpace nextES = mapPlace.get(nextPeId);
      boolean fitted = nextES.fits(veId, this, ar);
      if (fitted) {
        // fits() can pass while place() still fails. That space is then skipped and the search
        // goes on.
        try {
          nextES.place(veId, ar, newPl);
          return nextPeId;
        } catch (ShadowException se) {
          // ignore it try the next one
        }
      }
    }
    String message = "Could not find any host in which VE " + veId + " could fit!";
    throw new ShadowException(message);
  }

  /**
   * returns a map between PhysicalEntity and EvacuationSpace
   */
  private HashMap<PhysicalEntityID, SAEvacuationSpace> buildEvacuationSpaces(final Set<PhysicalEntityID> possibleHosts,
                                                                             PhysicalConfiguration pc,
                                                                             VirtualConfiguration vc, Placement pl,
                                                                             ResourceValues minResourceValues,
                                                                             AdviceRepository ar) {
    HashMap<PhysicalEntityID, SAEvacuationSpace> evacSpaceMap = new HashMap<PhysicalEntityID, SAEvacuationSpace>();

    for (PhysicalEntityID nextHost : possibleHosts) {
      ResourceValues freeResources = ResilienceUtils.computeHostFreeResources(nextHost, pc, vc, pl, ar);
      // Only hosts whose free resources are no lower than the sampled minimum get a space.
      if (freeResources.noLowerThan(minResourceValues)) {
        evacSpaceMap.put(nextHost,
                         new SAEvacuationSpace(pc.getPE(nextHost), EnvUtil.placedVEsOf(pl, nextHost), freeResources));
      }
    }
    return evacSpaceMap;
  }

  private ResourceValues findMinimumEvacSpace(final Set<VirtualEntity> allVEs, AdviceRepository ar) {
  	/*
  	 * find the minimum for cpu and memory.
  	 * if there are more than SAMPLE_SIZE virtual machines, randomly try SAMPLE_SIZE of them
  	 * and find the minimum required amount of resources when they fail over.
  	 * Note.. this does not have to be a perfect job. The cpu and memory values
  	 * may come from different virtual machines.
  	 */
  	/*
  	 * Sort the vmArray on the basis of the resource requirepment.
  	 */
    VSInfo[] allVeArray = allVEs.toArray(new VSInfo[0]);
    int vsesPoolSize = allVeArray.length;

    final int trials = vsesPoolSize > SAMPLE_SIZE ? SAMPLE_SIZE : vsesPoolSize;
    // TreeSet treats VEs the comparator ranks equal as duplicates, so the sets can hold fewer
    // entries than the pool.
    TreeSet<VirtualEntity> cpuSortedResilientSet =
      new TreeSet<VirtualEntity>(new VirtualEntityComparator(ar, ResourceType.CPU));
    TreeSet<VirtualEntity> memSortedResilientSet =
      new TreeSet<VirtualEntity>(new VirtualEntityComparator(ar, ResourceType.MEMORY));

    VirtualEntity cpuVe = null;
    VirtualEntity memVe = null;

    if (vsesPoolSize <= SAMPLE_SIZE) {
      for (VirtualEntity nextVe : allVEs) {
        cpuSortedResilientSet.add(nextVe);
        memSortedResilientSet.add(nextVe);
      }
      // strategy to find actual value for CPU:
      // the purpose is finding a close-to-minimum big VM with "tendency" to take a high percentage of CPU
      final int cutIndex = 1 + ((vsesPoolSize * CUT_PERCENTAGE) / 100);
      // Example: 45 VEs give cutIndex = 1 + 450 / 100 = 5, so the 5th VE in comparator order is
      // used. 100 VEs give 11. If the set holds fewer, the last one is used.
      for (int index = 0; index < cutIndex; index++) {
        if (cpuSortedResilientSet.isEmpty()){
        	break;
        }
        cpuVe = cpuSortedResilientSet.first();
        cpuSortedResilientSet.remove(cpuVe);
      }

      // strategy to find actual value for Memory:
      // the purpose is finding a close-to-minimum big VM with "tendency" to take a high percentage of Memory
      for (int index = 0; index < cutIndex; index++) {
        if (memSortedResilientSet.isEmpty()) {
        	break;
        }
        memVe = memSortedResilientSet.first();
        memSortedResilientSet.remove(memVe);
      }
    } else {
      // Unseeded, and draws are made with replacement. Repeated draws collapse in the sets, and
      // results can differ between runs for the same configuration.
      Random rand = new Random();
      for (int veIndex = 0; veIndex < trials; veIndex++) {
        final int nextIndex = rand.nextInt(vsesPoolSize);
        final VSInfo nextVe = allVeArray[nextIndex];
        cpuSortedResilientSet.add(nextVe);
        memSortedResilientSet.add(nextVe);
      }

      // strategy to find actual value for cpu:
      // the purpose is finding a close-to-minimum big VM with "tendency" to take a high percentage of CPU
      for (int index = 0; index < CUT_NUMBER; index++) {
        if (cpuSortedResilientSet.isEmpty()) {
        	break;
        }
        cpuVe = cpuSortedResilientSet.first();
        cpuSortedResilientSet.remove(cpuVe);
      }

      // strategy to find actual value for Memory:
      // the purpose is finding a close-to-minimum big VM with "tendency" to take a high percentage of Memory
      for (int index = 0; index < CUT_NUMBER; index++) {
        if (memSortedResilientSet.isEmpty()) {
        	break;
        }
        memVe = memSortedResilientSet.first();
        memSortedResilientSet.remove(memVe);
      }
    }

    // Non-null only because the pool is non-empty. Callers must not pass an empty set.
    final VirtualEntityID cpuId = (VirtualEntityID) cpuVe.getID();
    final VirtualEntityID memId = (VirtualEntityID) memVe.getID();

    final ResourceValues cpuRV = ResilienceUtils.buildVEReservations(cpuId, ar);

    final Long cpuValue = cpuRV.getValue(ResourceType.CPU);
    final ResourceValues memRV = ResilienceUtils.buildVEReservations(memId, ar);
    final Long memValue = memRV.getValue(ResourceType.MEMORY);
    final Collection<ResourceValues.ResourceValue<Long>> resourcesSet = new HashSet<>();
    resourcesSet.add(new ResourceValues.ResourceValue<>(ResourceType.CPU, cpuValue));
    resourcesSet.add(new ResourceValues.ResourceValue<>(ResourceType.MEMORY, memValue));
    return new ResourceValues(resourcesSet);
  }

/*
 * A locating anti-colocated AE could impose a situation that make a VM unable to be placed
 * on remaining set of PEs. So actually instead creating a failure path to a PE we should shrink
 * the remaining possible target PEs based on the existing anti-locating AEs.
 */

  private Set<PhysicalEntityID> findAntiLocateddHosts(PhysicalConfiguration pc, VirtualConfiguration vc,
                                                      Placement pl,  AdviceRepository ar) {
    Set<PhysicalEntity> allPEs = pc.getAllPEs();
    Set<VirtualEntity> allVEs = vc.getAllVEs();

    Set<PhysicalEntityID> returnedSet = new HashSet<PhysicalEntityID>();

    int totalNumberOfVEs = allVEs.size();
    for (PhysicalEntity nextPE : allPEs) {
      PhysicalEntityID nextPEid = (PhysicalEntityID) nextPE.getID();
      Set<PhysicalEntityID> nextPEIDSet = new HashSet<PhysicalEntityID>();
      nextPEIDSet.add(nextPEid);
      Set<AdviceElement> antiLocationAEs =
        ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAY_NOT_LOCATE_AE), null,
                             nextPEIDSet,
                             null);
  	  /*
  	   * Filter out the anti-locating AdviceElements generated by the populator. Those that are generated
  	   * by constraint when creating the VM must be retained.
  	   */
      antiLocationAEs = filterOutAEsFromSpecificAdvisor(antiLocationAEs, IPopulationAdvisorService.ADVISOR_ID);
      Set<VirtualEntityID> hostedVEIds = EnvUtil.placedVEsOf(pl, nextPEid);
  	  /*
  	   * gap is the number by which the anti-locating AdviceElements of this PE
  	   * exceed the number of VEs placed on the other hosts.
  	   */
      int gap = antiLocationAEs.size() - (totalNumberOfVEs - hostedVEIds.size());
      // Only PEs with at least one anti-locating AE not issued by the population advisor can be
      // excluded.
      if (antiLocationAEs.size() > 0) {
        // When gap equals the number of hosted VEs, the per-VE check is skipped and the PE is
        // excluded directly.
        if (gap >= 0 && gap != hostedVEIds.size()) {
  		  /*
  		   * look at each hosted VM one by one; every VM with an anti-locating restriction
  		   * to this PE reduces the gap.
  		   */
        for (VirtualEntityID nextHostedVeId : hostedVEIds) {
            Set<VirtualEntityID> nextVEIDSet = new HashSet<VirtualEntityID>();
            nextVEIDSet.add(nextHostedVeId);
            // This query does not drop population-advisor AEs.
            Set<AdviceElement> aesSet =
              ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.MAY_NOT_LOCATE_AE),
                                   nextVEIDSet, nextPEIDSet, null);
            if (aesSet.size() >= 1) {
              gap--;
            }
          }
        }
        // A PE is returned, and so excluded as a target, while gap is still non-negative.
        if (gap >= 0) {
          returnedSet.add(nextPEid);
        }
      }
    }
    return returnedSet;
  }

  /**
   * Returns the advice elements of the given set that were not issued by the given advisor.
   */
  public static Set<AdviceElement> filterOutAEsFromSpecificAdvisor(Set<AdviceElement> inputAEs,
                                                                   AdvisorID filteredOutAdvisorId) {
    // Returns a new set and leaves the input unchanged. Every AE needs a non-null advisor id,
    // since equals is called on it.
    Set<AdviceElement> resultSet = new HashSet<AdviceElement>();

    for (AdviceElement nextAe : inputAEs) {
      if (!nextAe.getAdvisorID().equals(filteredOutAdvisorId)) {
        resultSet.add(nextAe);
      }
    }
    return resultSet;
  }

  private Set<PhysicalEntityID> filterFrozenAndAnticolocatedHosts(PhysicalConfiguration pc,
                                                                  VirtualConfiguration vc, Placement pl,
                                                                  AdviceRepository ar) {
    Set<PhysicalEntity> allPEs = pc.getAllPEs();
    Set<PhysicalEntityID> returnedSet = new HashSet<PhysicalEntityID>();

    // all frozen PEs and anti-located PEs make up the invalid PE list
    Set<PhysicalEntityID> invalidPEIds = new HashSet<PhysicalEntityID>();

    final Set<AdviceElement> frozenAEs =
      ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.FROZEN_PE_AE), null, null, null);
    for (AdviceElement nextAe : frozenAEs) {
      // Every FROZEN_PE_AE must be a FrozenPhysicalEntityAdviceElement, or the cast throws.
      final Set<PhysicalEntityID> frozenPEIds = ((FrozenPhysicalEntityAdviceElement) nextAe).getPhysicalEntityIDs();
      invalidPEIds.addAll(frozenPEIds);
    }

    invalidPEIds.addAll(findAntiLocateddHosts(pc, vc, pl, ar));
    // Only PEs of the configuration can be returned. Invalid ids not in it are ignored.
    for (PhysicalEntity nextPE : allPEs) {
      PhysicalEntityID nextPEid = (PhysicalEntityID) nextPE.getID();
      if (!invalidPEIds.contains(nextPEid)) {
        returnedSet.add(nextPEid);
      }
    }
    return returnedSet;
  }

  @Override
  public void removeShadowsPels() {
    for (PlacementElement nextPel : getPlacementElements()) {
      if (ShadowVEImpl.isShadow(nextPel.getVEID())) {
        removePlacementElement(true, nextPel);
      }
    }
  }


}

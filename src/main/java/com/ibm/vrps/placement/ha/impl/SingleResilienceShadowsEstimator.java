/*
 * Reserves failover capacity for VEs that advice marks as resilient, by adding shadow VEs to the
 * environment together with advice elements that describe them. The single entry point gathers the
 * resilient VE ids from the advice repository and sizes one shadow from the largest host capacity
 * and the VE reservations. It then hands each host's placed resilient VEs, and each resilient VE
 * still to be deployed, to an AggregatedShadowsStructure. The shadows that structure yields become
 * new VMs in the virtual configuration, are appended to the caller's deploy set, and have their
 * generated advice installed. Most private methods are ResourceValues arithmetic for the sizing
 * step.
 */
package com.ibm.vrps.placement.ha.impl;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.exceptions.PivotSoftwareErrorException;
import com.ibm.ensemble.common.exceptions.PlacementServiceException;
import com.ibm.ensemble.common.placementoptimizer.pubint.MissingCapacityException;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.ResilientVirtualEntityAdviceElement;
import com.ibm.vrps.ae.iface.ResourceDemandAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualConfiguration;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualMachine;
import com.ibm.vrps.placement.ha.exceptions.ShadowException;
import com.ibm.vrps.placement.ha.iface.ShadowEstimator;
import com.ibm.vrps.placement.ha.iface.ShadowVE;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Adds shadow VEs to the environment that reserve capacity for the VEs
 * with a resiliency requirement, so that they can be recovered when a host fails.
 */
public class SingleResilienceShadowsEstimator implements ShadowEstimator {

  static final Class<SingleResilienceShadowsEstimator> sCLASS =
      SingleResilienceShadowsEstimator.class;
  static final String CLASSNAME = sCLASS.getName();
  /**
   * Looked up by the fixed name "vsilogger" rather than by CLASSNAME, so messages go to whatever
   * handlers are configured for that shared logger.
   */
  static Logger sLOGGER = Logger.getLogger("vsilogger");
  private static SingleResilienceShadowsEstimator singleton = null;

  /**
   * Creates the instance on the first call and returns that same object on every later call; the
   * private constructor makes this the only way to obtain one.
   */
  public static ShadowEstimator getInstance() {
    if (singleton == null) {
      singleton = new SingleResilienceShadowsEstimator();
    }
    return singleton;
  }

  private SingleResilienceShadowsEstimator() {
  }

  /**
   * Changes env, ar and toBeDeployedVeIds in place rather than returning a result.
   * MissingCapacityException comes from sizing, when the hosts' net capacity cannot hold even the
   * non-resilient reservations.
   */
  @Override
  public void augmentEnvironmentWithShadows(
      IJobContext jobContext, Environment env,
      AdviceRepository ar, Set<VirtualEntityID> toBeDeployedVeIds)
      throws
      MissingCapacityException, PlacementServiceException,
      InvalidEnsembleIdException, DataModelException {

    // Used only to label the MissingCapacityException that computeShadowSize may throw.
    String ensembleId =
        JobUtilities.extractEnsembleId(jobContext, true);
    //
    // Decide on which VEs need to be resilient, and on possible
    // hosts for new shadows
    //
    HashSet<VirtualEntityID> resilientVEIds =
        getResilientVEs(ar, env);
    // With nothing resilient the method returns before sizing, so no capacity check runs and env,
    // ar and the deploy set stay unchanged.
    if (resilientVEIds.size() == 0) {
        sLOGGER.info(" No resiliency requirements, no need for shadows!");
        return;
    }
    Set<PhysicalEntityID> possibleTargetHostsIds =
        findPossibleHosts(jobContext, env);
    //
    // Compute size of shadow:
    //   - The biggest host will be able to replace any other host
    //   - The VE with biggest reservation sets the limit - the shadow
    //     must be able to contain that largest VE.
    //
    ResourceValues shadowSize =
        computeShadowSize(possibleTargetHostsIds, resilientVEIds,
        env, ensembleId, ar);

    //
    //  1) try protect all evacuatable hosts
    //  2) try protect new incoming VEs
    //   
    AggregatedShadowsStructure  currentShadowsSets = new AggregatedShadowsStructure(env, ar, shadowSize);
    // Every host in the physical configuration is treated as one that may need evacuating, and one
    // structure accumulates shadows across all of these hosts and the to-be-deployed VEs below.
    Set<PhysicalEntityID> evacuatableHostSet = getEvacuatableHostSet(jobContext, env);
    //
    //  Protect all evacuatable hosts
    //
    for (PhysicalEntityID nextPeId : evacuatableHostSet) {
        Set<VirtualEntityID> nextVEResilientSet = EnvUtil.placedVEsOf(env.getPlacement(), nextPeId);
        // Narrows the host's placed VEs to the resilient ones; a host with no resilient VE is
        // still passed, with an empty set.
        nextVEResilientSet.retainAll(resilientVEIds);
        try {        
            currentShadowsSets.protectAnotherSet(nextPeId, nextVEResilientSet);
        }
        catch (ShadowException e) {
            // A failure for one host is only logged, and the loop goes on to the next host.
            sLOGGER.info("Could not find a shadow protection for VE with id=" + nextPeId);
        }
    }
    //
    //  Treat new incoming VEs.
    //
    if (toBeDeployedVeIds != null) {
        for (VirtualEntityID deployId : toBeDeployedVeIds) {
            try {
                if (resilientVEIds.contains(deployId)) {
                    currentShadowsSets.protectANonPlacedVE(deployId);
                }
            }
            catch (ShadowException e) {
                sLOGGER.info("Could not create a shadow protection for VE do be deployed with id=" + deployId);
                // Unlike the host loop, the first failure here ends the loop, so the remaining
                // to-be-deployed VEs get no protection attempt.
                break;
            }
        }
    }
    //
    // Add the VEs representing the protecting shadows to
    // the environment
    //
    VirtualConfiguration virtConf = env.getVirtualConfiguration();
    // The cast that follows requires the virtual configuration to be an SAVirtualConfiguration.
    Set<ShadowVE> theShadows = currentShadowsSets.getShadowsSet();
    Set<VirtualEntity> addedVEs = createShadowVEs(theShadows);
    for (VirtualEntity nextVe : addedVEs) {
      ( (SAVirtualConfiguration) virtConf).addVE(nextVe);
    }
    //
    // Add these shadows to the demands
    //
    if (toBeDeployedVeIds != null) {
      for (VirtualEntity nextVe : addedVEs) {
          // Putting the shadow ids into the caller's deploy set makes them part of what is placed
          // next; with a null set the shadows are still added to the configuration but to no
          // deploy set.
          toBeDeployedVeIds.add((VirtualEntityID) nextVe.getID());
      }
    }
    
    //
    // Write Advice-Elements representing the shadows 
    // - a shadow is a VE with special demands (it represents
    //   the minimum resource needed to cope with any failure)
    // - it is resilient to all VEs it protects. This fact
    //   is indicated by a VE which is resilient to these protected VEs
    //   
    //
      Set<AdviceElement> shadowsAE = new HashSet<AdviceElement>();
      // Advice from all shadows is pooled so installAll runs once, and that call requires ar to be
      // an SAAdviceRepository.
      for (ShadowVE nextShadow : theShadows) {
          shadowsAE.addAll(nextShadow.generateAEs());          
      }
      ((SAAdviceRepository)ar).installAll(shadowsAE);      
  }

  /**
   * Builds one SAVirtualMachine per shadow, identified by the shadow's id, with an empty property
   * map and the fixed constructor values shown.
   */
  private Set<VirtualEntity> createShadowVEs(Set<ShadowVE> shadows) {
    Set<VirtualEntity> addedVEs = new HashSet<VirtualEntity>();
    for (ShadowVE nextShadow : shadows) {
      VirtualEntityID veid = new SAVirtualEntityID(nextShadow.getId());
      Map<String, String> veProps = new HashMap <String, String> ();
      VirtualEntity newVe = new SAVirtualMachine(veid, null, -1, veProps,
                                                 Boolean.valueOf(true));
      addedVEs.add(newVe);
    }
    return addedVEs;
  }

  /**
   * First checks overall capacity, then splits the biggest host into equal shares. Example: a
   * biggest host of 64 CPU and 256 memory and a smallShadow of 4 CPU and 32 memory give ratios 16
   * and 8, so largestPack returns 8 and the percentage is 100 / 8 = 12.
   */
  private ResourceValues computeShadowSize(Set<PhysicalEntityID>
                                           possibleTargetHostsIds,
                                           HashSet<VirtualEntityID> resilientVEIds, Environment env,
                                           String ensembleId, AdviceRepository ar) throws
      PlacementServiceException, MissingCapacityException {

    //
    // Compute the size of the biggest host.
    //
    ResourceValues biggestHost = computeBiggestHost(possibleTargetHostsIds, env);
    ResourceValues hostsAggregatedCapacities =
      aggregatedResourceValues(possibleTargetHostsIds, env, ar);

    ResourceValues aggregatedReservation = computeAggregatedReservations(ar, env);
    // Net host capacity, total minus per-host overhead, must be no lower than all minimum demands
    // plus residual capacity, or no placement is attempted.
    if (!hostsAggregatedCapacities.noLowerThan(aggregatedReservation)) {
      throw new MissingCapacityException(ensembleId, possibleTargetHostsIds, aggregatedReservation,
                                         hostsAggregatedCapacities,
                                         "Not enough capacities in hosts for even a non resilient placement");
    }

    //
    // Compute the ratio between the biggest host and the smallest shadow
    //
    ResourceValues smallestShadow = smallestShadow(ar, resilientVEIds, env);
    long largestRatio = largestPack(biggestHost, smallestShadow);

    //
    // Limit the splitting ratio to 100
    //

    if (largestRatio > 100) {
        sLOGGER.info("largestRatio is modified from " + largestRatio + " to 100 ");
        // Capping at 100 keeps the integer division below at 1 or more; a ratio of 250, for
        // example, becomes 100 and yields 1 percent.
        largestRatio = 100;
    }

    // Integer division, so a ratio of 8 gives 12 rather than 12.5 and a ratio of 3 gives 33.
    ResourceValues percent = new ResourceValues(100 / largestRatio);
    ResourceValues shadowSize =
        biggestHost.multiplyAsPercent(percent, false);

    //
    // Augment the shadow size to be at least the smallest shadow
    //
    shadowSize = smallestShadow.augmentToFit(shadowSize);

    return shadowSize;
  }

  /**
   * Returns how many copies of smallItem fit in bigOne, taking the minimum over resource types
   * where smallItem is positive. If smallItem is positive in no type, the result stays
   * Long.MAX_VALUE, which the caller caps at 100. The guard throws when bigOne is lower than
   * smallItem.
   */
  private long largestPack(ResourceValues bigOne, ResourceValues smallItem) throws
      PlacementServiceException {

    if (!bigOne.noLowerThan(smallItem)) {
      throw new PivotSoftwareErrorException(" Invalid call to largestPack " + this +
                                            " smallItem=" + smallItem);
    }

    long retNum = Long.MAX_VALUE;
    for (ResourceType resType : ResourceType.values()) {
      if (smallItem.getValue(resType) > 0) {
        long ratio = bigOne.getValue(resType) / smallItem.getValue(resType);
        retNum = (ratio < retNum) ? ratio : retNum;
      }
    }
    return retNum;
  }

  /**
   * Null filters fetch every RESILIENT_VE_AE; the VE ids of each element whose level is not
   * NOT_RESILIENT are merged, and the set collapses duplicates.
   */
  private HashSet<VirtualEntityID> getResilientVEs(AdviceRepository ar,
                                                   Environment env) {
    Set<AdviceElementType> aetSet = new HashSet<AdviceElementType>();
    aetSet.add(AdviceElementType.RESILIENT_VE_AE);

    Set<AdviceElement> resAESet = ar.
        getAdviceElements(aetSet, null, null, null);
    HashSet<VirtualEntityID> resultSet = new HashSet<VirtualEntityID>();
    for (AdviceElement ae : resAESet) {
      ResilientVirtualEntityAdviceElement resAe =
          (ResilientVirtualEntityAdviceElement) ae;
      if (resAe.getRequiredResiliencyLevel().getValue() !=
          ResiliencyLevel.PossibleResiliencyValues.NOT_RESILIENT) {
        resultSet.addAll(resAe.getVirtualEntityIDs());
      }
    }
    return resultSet;
  }

  /**
   * Starts from an empty ResourceValues and folds in each host's total capacity with augmentToFit;
   * an empty host set returns the empty value.
   */
  private ResourceValues computeBiggestHost(Set<PhysicalEntityID>
                                            possibleTargetHostsIds, Environment env) {
    ResourceValues biggestHost = new ResourceValues();
    for (PhysicalEntityID nextPeId : possibleTargetHostsIds) {
      PhysicalEntity nextPe =
          env.getPhysicalConfiguration().
          getPE(nextPeId);
      ResourceValues nextHostCapacities = nextPe.getTotalCapacity();
      biggestHost = biggestHost.augmentToFit(nextHostCapacities);
    }
    return biggestHost;
  }

  /**
   * Returns the first host whose total capacity is no lower than bigHostCapacities, in the set's
   * iteration order, or null when none is.
   */
  private PhysicalEntityID biggestHostExists(Set<PhysicalEntityID>
                                           possibleTargetHostsIds, Environment env,
                                           ResourceValues bigHostCapacities) {
    for (PhysicalEntityID nextPeId : possibleTargetHostsIds) {
      PhysicalEntity nextPe =
          env.getPhysicalConfiguration().
          getPE(nextPeId);
      ResourceValues nextHostCapacities = nextPe.getTotalCapacity();
      if (nextHostCapacities.noLowerThan(bigHostCapacities)) {
        return nextPeId;
      }
    }
    return null;
  }

  /**
   * Folds each resilient VE's reservation, as built by ResilienceUtils, into one value through
   * augmentToFit, starting from empty.
   */
  private ResourceValues smallestShadow(AdviceRepository ar,
                                        HashSet<VirtualEntityID> resVEIds, Environment env) {
    ResourceValues smallest = new ResourceValues();
    for (VirtualEntityID nextVeId : resVEIds) {
      ResourceValues nextResourceValues =
          ResilienceUtils.buildVEReservations(nextVeId, ar);
      smallest = smallest.augmentToFit(nextResourceValues);
    }
    return smallest;
  }

 /**
   * Aggregate the reservation of all VEs, plus the residual capacity.
   */
  private ResourceValues computeAggregatedReservations(AdviceRepository ar,
                                                       Environment env) throws
      PlacementServiceException {

    ResourceValues aggregatedReservation = new ResourceValues();
    //
    //  Get all MinResources AEs.
    //

    Set<AdviceElementType> aetSet = new HashSet<AdviceElementType>();
    // Every minimum-demand element is summed, not only those of resilient VEs.
    aetSet.add(AdviceElementType.MIN_DEMAND_AE);
    Set<AdviceElement> reservationAESet =
        ar.getAdviceElements(aetSet, null, null, null);
    for (AdviceElement nextAe : reservationAESet) {
      Resource reservation = ( (ResourceDemandAdviceElement) nextAe).
          getResourceDemand();
      try {
        aggregatedReservation =
            aggregatedReservation.addResource(reservation);
      }
      catch (NoSuchFieldException e) {
        // addResource reports an unknown resource field with NoSuchFieldException, which is
        // rethrown wrapped so callers see only PlacementServiceException.
        throw new PlacementServiceException(e);
      }
    }
    //
    // Add also the residual capacity.
    //
    ResourceValues residuals =
        SAAdviceUtil.getTotalResidualCapacity(null, ar);
    // The residual capacity is queried with a null first argument and counted as demand, on top of
    // the minimum demands.
    aggregatedReservation = aggregatedReservation.add(residuals);
    return aggregatedReservation;
  }

  /**
   * Subtracts the summed per-host overheads from the summed total capacities of the given hosts.
   */
  private ResourceValues aggregatedResourceValues(Set<PhysicalEntityID> hostsIdSet,
                                                  Environment env, AdviceRepository ar) {
    //
    // Compute the aggregated capacities of the hosts
    // After deducting the overhead that must happen when the host runs a VM
    //

    ResourceValues aggregatedNeto =
        aggregatedTotalResourceValues(hostsIdSet, env);
    ResourceValues totalOverheads = aggregatedOverhead(hostsIdSet, env, ar);
    aggregatedNeto = aggregatedNeto.subtract(totalOverheads);
    return aggregatedNeto;
  }

  /**
   * Sums ResilienceUtils.computeHostOverhead over the hosts; env is not consulted.
   */
  private ResourceValues aggregatedOverhead(Set<PhysicalEntityID> hostsIdSet,
                                            Environment env, AdviceRepository ar) {
    ResourceValues totalOverhead = new ResourceValues();
    for (PhysicalEntityID nextPeId : hostsIdSet) {
      ResourceValues hostOverhead = ResilienceUtils.computeHostOverhead(nextPeId,
          ar);
      totalOverhead = totalOverhead.add(hostOverhead);
    }
    return totalOverhead;
  }

  private ResourceValues aggregatedTotalResourceValues(Set<PhysicalEntityID>
                                                       hostsIdSet, Environment env) {
    ResourceValues aggregated = new ResourceValues();
    for (PhysicalEntityID nextId : hostsIdSet) {
      PhysicalEntity nextPe =
          env.getPhysicalConfiguration().
          getPE(nextId);
      ResourceValues rv = nextPe.getTotalCapacity();
      aggregated = aggregated.add(rv);
    }
    return aggregated;
  }

  /**
   * Returns the ids of every PE in the physical configuration; the job context is not consulted.
   */
  Set<PhysicalEntityID> findPossibleHosts(IJobContext jobContext, Environment env) throws
      PlacementServiceException, InvalidEnsembleIdException, DataModelException {

    Set<PhysicalEntityID> possibleTargetHostsIds = new HashSet<PhysicalEntityID>();
    Set<PhysicalEntity> allHosts = env.getPhysicalConfiguration().getAllPEs();
    for (PhysicalEntity hs : allHosts) {
      possibleTargetHostsIds.add((PhysicalEntityID) hs.getID());
    }
    return possibleTargetHostsIds;
  }
  
  /**
   * Returns the same full set of host ids as findPossibleHosts, so every host is considered
   * evacuatable.
   */
  Set<PhysicalEntityID> getEvacuatableHostSet(IJobContext jobContext, Environment env) throws
      PlacementServiceException, InvalidEnsembleIdException, DataModelException {
    Set<PhysicalEntityID> evacuatableHostSet = new HashSet<PhysicalEntityID>();
    Set<PhysicalEntity> allHosts = env.getPhysicalConfiguration().getAllPEs();
    for (PhysicalEntity hs : allHosts) {
      evacuatableHostSet.add((PhysicalEntityID) hs.getID());
    }
    return evacuatableHostSet;
  }
}

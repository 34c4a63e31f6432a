package com.ibm.ensemble.recommendations.impl;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for recommendation builders
 * @param <T> : Recommendation type
 */
public abstract class RecommendationBuilder<T> {

    /**
     * Placement the recommendation is built for
     */
    protected Placement _placement;

    /**
     * Advice repository
     */
    protected AdviceRepository _adviceRep;

    /**
     * Environment reference to be used for building a placement
     */
    protected Environment _env;

    /**
     * Resource recommendation result
     */
    protected AddResourcesRecommendation _resourceRecommendation;

    /**
     * VS violation Ids
     */
    protected Map<VirtualEntityID, VSInfo> _violateVEs;

    /**
     * Map of host resources that can be allocated for the VSs violating entries.
     */
    protected Map<PhysicalEntityID, ExtendedHostMachine> _availableHostResources;

    /**
     * HA violated VEs
     */
    protected Map<VirtualEntityID, VSInfo> _haViolatedVEs;

    /**
     * Gathers all three kinds of violation carried by the exception: advice element, host capacity
     * and unplaced.
     */
    public RecommendationBuilder(InvalidPlacementException placementExp,
                                 AdviceRepository adviceRepository,
                                 Environment environment){
        _adviceRep = adviceRepository;
        _env = environment;
        _placement = placementExp.getPlacement();
        _resourceRecommendation = null;

        _violateVEs = new HashMap<VirtualEntityID, VSInfo>();
        _availableHostResources = new HashMap<PhysicalEntityID, ExtendedHostMachine>();
        _haViolatedVEs = new HashMap<VirtualEntityID, VSInfo>();
        // The order matters. findViolatingVEs may rely on the free capacity collected first. Both
        // are overridable and run from this constructor, so a subclass's own field initializers
        // and constructor body have not run yet; overrides may only use the fields assigned above.
        try {
            findAvailableHostCapacity();
            findViolatingVEs(placementExp.getAEViolations(),
                             placementExp.getHostCapacityViolations(),
                             placementExp.getUnplacedViolations());
        } catch (NoSuchFieldException e) {
            // A NoSuchFieldException does not stop construction. The maps keep whatever was added
            // before it was thrown.
            e.printStackTrace();  // TODO: Do nothing. Just no recommendations
        }
    }

    /**
     * Only advice element violations are given here, so the host capacity and unplaced sets are
     * passed empty.
     */
    public RecommendationBuilder(Placement  placement,
                                 Set<AdviceElementViolation> aeViolations,
                                 AdviceRepository adviceRepository,
                                 Environment environment){
        _adviceRep = adviceRepository;
        _env = environment;
        _placement = placement;
        _resourceRecommendation = null;

        _violateVEs = new HashMap<VirtualEntityID, VSInfo>();
        _availableHostResources = new HashMap<PhysicalEntityID, ExtendedHostMachine>();
        _haViolatedVEs = new HashMap<VirtualEntityID, VSInfo>();
        try {
            findAvailableHostCapacity();
            findViolatingVEs(aeViolations,
                             new HashSet<HostCapacityViolation>(),
                             new HashSet<UnplacedVeViolation>());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();  // TODO: Do nothing. Just no recommendations
        }
    }


    /**
     * Environment comes first because this overload would otherwise have the same erased signature
     * (Placement, Set, AdviceRepository, Environment) as the one above.
     */
    public RecommendationBuilder(Environment environment,
                                 Placement placement,
                                 Set<AdviceElementSoftViolation> aeSoftViolations,
                                 AdviceRepository adviceRepository){
        _adviceRep = adviceRepository;
        _env = environment;
        _placement = placement;
        _resourceRecommendation = null;

        _violateVEs = new HashMap<VirtualEntityID, VSInfo>();
        _availableHostResources = new HashMap<PhysicalEntityID, ExtendedHostMachine>();
        _haViolatedVEs = new HashMap<VirtualEntityID, VSInfo>();
        // A Set<AdviceElementSoftViolation> is not a Set<AdviceElementViolation> under Java
        // generics, so the soft violations are copied into a set of the supertype.
        Set<AdviceElementViolation> aeViolations = new HashSet<AdviceElementViolation>();
        for (AdviceElementSoftViolation nextViol : aeSoftViolations){
            aeViolations.add(nextViol);
        }

        try {
            findAvailableHostCapacity();
            findViolatingVEs(aeViolations,
                             new HashSet<HostCapacityViolation>(),
                             new HashSet<UnplacedVeViolation>());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();  // TODO: Do nothing. Just no recommendations
        }
    }

    /**
     * Construct the recommendation
     * @return The recommendation
     */
    protected abstract T constructRecommendation();

    /**
     * Find placements for sets of location groups
     * @param vioatedLGs violated location groups
     * @param nonViolatedLGs non violated location groups
     * @return Possible placement for the location groups
     */
    protected abstract PossibleSolution findValidPlacement(Set<LocationGroup> vioatedLGs,
                                                           Set<LocationGroup> nonViolatedLGs);

    /**
     * Find VEs the violates the given advice elements violations and placement under the constraints.
     */
    protected abstract void findViolatingVEs(Set<AdviceElementViolation> aeViolations,
                                             Set<HostCapacityViolation> hostCapacityViolations,
                                             Set<UnplacedVeViolation> unplacedViolations) throws NoSuchFieldException;

    /**
     * Builds a set of location groups from the violating VEs.
     * @return set of location groups
     */
    protected abstract Set<LocationGroup> buildLocationGroups();

    /**
     * Calculate free resource on the host. Should be done only once.
     */
    protected abstract void findAvailableHostCapacity() throws NoSuchFieldException;
}

/*
 * Turns a placement that failed or that breaks advice into a recommendation to add hosts.
 * findViolatingVEs collects the violating virtual servers: unplaced ones, enough VEs to relieve
 * overfull hosts, VEs named by violated location, demand and collocation advice, and new VEs on
 * frozen hosts. It keeps resilience-only violators in a separate HA map. findAvailableHostCapacity
 * fills _availableHostResources with each host's free capacity. constructRecommendation credits
 * back the space held by violated VEs, partitions them into location groups, groups HA violators
 * by current host, and asks GroupBasedPossibleSolution for one placement, bundling everything into
 * an AddResourcesRecommendationImpl.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.ensemble.common.compatibilityadvisor.pubint.ICompatibilityAdvisorService;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.recommendations.iface.AddResourcesRecommendation;
import com.ibm.ensemble.common.recommendations.iface.BasicLocationGroup;
import com.ibm.ensemble.common.recommendations.iface.GeneralContext;
import com.ibm.ensemble.common.recommendations.iface.LocationGroup;
import com.ibm.ensemble.common.recommendations.iface.LocationGroupExclusion;
import com.ibm.ensemble.common.recommendations.iface.PossibleSolution;
import com.ibm.ensemble.common.securityadvisor.pubint.SecurityPolicyType;
import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAMultiCoreHostMachine;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.standalone.util.PlacementDiffUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Works on state it inherits rather than declares: _violateVEs, _haViolatedVEs,
 * _availableHostResources, _placement, _env and _adviceRep. The built result is kept in
 * _resourceRecommendation.
 */
public class AddResourceRecommendationBuilder extends RecommendationBuilder<AddResourcesRecommendation> {
    
    static final Class<AddResourceRecommendationBuilder> sCLASS = AddResourceRecommendationBuilder.class;
    static final String CLASSNAME = sCLASS.getName();
    
    /**
     * Logger.getLogger returns the one logger registered under this name, so these INFO traces
     * share it with any other code using the same name.
     */
    static Logger sLOGGER = Logger.getLogger("vsilogger");


    /**
     * Passes the placement exception straight to the base constructor together with the repository
     * and environment.
     */
    public AddResourceRecommendationBuilder(InvalidPlacementException placementExp, AdviceRepository adviceRepository, Environment environment) {
        super(placementExp, adviceRepository, environment);
    }
    
    public AddResourceRecommendationBuilder(Placement pl, Set<AdviceElementViolation> aeViolSet, AdviceRepository adviceRepository, Environment environment) {
        super(pl, aeViolSet, adviceRepository, environment);
    }
    
    /**
     * The soft-violation variant puts the environment before the repository, and passes it first
     * to the base constructor. After generic erasure both three-set-argument constructors take
     * (Placement, Set, ...), so the differing parameter order is what keeps the two signatures
     * distinct.
     */
    public AddResourceRecommendationBuilder(Placement pl, Set<AdviceElementSoftViolation> aeSoftViolSet, Environment environment, AdviceRepository adviceRepository) {
        super(environment, pl, aeSoftViolSet, adviceRepository);
    }

    
    /**
     * @return AddResourcesRecommendation
     */
    @Override
    public AddResourcesRecommendation constructRecommendation() {
        
        // Runs before findValidPlacement and before _availableHostResources is handed to the
        // recommendation, so both see the violated VEs' allocations returned to their hosts as
        // free capacity.
        substractViolatedVSFromHostCapacity();
    	
        Set<LocationGroup> locationGroupSet = buildLocationGroups();
        // HA groups are built only from _haViolatedVEs. findViolatingVEs removes from that set
        // every VE it records as an ordinary violator in the same run.
        Set<LocationGroup> haLocationGroupSet = buildHALocationGroup();
        // Only the HA groups' like-host sets feed this count; the ordinary groups do not
        // contribute.
        int haRequiredHosts = calcLikeUniqueHosts(haLocationGroupSet);
        
        PossibleSolution solution = findValidPlacement(locationGroupSet,haLocationGroupSet);
        
        // A new map, so merging does not alter _violateVEs. HA entries are added second and would
        // replace an ordinary entry with the same ID.
        Map<VirtualEntityID, VSInfo> violatedVEs = new HashMap<VirtualEntityID, VSInfo>(_violateVEs);
        violatedVEs.putAll(_haViolatedVEs);
        
        // getMinimumHostDemand runs over every VE in the virtual configuration, not only the
        // violated ones. The solution set holds just the one solution built above.
        _resourceRecommendation = new AddResourcesRecommendationImpl(violatedVEs, _availableHostResources, 
        		SetUtil.setUnion(locationGroupSet,haLocationGroupSet), 
        		getMinimumHostDemand(_env.getVirtualConfiguration().getAllVEs()),
        		haRequiredHosts,
        		SetUtil.setOf(PossibleSolution.class, solution)); 
        return _resourceRecommendation;
    }
    
    /**
     * Collects one like-host set per group into a list and returns the size of the collection
     * RecommendationUtils.calcUniqueHosts derives from it. An empty group set passes an empty
     * list.
     */
    private int calcLikeUniqueHosts(Set<LocationGroup> locationGroups)
    {
    	List<Set<PhysicalEntityID>> likeSets = new ArrayList<Set<PhysicalEntityID>>();

    	for (LocationGroup group : locationGroups)
    	{
    		likeSets.add(group.getlikeHostsID());
    	}
    	
    	return RecommendationUtils.calcUniqueHosts(likeSets).size();
    }
    
    @Override
    protected PossibleSolution findValidPlacement(Set<LocationGroup> locationGroupSet, Set<LocationGroup> halocationGroupSet) {
    	// Gets the host machines with their free capacities, after the credit made in
    	// constructRecommendation, plus both group sets. The object returned is the one
    	// buildSoultion populated against _env.
    	GroupBasedPossibleSolution possibleSolution = new GroupBasedPossibleSolution(_availableHostResources.values(), locationGroupSet, halocationGroupSet);
        possibleSolution.buildSoultion(_env);
        
        return possibleSolution;
    }
    
    /**
     * Flattens the VE IDs of every unplaced-VE violation into one set; an ID named by several
     * violations appears once.
     */
    private Set<VirtualEntityID> findViolatingUnplacedVEs(Set<UnplacedVeViolation> upViolations)
    {
        Set<VirtualEntityID> violatedVEs = new HashSet<VirtualEntityID>();
        
        for (UnplacedVeViolation unplacedViolation: upViolations)
        {
            for (VirtualEntityID veID : unplacedViolation.getVirtualEntityIDs())
            {
                violatedVEs.add(veID);
            }
        }
        
        return violatedVEs;
    }
    /**
     * Chooses VEs to evict from overfull hosts. Hosts come from residual-capacity elements among
     * the violated advice in ar and from host-capacity violations. Each such host needs an entry
     * in _availableHostResources, which findAvailableHostCapacity provides; a missing entry fails
     * at the get below.
     */
    private Set<VirtualEntityID> findCapacityViolatedVEs(AdviceRepository ar, Set<HostCapacityViolation> hcViolations) throws NoSuchFieldException
    {
        Set<VirtualEntityID> violatedVEs = new HashSet<VirtualEntityID>();
        
        Set<PhysicalEntityID> violatedPEs = new HashSet<PhysicalEntityID>();
        
        // add all hosts that have residual capacity exceeded
        Set<AdviceElement> resourceRelatedElements = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.RESIDUAL_CAPACITY_AE), null, null, null);
        for (AdviceElement residualAdvice : resourceRelatedElements)
        {
            violatedPEs.addAll(residualAdvice.getPhysicalEntityIDs());
        }
        
        // Add hosts that are suffering from violation because of VESs placed on them
        for (HostCapacityViolation capViolation: hcViolations) {
            violatedPEs.addAll(capViolation.getPhysicalEntityIDs());
        }
        
        // For each violated host find the number of VEs we must remove to remove the capacity exceeding/residual violations
        for (PhysicalEntityID violatedPE : violatedPEs)
        {            
            ResourceValues exceedCapacity = new ResourceValues(_availableHostResources.get(violatedPE).getTotalCapacity());
            // The stored capacity is the host's free capacity, so a negative component means the
            // host is overcommitted. Hosts without a negative component are skipped.
            if (!exceedCapacity.noNegative())
            {
                exceedCapacity.getMissingGap();
                
                // The intersection below reads _violateVEs before findViolatingVEs adds this run's
                // results to it. The first pick therefore prefers VEs already recorded as
                // violating from earlier.
                Set<VirtualEntityID> placedVEsOnViolatedPE = EnvUtil.placedVEsOf(_placement, violatedPE);
                
                // Calculate size of most filling set first starting with violating VEs
                Set<VirtualEntityID> violatedSet = RecommendationUtils.getSubsetVEsWithAccomulatedResources
                    (SetUtil.setIntersection(placedVEsOnViolatedPE, _violateVEs.keySet()), exceedCapacity, _placement);
                
                // The gap passed to the second selection is recomputed from the chosen set's total
                // reservation and the previous gap value.
                exceedCapacity = RecommendationUtils.getTotalVSReservation(_env,violatedSet).subtract(exceedCapacity);
                exceedCapacity.getMissingGap();
                violatedVEs.addAll(violatedSet);
                // Removing everything chosen so far limits the second selection to VEs on this
                // host not yet marked. This mutates the set EnvUtil.placedVEsOf returned.
                placedVEsOnViolatedPE.removeAll(violatedVEs);
                // Calculate size of second most filling set from non violating VEs
                violatedVEs.addAll(RecommendationUtils.getSubsetVEsWithAccomulatedResources(placedVEsOnViolatedPE, exceedCapacity, _placement));
            }
        }
        
        return violatedVEs;
    }
    /**
     * Every VE named by a violated may-not-locate, may-only-locate, min-demand or
     * may-not-collocate element counts as violating. For violated frozen-host elements, only the
     * VEs PlacementDiffUtil reports as new on those hosts are taken, not every VE on them.
     */
    private Set<VirtualEntityID> findViolatingAdviceVEs(AdviceRepository ar)
    {
        Set<VirtualEntityID> violatedVEs = new HashSet<VirtualEntityID>();

        Set<AdviceElementType> resourceRelatedAdvices = SetUtil.setOf(AdviceElementType.class,AdviceElementType.MAY_NOT_LOCATE_AE, AdviceElementType.MAY_ONLY_LOCATE_AE, AdviceElementType.MIN_DEMAND_AE, AdviceElementType.MAY_NOT_COLLOCATE_AE);
        Set<AdviceElement> resourceRelatedElements = ar.getAdviceElements(resourceRelatedAdvices, null, null, null);
        
        for (AdviceElement advice : resourceRelatedElements)
        {
            for (VirtualEntityID veID : advice.getVirtualEntityIDs())
            {
                violatedVEs.add(veID);
            }
        }
        
        resourceRelatedElements = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.FROZEN_PE_AE), null, null, null);
        for (AdviceElement advice : resourceRelatedElements) {
        	violatedVEs.addAll(PlacementDiffUtil.getNewVEsOnPEs(_env, _placement, advice.getPhysicalEntityIDs()));
        }
        
        return violatedVEs;
    }
    /**
     * Collects the VEs named by violated resilient-VE elements; findViolatingVEs then drops those
     * already counted as ordinary violators.
     */
    private Set<VirtualEntityID> findViolatingHAVEs(AdviceRepository ar)
    {
        Set<VirtualEntityID> violatedVEs = new HashSet<VirtualEntityID>();

        Set<AdviceElement> resourceRelatedElements = ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.RESILIENT_VE_AE), null, null, null);
        
        for (AdviceElement advice : resourceRelatedElements)
        {
            for (VirtualEntityID veID : advice.getVirtualEntityIDs())
            {
                violatedVEs.add(veID);
            }
        }
        
        return violatedVEs;
    }

    /**
     * Find virtual machines that violate the advice element
     * @param aeViolations
     */
    @Override
    protected void findViolatingVEs(Set<AdviceElementViolation> aeViolations, Set<HostCapacityViolation> hcViolations, Set<UnplacedVeViolation> upViolations) throws NoSuchFieldException {
        // ar holds only the advice elements that were actually violated, so every lookup in the
        // helpers sees violated advice alone and never the wider _adviceRep. The three ordinary
        // sources are unioned, and both result sets are stored with their VSInfo looked up in
        // _env.
        final String METHOD ="findViolatingVEs";
        
        // Setup advice repo in a standalone mode not to affect any current data
        Set<VirtualEntityID> violatedVEs = new HashSet<VirtualEntityID>();
        
        Set<AdviceElement> advicesSet = new HashSet<AdviceElement>();
        for (AdviceElementViolation advice : aeViolations)
        {
            advicesSet.add(advice.getViolatedAdviceElement());
        }
        AdviceRepository ar = new SAAdviceRepository(advicesSet);
        

        violatedVEs.addAll(findViolatingUnplacedVEs(upViolations));
        violatedVEs.addAll(findCapacityViolatedVEs(ar,hcViolations));
        violatedVEs.addAll(findViolatingAdviceVEs(ar));
        
        Set<VirtualEntityID> haViolatedVEs = findViolatingHAVEs(ar);
        // Makes the HA set disjoint from this run's ordinary set, so a VE in both is treated only
        // as an ordinary violator.
        haViolatedVEs.removeAll(violatedVEs);
        
        for (VirtualEntityID veID : haViolatedVEs)
        {
        	// The cast assumes configuration VEs are VSInfo objects; the label and
        	// isolation-policy reads in the grouping code depend on it.
        	_haViolatedVEs.put(veID, (VSInfo)_env.getVirtualConfiguration().getVE(veID));
        }
        
        for (VirtualEntityID veID : violatedVEs)
        {
        	_violateVEs.put(veID, (VSInfo)_env.getVirtualConfiguration().getVE(veID));
        }
        
        sLOGGER.info(METHOD + " violated VEs trace: " + _violateVEs.toString());
    }

    
    /**
     * 
     * @param group
     */
    private void setPossibleTargetsLikeHosts(BasicLocationGroup group, Set<PhysicalEntityID> initialTargetPossibleSet, Set<PhysicalEntityID> initiallikeSet)
    {
        final String METHOD = "setPossibleTargetsLikeHosts";
        
        // Adds the advice-filtered targets to whatever the group's target set already holds. Like
        // hosts mirror the targets when any exist. Otherwise they fall back to initiallikeSet
        // minus compatibility may-not-locate hosts: with hosts h1–h3 and h3 excluded, an empty
        // target set gives like hosts {h1,h2}.
        Set<PhysicalEntityID> possibleHosts = findVSTargets(group, initialTargetPossibleSet);
        group.getPossibleTargetHostsID().addAll(possibleHosts);
        
        sLOGGER.info(METHOD + " possible targets for group VSs" + group.getVSID().toString() + " : hosts id " + possibleHosts.toString());
        
        if (!possibleHosts.isEmpty()) {
        	group.getlikeHostsID().addAll(possibleHosts);
        }
        else {
        	group.getlikeHostsID().addAll(findVSLikeTargets(group, initiallikeSet));
        }
    }
    
    /**
     * Takes the candidates from findVSPossibleTargets and removes every host named by any
     * frozen-host element in _adviceRep, whichever VEs that element concerns.
     */
    private Set<PhysicalEntityID> findVSTargets(BasicLocationGroup group, Set<PhysicalEntityID> initialPossibleSet) {
        Set<PhysicalEntityID> candidateHosts = findVSPossibleTargets(group, initialPossibleSet, _adviceRep);
        
        // frozen hosts cannot be targets
        Set<AdviceElement> frozenHosts = _adviceRep.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.FROZEN_PE_AE), null, null, null);
        
        for (AdviceElement frozenAdvice : frozenHosts) {
        	candidateHosts.removeAll(frozenAdvice.getPhysicalEntityIDs());
        }
        
        return candidateHosts;
    }
    
    /**
     * Looser host set used when no strict target survives. It starts from initialPossibleSet, or
     * empty when that is null. It removes only the hosts of the may-not-locate elements returned
     * for the group's VE IDs and the compatibility advisor ID; may-only-locate advice is not
     * consulted.
     */
    private Set<PhysicalEntityID> findVSLikeTargets(BasicLocationGroup group, Set<PhysicalEntityID> initialPossibleSet) {
        final String METHOD = "findVSLikeTargets";
        
        Set<PhysicalEntityID> matchedHS = new HashSet<PhysicalEntityID>();
        
        // Check if there are may not locate hosts
        Set<AdviceElement> restrictHosts = _adviceRep.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.MAY_NOT_LOCATE_AE), group.getVSID(), null, SetUtil.setOf(AdvisorID.class,ICompatibilityAdvisorService.ADVISOR_ID));
        
        if (initialPossibleSet != null) {
        	matchedHS.addAll(initialPossibleSet);
        }

        for (AdviceElement mayNotLocate : restrictHosts) {
            
            Set<PhysicalEntityID> mayNotLocateHosts = ((MayNotLocateAdviceElement)mayNotLocate).getPhysicalEntityIDs();
            matchedHS.removeAll(mayNotLocateHosts);
        }
        
        sLOGGER.info(METHOD + " Group: " + group.getVSID().toString() + " after removing may not locate hosts :" + matchedHS.toString());
        
        return matchedHS;
    }
    
    /**
     * May-only-locate elements for the group's VEs take precedence: when any exist, the result is
     * the union of their hosts, ignoring initialPossibleSet and may-not-locate. Example: initial
     * {h1,h2} with may-only-locate {h3} gives {h3}. Otherwise the result is initialPossibleSet
     * (empty when null) minus all may-not-locate hosts.
     */
    private Set<PhysicalEntityID> findVSPossibleTargets(BasicLocationGroup group, Set<PhysicalEntityID> initialPossibleSet, AdviceRepository adviceRep) {
        final String METHOD = "findVSPossibleTargets";
        
        Set<PhysicalEntityID> matchedHS = new HashSet<PhysicalEntityID>();
        
        // Check if there are may only locate hosts
        Set<AdviceElement> dedicatedHosts = _adviceRep.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.MAY_ONLY_LOCATE_AE), group.getVSID(), null, null);
        
        // Check if there are may not locate hosts
        Set<AdviceElement> restrictHosts = _adviceRep.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.MAY_NOT_LOCATE_AE), group.getVSID(), null, null);

        if (dedicatedHosts.isEmpty()) {
        	if (initialPossibleSet != null) {
                matchedHS.addAll(initialPossibleSet);        		
                sLOGGER.info(METHOD + " Group: " + group.getVSID().toString() + " no dedicated hosts, initial possible hosts (unplaced or same label) :" + matchedHS.toString());
        	}
	        // if violated VS has restricting advice such as may not locate, remove those hosts from the possible hosts
	        for (AdviceElement mayNotLocate : restrictHosts) {
	            
	            Set<PhysicalEntityID> mayNotLocateHosts = ((MayNotLocateAdviceElement)mayNotLocate).getPhysicalEntityIDs();
	            matchedHS.removeAll(mayNotLocateHosts);
	        }
        
	        sLOGGER.info(METHOD + " Group: " + group.getVSID().toString() + " after removing may not locate hosts :" + matchedHS.toString());
        }
        else {
        	for (AdviceElement mayOnlyLocate : dedicatedHosts) {
        		matchedHS.addAll(((MayOnlyLocateAdviceElement)mayOnlyLocate).getPhysicalEntityIDs());
        	}
            sLOGGER.info(METHOD + " Group: " + group.getVSID().toString() + " dedicated hosts (may only locate) :" + matchedHS.toString());
        }
        
        return matchedHS;
    }
    
    /**
     * Divides the violated VEs into location groups: isolated VEs first,
     * then the remaining VEs grouped by security label.
     * @return
     */
    @Override
    protected Set<LocationGroup> buildLocationGroups()
    {
        Set<LocationGroup> retLocationGroups = new HashSet<LocationGroup>();
        // build labels for all host
        
        Map<String,Set<PhysicalEntityID>> phLabelSet = labelHostsByVS();
        // A host counts as unplaced when it runs no placed non-violated VE. This includes hosts
        // whose VEs are all violated, because labelHostsByVS skips violated VEs.
        Set<PhysicalEntityID> unPlacedHosts = EnvUtil.allPEIDs(_env.getPhysicalConfiguration()); // Start with all hosts as unplaced
        for (Set<PhysicalEntityID> placedHostsSet : phLabelSet.values()) { // Remove all labeled hosts
        	unPlacedHosts.removeAll(placedHostsSet);
        }
             
        // get all isolated VEs first
        Set<VirtualEntityID> isolatedVes = getVSWithIsolationPolicy();
        // get all labels of all violating VS
        Set<VirtualEntityID> labelViolatedVEs = new HashSet<VirtualEntityID>(_violateVEs.keySet());
        // Isolated VEs get one group each below, so they are kept out of the label grouping.
        labelViolatedVEs.removeAll(isolatedVes);
        Map<String,Set<VirtualEntityID>> veLabelsSet = labelbyVS(labelViolatedVEs);
        
        // create isolated VEs groups
        for (VirtualEntityID isolateVEID : isolatedVes) {
            // Each isolated VE forms a single-member group tagged with a security-policy context
            // whose policy value is isolation.
            LocationGroup newGroup = new LocationGroupImpl(SetUtil.setOf(VirtualEntityID.class,isolateVEID));
            GeneralContext context = new GeneralContextImpl(GeneralContext.ContextType.SECURITY_POLICY);
            context.getValues().put("policy", "isolation");
            newGroup.getContext().add(context);
            // Only labelled isolated VEs get targets: hosts with that label plus unplaced hosts,
            // with all hosts as the like-host base. An unlabelled isolated VE keeps empty target
            // and like-host sets.
            if (_violateVEs.get(isolateVEID).getSecurityLabel() != null) {
            	setPossibleTargetsLikeHosts(newGroup, SetUtil.setUnion(phLabelSet.get(_violateVEs.get(isolateVEID).getSecurityLabel()), unPlacedHosts), EnvUtil.allPEIDs(_env.getPhysicalConfiguration()));
            }
            retLocationGroups.add(newGroup);
        }
        Set<VirtualEntityID> nonIsolateVESet = new HashSet<VirtualEntityID>(_violateVEs.keySet());
        nonIsolateVESet.removeAll(isolatedVes);
        // One candidate group per security label, where a null label forms its own group. Each
        // starts with a SECURITY_LABEL context carrying the label and an empty COMPATIBILITY
        // context.
        for (String veLabel : veLabelsSet.keySet()) {
            GeneralContext context = new GeneralContextImpl(GeneralContext.ContextType.SECURITY_LABEL);
            context.getValues().put("label", veLabel);
            veLabelsSet.get(veLabel).retainAll(nonIsolateVESet);
            LocationGroup newGroup = new LocationGroupImpl(veLabelsSet.get(veLabel));
            newGroup.getContext().add(context);
            GeneralContext context2 = new GeneralContextImpl(GeneralContext.ContextType.COMPATIBILITY);
            newGroup.getContext().add(context2);
            Set<PhysicalEntityID> phSetLabelMatch = phLabelSet.get(veLabel);
            if (phSetLabelMatch != null) {
                // The group's targets are the hosts already running non-violated VEs of this
                // label, plus unplaced hosts.
                newGroup.getPossibleTargetHostsID().addAll(phSetLabelMatch);
            }
            if (unPlacedHosts != null) {
                newGroup.getPossibleTargetHostsID().addAll(unPlacedHosts);
            }
            // check if some VS have possible targets that differ from the group's possible targets
            // VSs with the same host set are moved together into one exclusion, keyed by that host set
            Map<Set<PhysicalEntityID>,LocationGroupExclusion> exclusionSet = new HashMap<Set<PhysicalEntityID>,LocationGroupExclusion>();
            Map<Set<PhysicalEntityID>,LocationGroupExclusion> exclusionLikeSet = new HashMap<Set<PhysicalEntityID>,LocationGroupExclusion>();
            LocationGroupExclusion exclusion = null;
            Set<VirtualEntityID> vsIDSet = null;
            Set<VirtualEntityID> groupVEs = newGroup.getVSID();
            // Each VE's own targets are recomputed from the group's targets under its own advice.
            // Only a VE whose result differs from the group's leaves the group.
            for (VirtualEntityID vsId : groupVEs) {
                vsIDSet = SetUtil.setOf(VirtualEntityID.class,vsId);
                exclusion = new LocationGroupExclusionImpl(vsIDSet);
                setPossibleTargetsLikeHosts(exclusion, newGroup.getPossibleTargetHostsID(), EnvUtil.allPEIDs(_env.getPhysicalConfiguration()));
                // Example: group targets {h1,h2,h3}; a VE with may-not-locate {h3} gets {h1,h2},
                // differs, and is filed under key {h1,h2}. A second VE with the same result joins
                // that same exclusion.
                if (!exclusion.getPossibleTargetHostsID().equals(newGroup.getPossibleTargetHostsID())) {
                    exclusion.getContext().add(new GeneralContextImpl(GeneralContext.ContextType.LOCATION_ADVICE));
                    // A VE left with no target is keyed by its like hosts in the other map, so
                    // fallback-only VEs are kept apart from VEs that still have real targets.
                    if (exclusion.getPossibleTargetHostsID().isEmpty())
                    {
                    	Set<PhysicalEntityID> key = exclusion.getlikeHostsID();
                        LocationGroupExclusion unitedExclusion = exclusionLikeSet.get(key);
                        if (unitedExclusion != null)
                        {
                            // The VE joins the exclusion already stored under that key, and the
                            // single-VE exclusion just built for it is discarded.
                            unitedExclusion.getVSID().add(vsId);
                        }
                        else
                        {
                        	exclusionLikeSet.put(key, exclusion);
                        }
                    }
                    else
                    {
                        Set<PhysicalEntityID> key = exclusion.getPossibleTargetHostsID();
                        LocationGroupExclusion unitedExclusion = exclusionSet.get(key);
                        if (unitedExclusion != null)
                        {
                            unitedExclusion.getVSID().add(vsId);
                        }
                        else
                        {
                        	exclusionSet.put(key, exclusion);
                        }
                    }
                }
            }
            // check exclusion sets to update possible hosts on the group or add exclusions
            for (LocationGroupExclusion unitedExclusion : exclusionSet.values())
            {
                // When one exclusion holds all of the group's current VEs, the group keeps them
                // and narrows its targets instead of emptying itself. Example: VEs {a,b} both
                // limited to {h1} turn group targets {h1,h2} into {h1}.
                if (unitedExclusion.getVSID().equals(newGroup.getVSID()))
                {
                    newGroup.getPossibleTargetHostsID().retainAll(unitedExclusion.getPossibleTargetHostsID());
                }
                else
                {
                    newGroup.getVSID().removeAll(unitedExclusion.getVSID());
                    newGroup.getExclusions().add(unitedExclusion);
                }
            }
            // Like-host exclusions always leave the group, since they have no target set to narrow
            // it to.
            for (LocationGroupExclusion unitedExclusion : exclusionLikeSet.values())
            {
                newGroup.getVSID().removeAll(unitedExclusion.getVSID());
                newGroup.getExclusions().add(unitedExclusion);
            }
            // if everything was excluded, move exclusions to main set. else this is the new main set.
            if (newGroup.getVSID().isEmpty()) {
                // When every VE has left, each exclusion becomes a top-level group with its own
                // VEs, targets, like hosts and contexts. Otherwise the exclusions stay nested
                // inside the group.
                for (LocationGroupExclusion unitedExclusion : newGroup.getExclusions())
                {
                    retLocationGroups.add(new LocationGroupImpl(unitedExclusion.getVSID(), unitedExclusion.getPossibleTargetHostsID(), unitedExclusion.getlikeHostsID(), unitedExclusion.getContext()));
                }
            }
            else {
            	retLocationGroups.add(newGroup);
            }

        }
        
        return retLocationGroups;
    }
    
    /**
     * Groups HA-violated VEs by the host they sit on now, one HA-context group per host: v1 and v2
     * on h1 plus v3 on h2 give {v1,v2} and {v3}. HA-violated VEs without a placement element get
     * no group. Each group's like hosts are all hosts minus compatibility may-not-locate hosts,
     * and no possible targets are set here.
     */
    private Set<LocationGroup> buildHALocationGroup() {
    	Set<LocationGroup> groups = new HashSet<LocationGroup>();
    	
    	Map<PhysicalEntityID, Set<VirtualEntityID>> HARequirements = new HashMap<PhysicalEntityID, Set<VirtualEntityID>>();
    	Set<PlacementElement> pels = EnvUtil.getPELsOfVEIDs(_placement, _haViolatedVEs.keySet());
    	for (PlacementElement pel : pels) {
    		// The first VE seen on a host creates a mutable set for it; later VEs on that host are
    		// added to the same set.
    		Set<VirtualEntityID> phVes = HARequirements.get(pel.getPEID());
    		if (phVes != null) {
    			phVes.add(pel.getVEID());
    		}
    		else {
    			HARequirements.put(pel.getPEID(), 
    				new HashSet<VirtualEntityID>(SetUtil.setOf(VirtualEntityID.class, pel.getVEID())));
    		}
    	}
   
        for (Set<VirtualEntityID> ves : HARequirements.values())
		{
            LocationGroup newGroup = new LocationGroupImpl(ves);
		      
            GeneralContext context = new GeneralContextImpl(GeneralContext.ContextType.HA);
	        newGroup.getContext().add(context);

	        newGroup.getlikeHostsID().addAll(findVSLikeTargets(newGroup, EnvUtil.allPEIDs(_env.getPhysicalConfiguration())));
	        
	        groups.add(newGroup);
        }
        
    	return groups;
    }
    
    /**
     * Method returns a map of labels to violating VESs
     * @return
     */
    private Map<String,Set<VirtualEntityID>> labelbyVS(Set<VirtualEntityID> ves) {
        Map<String,Set<VirtualEntityID>> veLabelsSet = new HashMap<String,Set<VirtualEntityID>>();
        for (VirtualEntityID currVE : ves) {
            // The label is read from _violateVEs, so every ID in ves must be a key there. A null
            // label is a valid HashMap key and gathers all unlabelled VEs.
            String label = _violateVEs.get(currVE).getSecurityLabel();
            if (veLabelsSet.containsKey(label)) {
                veLabelsSet.get(label).add(currVE);
            }
            else {
                veLabelsSet.put(label, SetUtil.setOf(VirtualEntityID.class,currVE));
            }
        }
        return veLabelsSet;
    } 
    
    /**
     * The minimum possible number returned is zero
     * @param ves
     * @return
     */
    private int getMinimumHostDemand(Set<VirtualEntity> ves) {
        // Lower bound: one host per distinct security label, with null counted as one label, plus
        // one per VE with the ISOLATE_PHYSICAL policy. An isolated VE's label still counts towards
        // the labels. Example: labels A, A, B with one A VE isolated give 2 + 1 = 3, and an empty
        // set gives 0.
        int hostAmount = 0;
        Set<String> labels = new HashSet<String>();
        for (VirtualEntity ve : ves) {
            VSInfo vsInfo = (VSInfo)ve;
            String label = vsInfo.getSecurityLabel();
            if (!labels.contains(label)) {
                labels.add(label);
            }
            // compareTo returning 0 means the policy string equals ISOLATE_PHYSICAL's toString
            // exactly, case included.
            if ((vsInfo.getIsolationPolicy() != null) && (vsInfo.getIsolationPolicy().compareTo(SecurityPolicyType.ISOLATE_PHYSICAL.toString()) == 0)) {
                hostAmount++;
            }
        }
        hostAmount += labels.size();
        return hostAmount;
    }
    
    private Set<VirtualEntityID> getVSWithIsolationPolicy() {
        Set<VirtualEntityID> isolatedVSSet = new HashSet<VirtualEntityID>();
        // Only VEs in _violateVEs are examined; isolated VEs that are not violating are not
        // returned.
        for (VSInfo ve : _violateVEs.values()) {
            if ((ve.getIsolationPolicy() != null) && (ve.getIsolationPolicy().compareTo(SecurityPolicyType.ISOLATE_PHYSICAL.toString()) == 0)) {
                isolatedVSSet.add((VirtualEntityID)ve.getID());
            }
        }
        return isolatedVSSet;
    }
    
    /**
     * Get all labels currently on physical servers that have placed VSs on them.
     * @return
     */
    private Map<String,Set<PhysicalEntityID>> labelHostsByVS() {
        Map<String,Set<PhysicalEntityID>> phLabelSet = new HashMap<String,Set<PhysicalEntityID>>();
        // Violated VEs are removed first, so hosts are labelled only by non-violated placed VEs. A
        // host running several labels appears under each of them.
        Set<VirtualEntityID> placedVE = new HashSet<VirtualEntityID>(_placement.getPlacedVEIDs());
        placedVE.removeAll(_violateVEs.keySet());
        PhysicalEntityID host = null;
        String label = null;
        for (VirtualEntityID currPlacedVE : placedVE) {
            host = _placement.getVEPlacementElement(currPlacedVE).getPEID();
            label = ((VSInfo)_env.getVirtualConfiguration().getVE(currPlacedVE)).getSecurityLabel();
            if (phLabelSet.containsKey(label)) {
                phLabelSet.get(label).add(host);
            }
            else {
                phLabelSet.put(label, SetUtil.setOf(PhysicalEntityID.class,host));
            }
        }
        return phLabelSet;
    }
    
    /**
     * Adds the allocation of all placed violated VESs back to their host's free capacity,
     * so they are not counted when checking for the capacity
     */
    private void substractViolatedVSFromHostCapacity() {
        PhysicalEntityID phId = null;
        for (VirtualEntityID violatedVsId : _violateVEs.keySet()) {
        	PlacementElement pel = _placement.getVEPlacementElement(violatedVsId);
        	// Unplaced violated VEs have no placement element and hold no capacity, so they are
        	// skipped.
        	if (pel != null) {
	            phId = pel.getPEID();
	            ExtendedHostMachine phResources = _availableHostResources.get(phId);
	            // Rebuilds the host with free capacity raised by the VE's allocation, keeping vCPU
	            // capacity and strength. Several violated VEs on one host accumulate because each
	            // rebuild starts from the current map entry.
	            _availableHostResources.put(phId, new SAMultiCoreHostMachine(phId, phResources.getTotalCapacity().add(pel.getAllocation()), phResources.getTotalVCPUCapacity(), phResources.getVCPUStrength()));
        	}
        }
    }
    
    /**
     * Free capacity per host is its total capacity minus what CapacityChecker counts as placed on
     * it under _adviceRep. vCPU capacity is the CPU value divided by CPU strength, e.g. 8000 at
     * strength 1000 gives 8. Residual-capacity elements then reserve their amounts.
     * findCapacityViolatedVEs and substractViolatedVSFromHostCapacity read these entries, so they
     * must exist first.
     */
    @Override
    protected void findAvailableHostCapacity() throws NoSuchFieldException {
        Set<PhysicalEntity> pes = _env.getPhysicalConfiguration().getAllPEs();
        PhysicalEntityID phId = null;
        for (PhysicalEntity ph : pes)
        {
            phId = (PhysicalEntityID)ph.getID();
            HSInfo hsInfo = (HSInfo)_env.getPhysicalConfiguration().getPE(phId);
            ResourceValues capacity = hsInfo.getTotalCapacity();
            ResourceValues hostFreeCapacity = capacity.subtract(CapacityChecker.totalPlacedRequirements(phId, _placement, _adviceRep));
            _availableHostResources.put(phId, new SAMultiCoreHostMachine(phId, hostFreeCapacity, capacity.getValue(ResourceType.CPU) / hsInfo.getCpuStrength(), hsInfo.getCpuStrength()));
        }
        
        // Find hosts with residual capacity and update _availableHostResources
        Set<AdviceElement> residualAdvices = _adviceRep.getAdviceElements(SetUtil.setOf(AdviceElementType.class,AdviceElementType.RESIDUAL_CAPACITY_AE), null, null, null);
        for (AdviceElement advice : residualAdvices)
        {
            Set<PhysicalEntityID> pesID = advice.getPhysicalEntityIDs();
            // Each residual element reduces every host it names, so a host named by two elements
            // loses both amounts.
            for (PhysicalEntityID ph : pesID)
            {
                ExtendedHostMachine host = _availableHostResources.get(ph);
                ResourceValues hostFreeCapacity = host.getTotalCapacity().substractResource(((ResidualCapacityAdviceElement)advice).getResidualCapacity());
                _availableHostResources.put(ph, new SAMultiCoreHostMachine(ph, hostFreeCapacity, host.getTotalVCPUCapacity(), host.getVCPUStrength()));
            }
        }
    }
    
    /**
     * Returns the recommendation stored by the most recent constructRecommendation call.
     */
    AddResourcesRecommendation getRecommendation()
    {
       return _resourceRecommendation;
    }

	public static void main(String[] args) {
		Map<String,String> stringSet = new HashMap<String,String>();
		stringSet.get(null);
		stringSet.putAll(null);
        new AddResourceRecommendationBuilder(new InvalidPlacementException(new HashSet(), null), null, null);
        LocationGroup newGroup = new LocationGroupImpl(SetUtil.setOf(VirtualEntityID.class, new SAVirtualEntityID("1")));
        System.out.println("Before possible targets : " + newGroup.getPossibleTargetHostsID());
        System.out.println("After possible targets : " + newGroup.getPossibleTargetHostsID());
	}
}

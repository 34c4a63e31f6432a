package com.ibm.vrps.validation.impl;

import com.ibm.avsm.planning.iface.AdviceElementHardViolation;
import com.ibm.avsm.planning.iface.AdviceElementSoftViolation;
import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.HostCapacityViolation;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.avsm.planning.iface.NonEvacuatedVeViolation;
import com.ibm.avsm.planning.iface.PlacedVeViolation;
import com.ibm.avsm.planning.iface.UnplacedVeViolation;
import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.EvacuationContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.context.RemoveContext;
import com.ibm.ensemble.common.context.StateChangeContext;
import com.ibm.ensemble.common.context.VsEvacuationContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidPlacementException;
import com.ibm.ensemble.common.populationadvisor.pubint.IPopulationAdvisorService;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.northboundbroker.result.JobUtilities;
import com.ibm.ensemble.placementoptimizer.VsiAdviceRepositoryFactory;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.SimpleReference;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.ValidationEngine;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdviceElementHardViolation;
import com.ibm.vrps.model.impl.standalone.SAAdviceElementSoftViolation;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAPlacedVeViolation;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.model.impl.standalone.SAUnplacedVeViolation;
import com.ibm.vrps.placement.ha.SAPEEvacuationPlan;
import com.ibm.vrps.standalone.util.CapacityChecker;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.util.AdviceUtil;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vrps.util.PlacementChecker;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implements a naive validation algorithm that can be used for error checking
 * during development.
 */
public class SimpleValidationEngine implements ValidationEngine
  {
  final static Class<SimpleValidationEngine> sCLASS    = SimpleValidationEngine.class;
  final static String           CLASSNAME = sCLASS.getName();
  final static Logger           sLOGGER   = Logger.getLogger("vsilogger");
  private UniversalAdviceElementValidator _uaev;
  /**
   * Static but assigned in the constructor, so each new engine replaces the factory used by all
   * instances.
   */
  private static VsiAdviceRepositoryFactory _arf;

  /**
   * @param uaev
   * @param arf
   */
  public SimpleValidationEngine(UniversalAdviceElementValidator uaev,
      VsiAdviceRepositoryFactory arf)
    {
    _uaev = uaev;
    _arf = arf;
    }
  
  /**
   * @param uaev
   */
  public SimpleValidationEngine(UniversalAdviceElementValidator uaev)
    {
    // Uses a fresh default repository factory.
    this(uaev, new VsiAdviceRepositoryFactory());
    }




  @Override
  public Set<VirtualEntityID> validateEvacPlacement(EvacuationContext planContext, Placement p,
                                                    Environment env, Reference<AdviceRepository> arRef,
                                                    boolean allowUnencapsulation,
                                                    boolean hardOnly,
                                                    boolean fullValidation)
                                                    throws InvalidPlacementException
    {
    // Validation runs against the repository returned by frozenToMayNotLocate, not the one held in
    // arRef.
    AdviceRepository ar = SAAdviceUtil.frozenToMayNotLocate(arRef.getTarget(), env);
    if (allowUnencapsulation)
      {
      try
        {
        validatePlacement(planContext, p, env, ar, hardOnly, true);
        return new HashSet<>();
        }
      catch (InvalidPlacementException ipe)
        {
        // Any failure that is not soft-only propagates unchanged.
        if (!ipe.softViolationsOnly())
          {
          throw ipe;
          }
        // Only soft violations of MayNotLocate AEs contribute VEs. Other soft violations are
        // dropped, so the result can be empty even though the placement failed validation.
        Set<VirtualEntityID> toUnencapsulateSet = new HashSet<>();
        Set<AdviceElementSoftViolation> softViolations = ipe.getAESoftViolations();
        for (AdviceElementSoftViolation nextSoftViolation : softViolations)
          {
          AdviceElement nextAe = nextSoftViolation.getViolatedAdviceElement();
          if (nextAe instanceof MayNotLocateAdviceElement)
            {
            toUnencapsulateSet.addAll(nextSoftViolation.getVirtualEntityIDs());
            }
          }
        return toUnencapsulateSet;
        }
      }
    // Without unencapsulation every violation propagates, and an empty set means the placement
    // passed.
    validatePlacement(planContext, p, env, ar, hardOnly, true);
    return new HashSet<>(); 
    }


  /**
   * Throws only when at least one capacity or AE violation is found. The unplaced and placed VE
   * violations are attached to that exception, but they never cause a throw on their own.
   */
  @Override
  public void validatePlacement(Context planContext, Placement targetPlacement, Environment fullEnv,
                                AdviceRepository ar, boolean hardOnly, boolean fullValidation)
                                throws InvalidPlacementException
    {
    String METHOD = "validatePlacement";

    Set<HostCapacityViolation> hostCapViolationSet = new HashSet<>();
    Set<AdviceElementViolation> aeViolationSet = new HashSet<>();
    Set<UnplacedVeViolation> unplacedViolationSet = new HashSet<>();
    Set<PlacedVeViolation> placedViolationSet = new HashSet<>();
    Set<NonEvacuatedVeViolation> nonEvacuatedViolationSet = new HashSet<>();

    Dumper.dump("Intermediary Placement Check: \n"+EnvUtil.placementToString(targetPlacement));
    //always perform full validation, regardless of the argument
    fullValidation = true;
    Dumper.dump("Advice being validated:\n"+AdviceUtil.toString(ar));
    
    Set<AdviceElement> resilientAESet = 
      ar.getAdviceElements(SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESILIENT_VE_AE), null, null, null);

    // A ResilientPlacement checked against resilient VE AEs must carry a cached evacuation plan.
    // Without one this throws RuntimeException, not InvalidPlacementException, so callers that
    // only catch the latter do not intercept it.
    if (!(targetPlacement instanceof ResilientPlacement) || resilientAESet.isEmpty() ||
        ((ResilientPlacement)targetPlacement).getCachedEvacuationPlan() != null)
      {
      //ok
      }
    else
      {
      //this is a deployment or optimization involving ResilientPlacement and (some) ResilientVeAE's - but no
      //cached evacuation plan is present...
      throw new RuntimeException
        ("validatePlacement invoked for a ResilientPlacement with a null evac plan!");
      }


    Environment subEnv;
    Placement subTargetPlacement;
    AdviceRepository subAr;

    if (!fullValidation && resilientAESet.isEmpty() && !(planContext instanceof EvacuationContext))
      {
      // only do project-advice when fullValidation is set to false
      //
      // this is not placement, persist, or evacuation
      //
      SimpleReference<AdviceRepository> arRef = new SimpleReference<AdviceRepository>(ar);

      subEnv = EnsembleInfo.copyReduceEnsembleInfo(planContext,(EnsembleInfo)fullEnv,targetPlacement);

      //make a projected placement - we may not have full info about the entire environment we're operating on,
      //so copy over just what we're placing (and more).
      subTargetPlacement = projectPlacement
        (planContext.getJobContext(), EnvUtil.allPEIDs(subEnv.getPhysicalConfiguration()),
        EnvUtil.allVEIDs(subEnv.getVirtualConfiguration()), targetPlacement, fullEnv.getPlacement());
      
      try
        {
        subAr = _arf.generateContextAdviceRepository(planContext.getJobContext(),planContext,subEnv);
        }
      catch (DataModelException e)
        {
        throw new RuntimeException(e);
        }
      catch (AdvisorException e)
        {
        throw new RuntimeException(e);
        }
      arRef.setTarget(subAr);
      }
    else
      {
      // do full validation
      // check entire placement and advice...
      //
      subEnv = fullEnv;
      subTargetPlacement = targetPlacement;
      subAr = ar;
      }
    

    //these are the hosts and VEs that require validation
    Set<PhysicalEntityID> validateHostSet;
    Set<AdviceElement> validateAESet;
    // CheckComplianceContext and any unrecognised context check every host and every AE. The
    // listed planning contexts check only what their change touches.
    if (narrowTheValidation(planContext))
      {
      validateHostSet = findHostValidateSet(planContext, subTargetPlacement, subEnv);
      Set<VirtualEntityID> validateVSSet = findVSValidateSet
        (planContext, subTargetPlacement, subEnv, validateHostSet);
      validateAESet = findAEValidateSet(subAr, validateHostSet, validateVSSet, subEnv, hardOnly);
      }
    else
      {
      //need to check all AEs and all VEs
      validateHostSet = EnvUtil.allPEIDs(subEnv.getPhysicalConfiguration());
      Set<VirtualEntityID> validateVESet = EnvUtil.allVEIDs(subEnv.getVirtualConfiguration());
      validateAESet = subAr.getAdviceElements(null, null, null, null, null);
      }


    try
      {
      // AE violations are collected rather than rethrown, so capacity is still checked and one
      // exception reports both kinds.
      validatePlacementByAdviceElements(subTargetPlacement, subEnv, validateAESet, hardOnly);
      }
    catch (InvalidPlacementException ipe)
      {
      aeViolationSet.addAll(ipe.getAEHardViolations());
      aeViolationSet.addAll(ipe.getAESoftViolations());
      }



    // environment with the target placement applied
    Environment altEnv = new SAEnvironment
      (subEnv.getEnvironmentName(),
       subEnv.getVirtualConfiguration(),
       subEnv.getPhysicalConfiguration(),
       subTargetPlacement);
    
    try
      {
      CapacityChecker.validateHostsCapacities(altEnv, ar, validateHostSet);
      }
    catch (InvalidPlacementException ipe)
      {
      hostCapViolationSet.addAll(ipe.getHostCapacityViolations());
      }



    //check unplaced VEs
    Set<VirtualEntityID> unplacedAltVESet = PlacementChecker.findNotPlaced(altEnv);
    unplacedViolationSet = buildUnplacedViolationSet(subEnv, unplacedAltVESet, ar);


    //check placed VEs
    Set<VirtualEntityID> placedAltVESet = subEnv.getPlacement().getPlacedVEIDs();
    placedViolationSet = buildPlacedViolationSet(subEnv, placedAltVESet, ar);



    // nonEvacuatedViolationSet is always empty when passed on.
    if ((hostCapViolationSet.size() > 0) || (aeViolationSet.size() > 0))
      {
      // Reports the caller's targetPlacement and fullEnv, even when a projected sub-environment
      // was validated.
      throw new InvalidPlacementException
        (targetPlacement,
         fullEnv,
         aeViolationSet,
         hostCapViolationSet,
         unplacedViolationSet,
         placedViolationSet, nonEvacuatedViolationSet);
      }

    }
  

  private boolean narrowTheValidation(Context planContext)
    {
    if (planContext instanceof CheckComplianceContext)
      {
      //check all
      return false;
      }
    else if (planContext instanceof DeployContext)
      {
      return true;
      }
    else if (planContext instanceof EvacuationContext)
      {
      return true;
      }
    else if (planContext instanceof OptimizationContext)
      {
      return true;
      }
    else if (planContext instanceof RemoveContext)
      {
      return true;
      }
    else if (planContext instanceof StateChangeContext)
      {
      return true;
      }
    else
      {
      return false;
      }
    }

  /**
   * @param ar
   * @param validateHostSet
   * @param validateVSSet
   * @param subEnv
   * @param hardOnly
   * @return - set of AE's that need to be validated. They are:<br>
   *           - all resilient VE AE's, unless hardOnly is set<br>
   *           - all AE's that affect hosts which are in the validateHostSet<br>
   *           - all AE's that affect VE's which are in the validateVSSet<br>
   *           - all population advisor AE's<br>
   */
  private Set<AdviceElement> findAEValidateSet(AdviceRepository ar,
                                               Set<PhysicalEntityID> validateHostSet,
                                               Set<VirtualEntityID> validateVSSet, Environment subEnv, boolean hardOnly)
    {
    // A HashSet, so an AE matched by several of the queries below is validated once.
    Set<AdviceElement> aeSet = new HashSet<AdviceElement>();
    
    // Resilient VE AEs are included regardless of the hosts or VEs touched, unless only hard
    // advice is wanted.
    if (!hardOnly)
      {
      Set<AdviceElement> resilientAeSet = ar.getAdviceElements
        (SetUtil.setOf(AdviceElementType.class, AdviceElementType.RESILIENT_VE_AE), null, null, null);
      aeSet.addAll(resilientAeSet);
      }
    Set<AdviceElement> placementAeSet = ar.getAdviceElements(null, null, validateHostSet, null, null);
    aeSet.addAll(placementAeSet);
    Set<AdviceElement> affinityVeAeSet = ar.getAdviceElements(null, validateVSSet, null, null, null);
    aeSet.addAll(affinityVeAeSet);
    
    //find advice generated by the population advisor
    Set<AdvisorID> adviseGenIds = 
      SetUtil.setOf(AdvisorID.class,IPopulationAdvisorService.ADVISOR_ID);
    // Population advisor AEs are always included, even when no validated host or VE is involved.
    Set<AdviceElement> populationAeSet = 
      ar.getAdviceElements(null,null,null,adviseGenIds,null);
    aeSet.addAll(populationAeSet);
    
    return aeSet;
    }

  /**
   * @param planContext
   * @param targetPlacement
   * @param subEnv
   * @param validateHostSet 
   * @return - set of VE's that need to be validated. They are:<br>
   *           - VE's placed on the validated hosts by the target placement<br>
   *           - VE's included in the deployment<br>
   *           - VE's being evacuated<br>
   */
  private Set<VirtualEntityID> findVSValidateSet(Context planContext, Placement targetPlacement,
                                                 Environment subEnv, Set<PhysicalEntityID> validateHostSet)
    {
    Set<VirtualEntityID> vsSet = new HashSet<VirtualEntityID>();
    
    for (PhysicalEntityID nextHost : validateHostSet)
      {
      // VEs come from the target placement, so a VE leaving a validated host is not added by this
      // loop.
      Set<PlacementElement> addedSet = targetPlacement.getPlacementElementsByPE(nextHost);
      for (PlacementElement nextPel : addedSet)
        {
        vsSet.add(nextPel.getVEID());
        }
      }
    if (planContext instanceof DeployContext)
      {
      // Deployed VEs are included even if the target placement does not put them on a validated
      // host.
      DeployContext deployContext = (DeployContext)planContext;
      Set<VirtualEntity> deployedVEs = deployContext.getVSCInfo().getVirtualEntities();
      for (VirtualEntity nextVe : deployedVEs)
        {
        vsSet.add((VirtualEntityID)nextVe.getID());
        }
      }
    if (planContext instanceof VsEvacuationContext)
      {
      VsEvacuationContext evacContext = (VsEvacuationContext)planContext;
      vsSet.addAll(evacContext.getEvacSet());
      }
    return vsSet;
    }

  /**
   * @param planContext
   * @param subTargetPlacement
   * @param subEnv
   * @return - set of hosts that need to be validated. They are:<br>
   *           - target hosts whose VE's have new resource allocation levels (including new VE's)<br>
   *           - hosts being evacuated.
   */
  private Set<PhysicalEntityID> findHostValidateSet(Context planContext, Placement subTargetPlacement, Environment subEnv)
    {

    Set<PhysicalEntityID> hostSet = new HashSet<PhysicalEntityID>();
    Placement currentPlacement = subEnv.getPlacement();
    
    
    //find hosts where a new VE is added or an existing VE has a higher resource allocation than before
    for (PlacementElement nextTargetPel : subTargetPlacement.getPlacementElements())
      {
      // Hosts that only lose VEs, or whose VEs shrink, are not added here. For example, a VE
      // moving from h1 to h2 adds h2 but not h1.
      if (notableChange(currentPlacement, nextTargetPel))
        {
        hostSet.add(nextTargetPel.getPEID());
        }
      }

    //find maintenance host evacuation hosts
    if (planContext instanceof HostEvacuationContext)
      {
      // Evacuated hosts are always validated, whether or not anything changes on them.
      HostEvacuationContext hec = (HostEvacuationContext)planContext;
      hostSet.addAll(hec.getEvacSet());
      }
    return hostSet;
    }


  private boolean notableChange(Placement currentPlacement, PlacementElement nextTargetPel)
    {
    VirtualEntityID veId = nextTargetPel.getVEID();
    // A null result means the VE is not currently placed at all.
    PlacementElement curPel = currentPlacement.getVEPlacementElement(veId);
    if (curPel == null)
      {
      //new VE is coming to this host
      return true;
      }
    if (!curPel.getPEID().equals(nextTargetPel.getPEID()))
      {
      //a VE is coming to this host
      return true;
      }
    ResourceValues curRes = curPel.getAllocation();
    ResourceValues newRes = nextTargetPel.getAllocation();
    // Notable unless curRes.noLowerThan(newRes) holds. For example, an allocation going from 4 to
    // 6 is notable, while 6 to 4 or an unchanged 6 is not.
    if (!curRes.noLowerThan(newRes))
      {
      //this VE already on the host has increased its allocation
      return true;
      }
    
    //no sub-host level validation needed for this PE
    return false;
    }

  /* (non-Javadoc)
   * @see com.ibm.vrps.iface.ValidationEngine#validatePlacementByAdviceElements(com.ibm.vrps.iface.Placement, com.ibm.vrps.iface.Environment, java.util.Set, boolean)
   */
  @Override
  public void validatePlacementByAdviceElements(Placement p, Environment env, Set<AdviceElement> aes, boolean hardOnly)
                                                                                                 throws InvalidPlacementException {

    // Capacity is deliberately not checked here. An empty aes set returns normally.
    Set<AdviceElementHardViolation> hardViolationSet = new HashSet<>();
    Set<AdviceElementSoftViolation> softViolationSet = new HashSet<>();

    //
    // Do not check capacity here!
    // Capacity shall be checked elsewhere.
    //
    for (AdviceElement ae : aes)
      {

      AdviceRigorType rigor = ae.getAdviceRigor();
      // With hardOnly, WANT AEs are skipped without calling the validator.
      if ((hardOnly && rigor.equals(AdviceRigorType.WANT)) || _uaev.isValid(ae, env, p))
        {
        // the advice element is skipped or valid - so do nothing
        }
      else
        {
        // Any rigor other than REQUIRE counts as a soft violation.
        if (rigor.equals(AdviceRigorType.REQUIRE))
          {
          // advice element is hard violation
          hardViolationSet.add(new SAAdviceElementHardViolation(ae));
          }
        else
          {
          // advice element is soft violation
          softViolationSet.add(new SAAdviceElementSoftViolation(ae));
          }
        }
      }

    if (hardViolationSet.size() > 0 || softViolationSet.size() > 0)
      {
      throw new InvalidPlacementException(hardViolationSet, softViolationSet, p, env);
      }

    }

  private Set<PlacedVeViolation> buildPlacedViolationSet(Environment env,
                                                         Set<VirtualEntityID> placedAltVESet,
                                                         AdviceRepository ar)
    {
    Set<PlacedVeViolation> placedViolationSet = new HashSet<>();
    String METHOD = "buildPlacedViolationSet";
    VirtualConfiguration vc = env.getVirtualConfiguration();
    
    Set<AdviceElementType> aeTypes = new HashSet<>();
    aeTypes.add(AdviceElementType.VE_UNPLACEMENT_AE);
    Set<AdvisorID> advisorIDs = new HashSet<>();
    advisorIDs.add(IPopulationAdvisorService.ADVISOR_ID);
    // Only VE unplacement AEs produced by the population advisor make a VE mandatory to leave
    // unplaced.
    Set<AdviceElement> vePlacementAESet = ar.getAdviceElements(aeTypes, null, null, advisorIDs);
    
    Set<VirtualEntityID> mandatoryUnplacedVEs = new HashSet<>();
    for (AdviceElement nextAe : vePlacementAESet)
      {
      mandatoryUnplacedVEs.addAll(nextAe.getVirtualEntityIDs());
      }
    
    // VE is placed
    // check VE configured priority
    // if configured priority is greater than or equal 1 (!=0)
    // and the VE is advised to be unplaced, it must not be placed
    //
    for (VirtualEntityID veID : placedAltVESet)
      {
      // Every placed VE must exist in the virtual configuration. Priority 0 or below exempts the
      // VE from this check.
      int prio = vc.getVE(veID).getPriority();
      if (prio >= 1 && mandatoryUnplacedVEs.contains(veID))
        {
        // VE is mandatoryly unplaced, but it is placed
        sLOGGER.info(METHOD + " mandatory not to be placed VE is placed " + veID);
        placedViolationSet.add(new SAPlacedVeViolation(veID, prio, true));
        }
      }
    return placedViolationSet;
    }

  private Set<UnplacedVeViolation> buildUnplacedViolationSet(Environment env,
                                                             Set<VirtualEntityID> unplacedAltVESet,
                                                             AdviceRepository ar)
    {
    Set<UnplacedVeViolation> unplacedViolationSet = new HashSet<>();
    String METHOD = "buildUnplacedViolationSet";
    VirtualConfiguration vc = env.getVirtualConfiguration();
    
    Set<AdviceElementType> aeTypes = new HashSet<>();
    aeTypes.add(AdviceElementType.VE_PLACEMENT_AE);
    Set<AdvisorID> advisorIDs = new HashSet<>();
    advisorIDs.add(IPopulationAdvisorService.ADVISOR_ID);
    // Only VE placement AEs produced by the population advisor make a VE mandatory to place.
    Set<AdviceElement> vePlacementAESet = ar.getAdviceElements(aeTypes, null, null, advisorIDs);
    
    Set<VirtualEntityID> mandatoryPlacedVEs = new HashSet<>();
    for (AdviceElement nextAe : vePlacementAESet)
      {
      mandatoryPlacedVEs.addAll(nextAe.getVirtualEntityIDs());
      }
    
    // VE should be placed
    // check VE configured priority
    // if configured priority is greater than or equal 1 (!=0)
    // then VE is mandatory
    //
    for (VirtualEntityID veID : unplacedAltVESet)
      {
      // Every unplaced VE must exist in the virtual configuration. Priority 0 or below exempts the
      // VE from this check.
      int prio = vc.getVE(veID).getPriority();
      if (prio >= 1 && mandatoryPlacedVEs.contains(veID))
        {
        // VE is mandatory, but is unplaced
        sLOGGER.info(METHOD + " mandatory to be placed VE is unplaced " + veID);
        unplacedViolationSet.add(new SAUnplacedVeViolation(veID, prio, true));
        }
      }
    return unplacedViolationSet;
    }
  

  /**
   * Mutates veIdSet: VEs named by the target placement are removed from the caller's set.
   */
  public Placement projectPlacement
    (IJobContext jobContext, Set<PhysicalEntityID> peIdSet, Set<VirtualEntityID> veIdSet,
     Placement fullTargetPlacement, Placement fullCurrentPlacement)
    {
    String ensembleId = null;
    try
      {
      // Failure to find the ensemble id is rethrown unchecked.
      ensembleId = JobUtilities.extractEnsembleId(jobContext, true);
      }
    catch (Exception e)
      {
      throw new RuntimeException(e);
      }
    SAResilientPlacement projPlacement = new SAResilientPlacement(ensembleId);
    
    if (fullTargetPlacement instanceof ResilientPlacement)
      {
      // The cached plan must be an SAPEEvacuationPlan, or the cast throws.
      projPlacement.setEvacuationPlan
        ((SAPEEvacuationPlan)((ResilientPlacement)fullTargetPlacement).getCachedEvacuationPlan());
      }
    
    Set<PlacementElement> fullRetainedPels = fullTargetPlacement.getPlacementElements();
    for (PlacementElement pel : fullRetainedPels)
      {
      PhysicalEntityID peId = pel.getPEID();
      // A VE in the target placement whose host lies outside peIdSet is dropped. It is not
      // refilled from the current placement either, since it leaves veIdSet here.
      VirtualEntityID veId = pel.getVEID();
      //this VE is "accounted for"
      veIdSet.remove(veId);
      //are we supposed to care about this VE's host?
      if (peIdSet.contains(peId))
        {
        PlacementElement ppel = new SAPlacementElement(pel, false);
        projPlacement.addPlacementElement(true, ppel);
        }
      }
    
    //what about VE's on our projection set, but who are not specified by the
    //target placement (so they're not getting moved)
    for (VirtualEntityID nextUnplacedVeId : veIdSet)
      {
      // A VE not named by the target placement keeps its current element, even on a host outside
      // peIdSet. For example, with veIdSet {v1, v2} and a target naming only v1, v2 is copied from
      // the current placement.
      PlacementElement nextPel = fullCurrentPlacement.getVEPlacementElement(nextUnplacedVeId);
      if (nextPel != null)
        {
        try
          {
          // Each VE is added at most once, because VEs from the target placement were removed from
          // veIdSet.
          projPlacement.addPlacementElement(nextPel, false);
          }
        catch (ProjectableEnvironment.ElementAlreadyExistsException e)
          {
          //shouldn't happen, as all elements added were from different VEs and their
          //corresponding PE objects
          throw new RuntimeException(e);
          }
        }
      else
        {
        //not currently placed - not applicable
        }
      }
    return projPlacement;
    }


  }

package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.venture.vm.Constants;
import com.ibm.venture.vm.impl.VmDataImpl;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.iface.VirtualMachine;
import com.ibm.vrps.standalone.util.IDMapperUtil;
import com.ibm.vrps.standalone.util.SAAdviceUtil;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of VmData that is constructed from an Environment, a VE, the
 * advice repository and the existing Placement of that VE (if any).
 */
public class VMDataEnsembleImpl extends VmDataImpl {

  private static final long serialVersionUID =
    -5253207039373783442L;
  static final Class<VMDataEnsembleImpl> sCLASS = 
    VMDataEnsembleImpl.class;
  static Logger sLOGGER = Logger.getLogger("vsilogger");

  private static final Integer DEFAULT_MEMORY_SHARES = 1;
  private static final Integer DEFAULT_CPU_SHARES = 1;

  // The VE may have no placement, so the environment is passed in to pick a default host.

  
  /**
   * @param veID 
   * @param env
   * @param ar
   * @param priority
   * @param ensemble_mepid 
   */
  public VMDataEnsembleImpl(
    VirtualEntityID veID,
    Environment env,
    AdviceRepository ar,
    int priority,
    String ensemble_mepid) {

    // The superclass is keyed by the string form of the VE ID, so the ID mapping must match the
    // one used for host IDs.
    super(IDMapperUtil.veIDtoStringID(veID));
    try {
      // buildVmData declares a checked NoSuchFieldException, so the constructor wraps it in an
      // unchecked exception to keep its own signature free of checked exceptions.
      buildVmData(veID, env, ar, priority, ensemble_mepid);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   *
   * @param veID
   * @param env
   * @param ar
   * @param priority
   * @param ensemble_mepid 
   * @throws NoSuchFieldException
   */
  private void buildVmData
    (VirtualEntityID veID, Environment env, AdviceRepository ar, int priority, String ensemble_mepid) throws NoSuchFieldException {
    
    final String METHOD = "buildVmData";
    
    VirtualEntity ve = 
      env.getVirtualConfiguration().getVE(veID);
    
    // A VE ID not present in the environment's virtual configuration is fatal; no partial VmData
    // is built.
    if (ve == null) {
      throw new RuntimeException("No VE with ID: " + veID + " in Environment: " + env.getEnvironmentName());
    }
    
    // may be null if no placement for this VirtualEntity 
    PlacementElement pel =
      env.getPlacement().getVEPlacementElement(veID);

    ResourceValues minDemand =
      SAAdviceUtil.getMinimumDemand(veID, ar);

    ResourceValues maxDemand =
      SAAdviceUtil.getMaximumDemand(veID, ar);
    
    ResourceValues expDemand =
      SAAdviceUtil.getExpectedDemand(veID, ar);

    ResourceValues residual =
      SAAdviceUtil.getResidualCapacity(veID, ar);

    VSInfo vsInfo = null;
    if (ve instanceof VSInfo) {
      vsInfo = (VSInfo) ve;
    }

    // Fill in all the fields in VmDataImpl, as best we can:

    setTemplate(false);
    
    PhysicalEntityID hostPEID = null;
    
    // An unplaced VE is given the first PE of the environment as its host, not the smallest PE
    // that could hold its demand.
    if (pel == null) {
      hostPEID = getDefaultPEFirstPE(env);
    } else {
      hostPEID = pel.getPEID();
    }
    
    if (hostPEID != null) {
      setHostId(IDMapperUtil.peIDtoStringID(hostPEID));
    } else {
      // With no PEs at all the host ID stays unset and the build continues.
      Dumper.dump("WARNING - No matching PEs for VE:" + veID + " - cannot assign a default PE");
    }

    setManagementEndpointId(ensemble_mepid);

    // Power state follows only from whether a placement exists: a placed VE counts as powered on
    // and an unplaced one as powered off.
    if (pel == null) {
      setPowerState(Constants.PowerState.POWERED_OFF);
    } else {
      setPowerState(Constants.PowerState.POWERED_ON);
    }

    if (maxDemand.isSet(ResourceType.MEMORY)) {
      setMemoryLimit((float) maxDemand.getValue(ResourceType.MEMORY));
    }

    Long minMem = minDemand.getValue(ResourceType.MEMORY);
    Long overhead = residual.getValue(ResourceType.MEMORY);

    // The reservation adds residual memory to the minimum demand, e.g. 512 minimum plus 64
    // residual gives 576.
    setMemoryReservation((float) minMem + overhead);
    
    if (vsInfo != null) {
      setMemoryShares(vsInfo.getMemoryShares());
    } else {
      setMemoryShares(DEFAULT_MEMORY_SHARES);
    }

    // A VE with no host reports zero memory usage; otherwise usage equals the minimum memory
    // demand.
    if (hostPEID == null) {
      setMemoryUsage(0.0f);
    } else { 
      Long expMem = minMem; // the minimum demand is used as the expected usage
      setMemoryUsage((float) expMem);
    }

    // coreCount is taken from the number of virtual CPUs of the VSI

    if (vsInfo != null) {
      setCoreCount(vsInfo.getVCPUs());
    }
    
    Long maxCPU = maxDemand.getValue(ResourceType.CPU);

    // The CPU limit is only set when maximum demand has a CPU value; otherwise the superclass
    // value is kept.
    if (maxDemand.isSet(ResourceType.CPU)) {
      setCpuLimit((float)maxCPU);
    }

    Long minCPU = minDemand.getValue(ResourceType.CPU);

    setCpuReservation((float)minCPU);

    if (vsInfo != null) {
      setCpuShares(vsInfo.getCpuShares());
    } else {
      setCpuShares(DEFAULT_CPU_SHARES);
    }

    // VirtualMachine instances never get a CPU usage here; other VEs get null when expected demand
    // has no CPU value.
    if (!(ve instanceof VirtualMachine)) { // only for VEs that are not VirtualMachines
      Float expectedCPUUtilization = null;
      if (expDemand.isSet(ResourceType.CPU)) {
        expectedCPUUtilization = (float) expDemand.getValue(ResourceType.CPU);
      }
      setCpuUsage(expectedCPUUtilization);
    }
      
  } // end buildVMData
     
  /**
   * Gets the PE that should be used as the default PE among those whose total capacity is no lower than
   * the given minimum demand. Among them, the PE with fewer cores is preferred, and on equal cores the one
   * with more CPU capacity. If no PE can accommodate the demand, the first PE in the environment is returned.
   * @param env
   * @param minDemand
   * @return default PE ID for the given demand 
   */
  protected PhysicalEntityID getDefaultPEMinimalAccommodatingPE (Environment env, ResourceValues minDemand){
    Set<PhysicalEntity> allPEs = env.getPhysicalConfiguration().getAllPEs();
    PhysicalEntityID peID = null;
    ResourceValues hostCapacity = null;
    Integer hostCores = null;
    
    for (PhysicalEntity pe : allPEs) {
      ResourceValues currHostCapacity = pe.getTotalCapacity();
      // PEs that are not HSInfo count as one core, so they win against any multi-core host.
      int currHostCores = 1;
      
      if (pe instanceof HSInfo ) {
        currHostCores = ((HSInfo) pe).getCoreNumber();
      }
      
      // Only PEs whose total capacity is no lower than the demand are candidates.
      if (currHostCapacity.noLowerThan(minDemand)){
        if (peID == null){//grab the first accommodating PE
          peID = (PhysicalEntityID)pe.getID();
          //set the capacity so we can do comparison later
          hostCapacity = pe.getTotalCapacity();
          hostCores = currHostCores;
        }else{
          //fewer number of cores
          if (currHostCores < hostCores){
            peID = (PhysicalEntityID)pe.getID();
            hostCapacity = pe.getTotalCapacity();
            hostCores = currHostCores;
          //OR same number of cores but more CPU
          }else if (currHostCores == hostCores && currHostCapacity.getValue(ResourceType.CPU) > hostCapacity.getValue(ResourceType.CPU)){
            peID = (PhysicalEntityID)pe.getID();
            hostCapacity = pe.getTotalCapacity();
            hostCores = currHostCores;
          }
        }
      }
    }
    
    //if no PE can accommodate the minimum demand, fall back to the first PE
    if (peID != null){
      return peID;
    }else{
      // May still return null when the environment has no PEs.
      return getDefaultPEFirstPE(env);
    }
  }
  
  /**
   * Gets the first PE in the environment, which acts as the default PE to place the given VE on.
   * @param env
   * @return the first PE ID, or null if the environment has no PEs
   */
  protected PhysicalEntityID getDefaultPEFirstPE (Environment env){
    Set<PhysicalEntity> allPEs = env.getPhysicalConfiguration().getAllPEs();
    
    if (allPEs.size()>0){
      // The "first" PE depends on the iteration order of the set returned by getAllPEs.
      PhysicalEntity defaultPE = allPEs.iterator().next();
      return (PhysicalEntityID) defaultPE.getID();
    }else{
      return null;
    }
  }
}

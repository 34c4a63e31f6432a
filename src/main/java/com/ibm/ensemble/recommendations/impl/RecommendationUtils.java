/*
 * Static helpers for building recommendations. They pick a subset of VEs whose placed allocations
 * reach a threshold, sum the reservations of a set of VSs into one ResourceValues per resource
 * type, take the largest VCPU count in a set of VEs, and merge overlapping host sets by
 * intersecting them. No method keeps state; each works only on its arguments, and the ID-based
 * overloads first resolve IDs into entities through EnvUtil.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.powermemory.PowerOverheadEstimator;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Hold utility functions which are required when constructing the recommnedation
 */
public class RecommendationUtils {

    /**
     * Collects VEs until their accumulated allocation reaches at least the given resources
     */
    public static Set<VirtualEntityID> getSubsetVEsWithAccomulatedResources(Set<VirtualEntityID> ves,
                                                                            ResourceValues atLeast,
                                                                            Placement placement
                                                                            ){

        // The running total starts from a ResourceValues built with 0L and grows by the allocation
        // of each VE that is taken.
        ResourceValues resourcesToFree = new ResourceValues(0L);
        Set<VirtualEntityID> subsetVEs = new HashSet<VirtualEntityID>();

        // Accumulate allocations of the VEs until the threshold is reached
        for (Iterator<VirtualEntityID> iter = ves.iterator(); iter.hasNext() && ! resourcesToFree.noLowerThan(atLeast);) {
            // The threshold is checked before each VE is taken, so the VE that reaches it is the
            // last one added. For example, with allocations 4, 3 and 5 and a threshold of 6: after
            // 4 the loop goes on, and after 3 the total is 7, so it stops with two VEs. Which VEs
            // are picked depends on the set's iteration order. If the whole set falls short, every
            // VE is returned, and an empty set gives an empty result.
            PlacementElement pel = placement.getVEPlacementElement(iter.next());
            resourcesToFree = resourcesToFree.add(pel.getAllocation());
            subsetVEs.add(pel.getVEID());
        }
        return subsetVEs;
    }

    /**
     * Get the total VS reservation required to host the set of VEs
     */
    public static ResourceValues getTotalVSReservation(Environment env, Set<VirtualEntityID> vesID){
        Set<VirtualEntity> ves = EnvUtil.getVEsByIDs(env, vesID);
        long totalMem = 0L;
        long totalCPU = 0L;
        long totalVMem = 0L;
        // VCPU is the largest single VCPU count in the set, not a sum, unlike every other resource
        // here.
        long totalVCpu = getMaxVCPUReservation(ves);
        long totalCP = 0L;
        long totalSSP = 0L;
        long totalRR = 0L;
        long totalVR = 0L;

        for (VirtualEntity ve : ves){
            totalMem += ((VSInfo)ve).getMemoryReservation();
            // Only for P-type ensembles, a memory overhead is added for each VS. It is estimated
            // against the VS's host when it has one, or against the whole environment when its
            // host ID is the not-allocated marker string.
            if (((EnsembleInfo)env).getType().equals(EnsembleInfo.EnsembleType.P)) {
                if (!(((VSInfo)ve).getHsId().equals("Not allocated to any host for now"))) {
                    totalMem += PowerOverheadEstimator
                            .calcVSMemoryOverheadSpace((VSInfo) ve, (HSInfo) env.getPhysicalConfiguration()
                                    .getPE(new SAPhysicalEntityID(((VSInfo) ve).getHsId())));
                }
                else {
                    totalMem += PowerOverheadEstimator.calcVSMemoryOverheadSpace((VSInfo)ve, env);
                }
            }
            totalCPU += ((VSInfo)ve).getCpuReservation();
            totalVMem += ((VSInfo)ve).getVirtualMemoryReservation();
            totalCP += ((VSInfo)ve).getCorePercent();
            // VIOS entities still count toward CPU, memory and core percent, but not toward the
            // SSP, RR or virtual adapter hosting counters.
            if (!((VSInfo)ve).isVIOS()) {
                if (((VSInfo)ve).getStorageType() == EnsembleInfo.StorageType.SSP) {
                    totalSSP += 1;
                }
                if (((VSInfo)ve).getRRCapable() != null && ((VSInfo)ve).getRRCapable()) {
                    totalRR += 1;
                }
                // The condition amounts to "encapsulated, or MPIO demand above zero". An
                // HMC-managed VS then adds 1 and an IVM-managed VS adds 2; other platforms add
                // nothing. For example, an encapsulated IVM VS plus an HMC VS with MPIO demand 2
                // gives 3.
                if(((VSInfo)ve).getIsEncapsulated()
                        || (!((VSInfo)ve).getIsEncapsulated() &&
                            (((VSInfo)ve).getMpioDemand() != null && ((VSInfo)ve).getMpioDemand() > 0))){
                    if (((VSInfo)ve).getPlatformType() == HSInfo.ManagementPlatformType.PowerHMC){
                        totalVR += 1;
                    }
                    else {
                        if (((VSInfo)ve).getPlatformType() == HSInfo.ManagementPlatformType.PowerIVM){
                        totalVR += 2;
                       }
                    }
                }
            }
        }

        // Each resource type is added once, so the result holds one value for each of the eight
        // types.
        Collection<ResourceValues.ResourceValue<Long>> resourcesSet = new HashSet<ResourceValues.ResourceValue<Long>>();
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.CPU, totalCPU));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.MEMORY, totalMem));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.VIRTUAL_MEMORY, totalVMem));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.VCPU, totalVCpu));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.CORE_PERCENT, totalCP));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.SSP_HOSTING, totalSSP));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.RR_HOSTING, totalRR));
        resourcesSet.add(new ResourceValues.ResourceValue<Long>(ResourceType.VIRTUAL_ADPATERS_HOSTING, totalVR));
        return new ResourceValues(resourcesSet);
    }


    /**
     * Get the maximum of strength VCPU required to host the set of VEs
     */
    public static long getMaxVCPUStrength(Environment env, Set<VirtualEntityID> vesID){
        // Resolves the IDs into entities and delegates to the set overload.
        Set<VirtualEntity> ves = EnvUtil.getVEsByIDs(env, vesID);
        return getMaxVCPUStrength(ves);
    }

    public static long getMaxVCPUStrength(Set<VirtualEntity> ves){
        long maxVCPUReservation = 0;
        long currVCPUReservation = 0;

        for (VirtualEntity ve : ves){
            VSInfo veInfo = (VSInfo)ve;
            currVCPUReservation = 0;
            if(currVCPUReservation > maxVCPUReservation) maxVCPUReservation = currVCPUReservation;
        }

        return maxVCPUReservation;
    }


    /**
     * Get the maximum of VCPU reservation required to host the set of VEs
     */
    public static long getMaxVCPUReservation(Environment env, Set<VirtualEntityID> vesID){
        Set<VirtualEntity> ves = EnvUtil.getVEsByIDs(env, vesID);
        return getMaxVCPUReservation(ves);
    }

    /**
     * Returns 0 for an empty set. Because the maximum starts at 0, a negative VCPU count never
     * replaces it.
     */
    public static long getMaxVCPUReservation(Set<VirtualEntity> ves){
        long maxVCPUReservation = 0;
        long currVCPUReservation = 0;

        for (VirtualEntity ve : ves){
            currVCPUReservation = ((VSInfo)ve).getVCPUs();
            if(currVCPUReservation > maxVCPUReservation) maxVCPUReservation = currVCPUReservation;
        }

        return maxVCPUReservation;
    }


    /**
     * Works on a copy of the list, so the caller's list keeps its entries. The scan runs from the
     * last set backward. Each set is intersected with the earlier sets, nearest first; on the
     * first non-empty overlap, that earlier entry is replaced by the intersection and the later
     * set is removed. Removing at the current index leaves the lower indices unchanged, so the
     * countdown stays valid. For example, [{A,B},{C},{B,D}] becomes [{B},{C}].
     */
    public static List<Set<PhysicalEntityID>> calcUniqueHosts(List<Set<PhysicalEntityID>> sets){
        List<Set<PhysicalEntityID>> internalSets = new ArrayList<Set< PhysicalEntityID>>(sets);
        for(int hostIndex = internalSets.size() - 1; hostIndex > 0 ; --hostIndex){
            for (int internalhostIndex = hostIndex - 1; internalhostIndex >= 0; --internalhostIndex){
                 Set intersect = SetUtil.setIntersection(internalSets.get(internalhostIndex), internalSets.get(hostIndex));
                if(!intersect.isEmpty()){
                    internalSets.set(internalhostIndex, intersect);
                    internalSets.remove(hostIndex);
                    break;
                }
            }
        }
        return internalSets;
    }
}

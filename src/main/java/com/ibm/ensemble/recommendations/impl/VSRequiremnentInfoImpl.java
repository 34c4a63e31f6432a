package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.VSRequiremnentInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.GeneralID;

/**
 * Exposes the resource requirements of a VS.
 */
public class VSRequiremnentInfoImpl implements VSRequiremnentInfo{

    /**
     * Each getter reads from this VSInfo when it is called; nothing is captured at construction.
     */
    private VSInfo _vs = null;

    /**
     * Constructor
     * @param vs the VS
     */
    public VSRequiremnentInfoImpl(VSInfo vs){
        _vs = vs;
    }


    /**
     * Factory parser
     * @param ve the VS
     * @return requirement info of the VS
     */
    public static VSRequiremnentInfo parse(VSInfo ve) {
        // Only wraps the VS; no values are read here.
        return new VSRequiremnentInfoImpl(ve);
    }

    /**
     * Get the required CPU
     */
    public long getRequiredCPU(){
        return _vs.getCpuReservation();
    }

    /**
     * Get the required memory
     */
    public long getRequiredMemory(){
        return _vs.getMemoryReservation();
    }

    /**
     * Get the required VCPUs
     */
    public long getRequiredVCPU(){
        // VCPUs come from getVCPUs, the same value used for the VCPU maximum in
        // RecommendationUtils.
        return _vs.getVCPUs();
    }

    /**
     * Get the required virtual memory
     */
    public long getRequiredVirtualMemory(){
        return _vs.getVirtualMemoryReservation();
    }

    public GeneralID getVSId(){
        return _vs.getID();
    }
}

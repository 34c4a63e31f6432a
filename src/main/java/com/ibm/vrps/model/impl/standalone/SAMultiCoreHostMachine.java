/*
 * Host with a core count, a per-core strength and a like-host ID beside the total capacity of a
 * physical entity. augmentToFit grows this host in place so it can hold another host's capacity,
 * cores and strength. Both constructors pass a null property map, which gives an empty one.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceValues;

/**
 * Standalone implementation of a Host.
 */
public class SAMultiCoreHostMachine extends SAPhysicalEntity implements ExtendedHostMachine {
    private Long _cores;
    private Long _cpuStrength;
    private PhysicalEntityID _likeHost;
    
    public SAMultiCoreHostMachine(PhysicalEntityID pe, ResourceValues totalCapacity, Long cores, Long cpuStrength) {
        super(pe, totalCapacity, null);
        _cores = cores;
        _cpuStrength = cpuStrength;
        // Without an explicit type the host is like itself.
        _likeHost = pe;
    }
    public SAMultiCoreHostMachine(PhysicalEntityID pe, ResourceValues totalCapacity, Long cores, Long cpuStrength, PhysicalEntityID type) {
        super(pe, totalCapacity, null);
        _cores = cores;
        _cpuStrength = cpuStrength;
        _likeHost = type;
    }
    public Long getTotalVCPUCapacity() {
        return _cores;
    }

    public Long getVCPUStrength() {
        return _cpuStrength;
    }
    
    public PhysicalEntityID getLikeHost(){
        return  _likeHost ;
    }
    public boolean equals(Object o) {
        boolean isEqual = super.equals(o);
        if(isEqual) {
            SAMultiCoreHostMachine other = (SAMultiCoreHostMachine)o;
            // Neither superclass overrides equals, so super.equals is Object identity and this
            // line runs only when o is this object, which also makes the cast succeed.
            isEqual = _id == other.getID() && _cores == other.getTotalVCPUCapacity() && _cpuStrength == other.getVCPUStrength();
        }
        return isEqual;
    }
    
    public void augmentToFit(SAMultiCoreHostMachine other) {
        if(other != null) {
            // Capacity is merged through ResourceValues.augmentToFit, whose result replaces the
            // field; cores and strength each become the larger of the two values, so 4 and 8 cores
            // give 8. A null other leaves the host unchanged, and a null Long in either host
            // throws NullPointerException on unboxing.
            _totalCapacity=_totalCapacity.augmentToFit(other.getTotalCapacity());
            if(_cores < other.getTotalVCPUCapacity())
                _cores = other.getTotalVCPUCapacity();
            if(_cpuStrength < other.getVCPUStrength()) 
                _cpuStrength = other.getVCPUStrength();
        }
    }
    
    public void setLike(PhysicalEntityID phId){
     _likeHost = phId;
    }
    
    public String toString() {
            StringBuffer buf= new StringBuffer("ExtendedHost id=");
            buf.append(_id);
            buf.append(" total capacity= ").append(_totalCapacity).append("\n");
            buf.append("number of cores= ").append(_cores).append("\n");
            buf.append("core strength= ").append(_cpuStrength).append("\n");
            buf.append("Like host= ").append(_likeHost).append("\n");
            return buf.toString(); 
        }
        
}

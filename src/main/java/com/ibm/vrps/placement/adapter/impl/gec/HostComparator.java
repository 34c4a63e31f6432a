package com.ibm.vrps.placement.adapter.impl.gec;

import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class HostComparator implements Comparator<PhysicalEntity>{

  /**
   * Capacities are taken once at construction, so every PE compared must be in the given
   * configuration, and later capacity changes are ignored.
   */
  private Map<PhysicalEntityID, Long> peCapacities = new HashMap<PhysicalEntityID, Long>();
  
  /**
   * Orders PEs by descending total capacity of compareResType; PEs with equal capacity are ordered
   * lexicographically by the string form of their IDs.
   * @param pConf
   * @param compareResType
   */
  public HostComparator (PhysicalConfiguration pConf, ResourceType compareResType){
    for (PhysicalEntity nextPe: pConf.getAllPEs()){
      peCapacities.put((PhysicalEntityID)nextPe.getID(), nextPe.getTotalCapacity().getValue(compareResType));
    }
  }
  
  @Override
  public int compare(PhysicalEntity pe1, PhysicalEntity pe2) {
    PhysicalEntityID peId1 = (PhysicalEntityID)pe1.getID();
    PhysicalEntityID peId2 = (PhysicalEntityID)pe2.getID();

    // Capacities are compared as doubles.
    double value1 = peCapacities.get(peId1).longValue();
    double value2 = peCapacities.get(peId2).longValue();
    
    if (value1 > value2){
      return -1;
    }else if (value1 < value2){
      return 1;
    }else{
      // The ID string breaks ties, so two PEs compare as equal only when their ID strings match.
      return (peId1).toString().compareTo(peId2.toString());
    }
  }
}

package com.ibm.vrps.iface;

public class PEEvacuationPlan {
}

package com.ibm.vrps.model.impl.standalone;

public class SAAdvisorID {
}

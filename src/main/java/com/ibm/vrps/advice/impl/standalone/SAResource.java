package com.ibm.vrps.advice.impl.standalone;

public class SAResource {
}

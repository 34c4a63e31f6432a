package com.ibm.ensemble.northboundbroker.result;

public class JobUtilities {
}

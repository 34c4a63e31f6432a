package com.ibm.ensemble.common.logging;

public class LogUtilities {
}

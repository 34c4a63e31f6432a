package com.ibm.avsm.util;

public class PlanUtil {
}

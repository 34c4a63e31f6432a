package com.ibm.vrps.util;

public class AdviceUtil {
}

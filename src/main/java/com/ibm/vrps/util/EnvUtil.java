package com.ibm.vrps.util;

public class EnvUtil {
}

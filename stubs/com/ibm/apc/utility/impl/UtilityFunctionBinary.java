package com.ibm.apc.utility.impl;

public class UtilityFunctionBinary {
}

package com.ibm.hcup.util.collections;

public class SetUtil {
}

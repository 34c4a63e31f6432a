package com.ibm.hcup.util.collections;

public class GenericSetMap {
}

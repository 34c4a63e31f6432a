package com.ibm.hcup.util.collections.pair;

public interface Pair {
}

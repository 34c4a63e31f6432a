package com.ibm.hcup.util.collections;

public interface SetMap {
}

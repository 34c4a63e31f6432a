package com.ibm.hcup.util;

public interface Reference {
}

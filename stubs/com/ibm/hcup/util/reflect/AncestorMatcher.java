package com.ibm.hcup.util.reflect;

public class AncestorMatcher {
}

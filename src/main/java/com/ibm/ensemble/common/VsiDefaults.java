package com.ibm.ensemble.common;

public class VsiDefaults {
}

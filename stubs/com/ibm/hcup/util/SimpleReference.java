package com.ibm.hcup.util;

public class SimpleReference {
}

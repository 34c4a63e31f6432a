package com.ibm.hcup.util.logging;

public class Dumper {
}

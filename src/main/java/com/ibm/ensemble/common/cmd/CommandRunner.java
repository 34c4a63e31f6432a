package com.ibm.ensemble.common.cmd;

public class CommandRunner {
}

package com.ibm.ensemble.common.control.services;

public class Configuration {
}

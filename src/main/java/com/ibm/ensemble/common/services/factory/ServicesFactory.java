package com.ibm.ensemble.common.services.factory;

public class ServicesFactory {
}

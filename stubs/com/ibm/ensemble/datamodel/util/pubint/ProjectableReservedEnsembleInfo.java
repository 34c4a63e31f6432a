package com.ibm.ensemble.datamodel.util.pubint;

public class ProjectableReservedEnsembleInfo {
}

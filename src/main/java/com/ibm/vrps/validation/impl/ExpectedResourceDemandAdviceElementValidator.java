package com.ibm.vrps.validation.impl;

public class ExpectedResourceDemandAdviceElementValidator
    extends ResourceDemandAdviceElementValidator
{
    @Override
    protected boolean validAlloc(long resAlloc, long resDemand) {
        // TODO: Implement ability to weigh violation using policy
        return true;
    }
}

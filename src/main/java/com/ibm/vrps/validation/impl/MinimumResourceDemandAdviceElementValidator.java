/*
 * Passes when the allocation meets or exceeds the demand: 4 against 4 passes, 3 fails.
 */
package com.ibm.vrps.validation.impl;

public class MinimumResourceDemandAdviceElementValidator
    extends ResourceDemandAdviceElementValidator
{
    @Override
    protected boolean validAlloc(long resAlloc, long resDemand)
    {
        return resAlloc >= resDemand;
    }
}

package com.ibm.vrps.validation.impl;

/**
 * Inherits the must-collocate check unchanged, so a preference is enforced as strictly as a
 * requirement.
 */
public class PreferToCollocateAdviceElementValidator
    extends MustCollocateAdviceElementValidator
{
    // For this AE it's acceptable be passed a placement which either
    // "must collocate" or "prefer to collocate" when using a 
    // Validator "without weighting" factors
}

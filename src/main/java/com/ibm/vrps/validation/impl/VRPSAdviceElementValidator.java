/*
 * Supplies the concrete validator set for the universal validator by overriding its two
 * registration hooks: one maps seventeen AdviceElementType constants to type-specific validators,
 * the other maps three advice element interfaces, given as Class objects, to their validators.
 * Each registration builds a new validator instance, so no validator is shared between entries.
 */
package com.ibm.vrps.validation.impl;

import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.ae.iface.MobilityCostAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityEnergyUtilsAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;

/**
 * Registers the validators for the VRPS advice element types
 *  
 */
public class VRPSAdviceElementValidator extends UniversalAdviceElementValidator {

 
    /**
     * Registers all known type validators 
    */
    @Override
    protected void registerKnownTypeValidators() {
        registerKnownTypeValidator(AdviceElementType.FROZEN_PE_AE, new FrozenPhysicalEntityAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.LOCKED_VE_AE, new LockedVirtualEntityAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MAX_DEMAND_AE, new MaximumResourceDemandAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MIN_DEMAND_AE, new MinimumResourceDemandAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.EXPECTED_DEMAND_AE, new ExpectedResourceDemandAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MUST_COLLOCATE_AE, new MustCollocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.PREFER_TO_COLLOCATE_AE, new PreferToCollocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MAY_NOT_COLLOCATE_AE, new MayNotCollocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MAY_NOT_LOCATE_AE, new MayNotLocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.MAY_ONLY_LOCATE_AE, new MayOnlyLocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.PREFER_TO_LOCATE_AE, new PreferToLocateAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.RESILIENT_VE_AE, new ResilientVirtualentityAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.PE_CAPABILITY_AE, new PhysicalEntityCapabilityAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.PE_PREFERENCE_AE, new PhysicalEntityPreferenceAdviceElementValidator());
        registerKnownTypeValidator(AdviceElementType.RESIDUAL_CAPACITY_AE, new ResidualCapacityAdviceElementValidator());
        // The placement validator, under REQUIRE rigor, fails when any advised VE is missing from
        // the placement's placed set; for example, advised {a, b} with placed {a} leaves {b}, so
        // the result is false. Other rigors always pass.
        registerKnownTypeValidator(AdviceElementType.VE_PLACEMENT_AE, new VePlaceAdviceElementValidator());
        // The unplacement validator, under REQUIRE rigor, fails when any advised VE is still
        // placed: advised {a} with placed {a, c} makes removeAll report a change, so the result is
        // false.
        registerKnownTypeValidator(AdviceElementType.VE_UNPLACEMENT_AE, new VeUnplaceAdviceElementValidator());
    } //registerKnownTypeValidators
         
    
    /**
     * Registers "other" type validators
     */
    @Override
    protected void registerOtherValidators() {
        // These entries are keyed by interface class rather than by a type constant. This
        // validator's isValid returns true for every input, so utility function elements never
        // fail validation through it.
        registerOtherValidator(UtilityFunctionAdviceElement.class, new UtilityFunctionAdviceElementValidator());
        registerOtherValidator(MobilityCostAdviceElement.class, new MobilityCostAdviceElementValidator());
        registerOtherValidator(PhysicalEntityEnergyUtilsAdviceElement.class, new PhysicalEntityEnergyUtilsAdviceElementValidator());        
    } //registerOtherValidators 

} //VRPSAdviceElementValidator

package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.apc.change.simple.finder.APCSimpleChangeFinder;
import com.ibm.apc.controller.mapbuild.APCPlaceMapBuilderBackend;
import com.ibm.apc.controller.mapbuild.APCPlaceMapSubBuilder;
import com.ibm.apc.helpers.exceptions.APCException;
import com.ibm.apc.placemap.OperationalMode;
import com.ibm.apc.placemap.PlaceMap;
import com.ibm.apc.placemap.artefacts.Appl;
import com.ibm.apc.placemap.artefacts.Cntr;
import com.ibm.apc.placemap.artefacts.CntrInstance;
import com.ibm.apc.placemap.artefacts.CostsOfChanges;
import com.ibm.apc.placemap.demand.Demand;
import com.ibm.apc.placemap.demand.Demands;
import com.ibm.apc.placemap.demand.ExtantDemands;
import com.ibm.apc.placemap.impl.artefacts.ApplTransactionalImpl;
import com.ibm.apc.placemap.prim.name.PrimInstName;
import com.ibm.apc.placemap.prim.name.PrimName;
import com.ibm.apc.placemap.prim.type.PrimAppl;
import com.ibm.apc.placemap.prim.type.PrimCntr;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.placement.adapter.impl.apc.constraints.APCAdapterCostsOfChanges;
import com.ibm.vrps.util.EnvUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Place map sub-builder that applies environment and advice repository settings to the APC place
 * map: lock advice, placement bounds, physical-core demand and CPU thresholds.
 */
public class APCAdapterBuilder implements APCPlaceMapSubBuilder {
	private static Logger sLOGGER = Logger.getLogger("vsilogger");
	private static String CLASS = APCAdapterBuilder.class.getName();

	protected static final String BUILDER_NAME = "APC Adapter Builder";
	
	protected Reference<IDMapper>   _idMapRef;
	protected Environment           _env;
	protected AdviceRepository      _ar;
	protected int                   _priority;
	protected int                   _originID;

	/**
	 * Constructor.
	 * @param idMapRef
	 * @param env
	 * @param ar
	 * @param priority
	 * @param originID
	 */
	public APCAdapterBuilder(Reference<IDMapper> idMapRef, Environment env, AdviceRepository ar, int priority, int originID) {
		_idMapRef = idMapRef;
		_env      = env;
		_ar       = ar;
		_priority = priority;
		_originID = originID;
	}
	
	/**
	 * Iterate across all locked-VE advice elements,
	 * setting the corresponding appls to manual mode
	 * in the place map.
	 * 
	 * @param pm
	 */
	protected void setManualVMs(PlaceMap pm) {
		Set<VirtualEntityID> lockedVEIDSet = getLockedVEs();
		IDMapper idMapper = _idMapRef.getTarget();

		for (VirtualEntityID veID : lockedVEIDSet) {
			PrimName<PrimAppl> applName = idMapper.veIDtoApplName(veID);
			Appl appl = pm.getAppl(applName);
			// This cast assumes the place map returns ApplTransactionalImpl for every appl; any
			// other Appl type throws ClassCastException.
			ApplTransactionalImpl ta = (ApplTransactionalImpl)appl;
			ta.setOperationalMode(OperationalMode.MANUAL);
		}
	}

	/**
	 * Gets all the VE's for which
	 * lock-VE AE's exist, require rigor.
	 * 
	 * @return
	 */
	protected Set<VirtualEntityID> getLockedVEs() {
		// Get all lock advice on VEs in the env.
		Set<VirtualEntityID> lockedVESet = new HashSet<VirtualEntityID>();
		// Only lock advice with REQUIRE rigor counts as a lock.
		Set<AdviceElementType> aeTypeSet = SetUtil.setOf(AdviceElementType.class, 
				AdviceElementType.LOCKED_VE_AE);
		Set<AdviceRigorType> arTypeSet = SetUtil.setOf(AdviceRigorType.class, 
				AdviceRigorType.REQUIRE);
		Set<AdviceElement> lockedAESet = _ar.getAdviceElements(aeTypeSet, null, null, null, arTypeSet);
		
		for (AdviceElement ae : lockedAESet) {
			lockedVESet.addAll(ae.getVirtualEntityIDs());
		}
		// Restrict to VE's being advised which are
		// in the Environment.
		lockedVESet.retainAll(
				EnvUtil.allVEIDs(_env.getVirtualConfiguration()));
		// The result holds only VEs present in the virtual configuration, so a locked VE missing
		// from the environment is never looked up in the place map.
		return lockedVESet;
	}
	
	/**
	 * Set the placement requirements on the VMs using
	 * the Min/Max VM to VBLC and VBLC to CBLCI attributes.
	 * @param pm
	 */
	protected void setVMPlacementRequirements(PlaceMap pm) {
		Set<VirtualEntity> veSet = _env.getVirtualConfiguration().getAllVEs();

		Set<AdviceElementType> aeTypeSet = SetUtil.setOf(AdviceElementType.class, 
				new AdviceElementType[] { AdviceElementType.VE_PLACEMENT_AE,
				                          AdviceElementType.VE_UNPLACEMENT_AE });
		for (VirtualEntity ve : veSet) {
			// By default a VE may be placed once but need not be (0..1). Only REQUIRE rigor
			// changes this: placement raises the minimum to 1, and unplacement drops the maximum
			// to 0.
			int minima = 0;
			int maxima = 1;
			
			Set<VirtualEntityID> veIDSet = SetUtil.setOf(VirtualEntityID.class, ve.getID());
			Set<AdviceElement> placementAEs
			    = _ar.getAdviceElements(aeTypeSet, veIDSet, null, null);
			// At most one placement or unplacement advice element per VE is accepted; two or more
			// abort the whole build with a RuntimeException.
			if (placementAEs.size() > 1) {
				throw new RuntimeException("Currently unsupported more than one (UN)PLACEMENT AE for the same VE");
			}
			for (AdviceElement ae : placementAEs) {
				if (ae.getAdviceElementType() == AdviceElementType.VE_PLACEMENT_AE &&
				    ae.getAdviceRigor() == AdviceRigorType.REQUIRE) {
					minima = 1;
				} else if (ae.getAdviceElementType() == AdviceElementType.VE_UNPLACEMENT_AE &&
						ae.getAdviceRigor() == AdviceRigorType.REQUIRE) {
					maxima = 0;
				}
			}
			setVEMinMax(ve,pm,minima,maxima);
		}
	}

	/**
	 * Set the min and maxima on a VE.
	 * @param ve
	 * @param pm
	 * @param minima
	 * @param maxima
	 */
	protected void setVEMinMax(VirtualEntity ve, PlaceMap pm, int minima, int maxima) {
		VirtualEntityID veID = ve.getID();
		IDMapper idMapper = _idMapRef.getTarget();
		
		PrimName<PrimAppl> applName = idMapper.veIDtoApplName(veID);
		Appl appl = pm.getAppl(applName);
		appl.setMinBLCIs(minima);
		appl.setMaxBLCIs(maxima);
		appl.setMinOverall(minima);
		appl.setMaxOverall(maxima);
		
		PrimName<PrimCntr> cntrName = idMapper.veIDToCntrName(veID);
		Cntr cntr = pm.getCntr(cntrName);
		// The maximum is applied above every PE's cntr instance, but no PE needs an instance: the
		// overall minimum set on the appl may be met on any one PE.
		Set<PhysicalEntityID> peIDSet = EnvUtil.allPEIDs(_env.getPhysicalConfiguration());
		for (PhysicalEntityID peID : peIDSet) {
			PrimInstName<PrimCntr> blciName = idMapper.peIDToCntrInstName(peID);
			cntr.setMinInstancesAboveCntrInst(blciName, 0);
			cntr.setMaxInstancesAboveCntrInst(blciName, maxima);
		}
		
	}

	/**
	 * Clear out the demands
	 * on all the VMs for the physical cores.
	 * 
	 * @param pm
	 */
	protected void clearPhysicalCoreDemandForAllVMs(PlaceMap pm) {
		Set<VirtualEntity> veSet = _env.getVirtualConfiguration().getAllVEs();
		for (VirtualEntity ve : veSet) {
			clearPCoreDemandVM(ve, pm);
		}
	}

	/**
	 * For a VM, clear out the demand
	 * on that VM for physical cores,
	 * and on all cntr instances above
	 * it.
	 * 
	 * @param ve
	 * @param pm
	 */
	private void clearPCoreDemandVM(VirtualEntity ve, PlaceMap pm) {
		// The physical-core demand is found by its blind object key; clearPCoreDemandPM uses the
		// same key.
		Demand pCoreDemand = pm.getExtantDemands().getDemandByBlindObject("PHYSICAL_CORES");
		VirtualEntityID veID = ve.getID();
		IDMapper idMapper = _idMapRef.getTarget();
		
		PrimName<PrimCntr> cntrName = idMapper.veIDToCntrName(veID);
		Cntr cntr = pm.getCntr(cntrName);
		// The demand is zeroed on the cntr, on each of its instances and in each instance's
		// capacity fractions.
		cntr.setDemand(pCoreDemand, 0.0f);
		Collection<PrimInstName<PrimCntr>> cntrInstNames = pm.getCntrInsts(cntrName);
		for (PrimInstName<PrimCntr> cntrInstName : cntrInstNames){
			CntrInstance cntrInst = pm.getCntrInst(cntrInstName);
			cntrInst.setDemand(pCoreDemand, 0.0f);
			Demands capFracs = cntrInst.getCapacityFractions();
			capFracs.setDemand(pCoreDemand, 0.0f);
		}
	}
	
	/**
	 * Clear out the demands
	 * on all the PMs for the physical cores.
	 * 
	 * @param pm
	 */
	protected void clearPhysicalCoreDemandForAllPMs(PlaceMap pm) {
		Set<PhysicalEntity> peSet = _env.getPhysicalConfiguration().getAllPEs();
		for (PhysicalEntity pe : peSet) {
		    clearPCoreDemandPM(pe, pm);
		}
	}

	/**
	 * For a PM, clear out the demand for physical cores.
	 * 
	 * @param pe
	 * @param pm
	 */
	protected void clearPCoreDemandPM(PhysicalEntity pe, PlaceMap pm) {
		Demand pCoreDemand = pm.getExtantDemands().getDemandByBlindObject("PHYSICAL_CORES");
		CntrInstance cntrInst = peToCi(pe, pm);
		cntrInst.setDemand(pCoreDemand, 0.0f); 
	}

	/**
	 * From a Physical Entity
	 * Find the place map cntr instance
	 * @param pe
	 * @param pm
	 * @return
	 */
	protected CntrInstance peToCi(PhysicalEntity pe, PlaceMap pm) {
		PhysicalEntityID peID = pe.getID();
		IDMapper idMapper = _idMapRef.getTarget();
		
		PrimInstName<PrimCntr> blciName = idMapper.peIDToCntrInstName(peID);
		return pm.getCntrInst(blciName);
	}

	/**
	 * Clear out all the demands for all threshold and/or
	 * capacity fractions in the place map.
	 *  
	 * @param pm
	 * @param clearThreshFracs
	 * @param clearCapFracs
	 */
	protected void clearFracs(PlaceMap pm, boolean clearThreshFracs, boolean clearCapFracs) {
		Collection<CntrInstance> cic = pm.getCntrInstList();
		ExtantDemands extDemands = pm.getExtantDemands();
		for (CntrInstance ci : cic) {
			if (clearCapFracs) {
				Demands capFracs = ci.getCapacityFractions();
				clearDemands(capFracs, extDemands);
			}
			if (clearThreshFracs) {
				Demands threshFracs = ci.getThresholdFractions();
				clearDemands(threshFracs, extDemands);
			}
		}
	}
	
	/**
	 * Clear out a demands set 
	 * Fill in 0s for ALL demands.
	 * 
	 * @param demands
	 * @param extDemands
	 */
	protected void clearDemands(Demands demands, ExtantDemands extDemands) {
		for (Demand d : extDemands.getAllDemands()) {
			// Every extant demand is written as 0, including ones the set did not hold before.
			demands.setDemand(d, 0.0f);
		}
	}


	/**
	 * Set the CPU demand of the thresh fracs on the cntr instance of each PM
	 * to the threshold fraction defined by the PMcpuUtilizationThreshold APC parameter.
	 */
	protected void alignThreshFracs(APCPlaceMapBuilderBackend placeMapBuilderBackend, PlaceMap pm) {
		Demand cpuDemand = placeMapBuilderBackend.getCPUDemand();
		float threshFrac = retrieveThreshFrac(placeMapBuilderBackend);
		Set<PhysicalEntity> peSet = _env.getPhysicalConfiguration().getAllPEs();
		for (PhysicalEntity pe : peSet) {
		    CntrInstance cntrInst = peToCi(pe, pm);
		    Demands threshFracDemands = cntrInst.getThresholdFractions();
		    // Only the CPU entry of each PE's threshold fractions is set; other demands keep their
		    // values.
		    threshFracDemands.setDemand(cpuDemand, threshFrac);
		}
	}


	/**
	 * Find the APC-set threshold fraction (given in percent),
	 * defaulting to 0.8 if one isn't set or can't be parsed
	 * 
	 * @param placeMapBuilderBackend
	 * @return
	 */
	protected float retrieveThreshFrac(APCPlaceMapBuilderBackend placeMapBuilderBackend) {
		String s = placeMapBuilderBackend.getAPCConfig().getArbitraryConfigurationParameter("PMcpuUtilizationThreshold"); 
		Float threshFrac = null;
		if (s != null) {
			try {
				threshFrac = Float.parseFloat(s); 
			} catch (NumberFormatException nfe) {
				// On a parse failure threshFrac stays null, so the default below applies.
				Dumper.dump("Threshold Fractions set incorrectly - using the default");
			}
		}
		if (threshFrac == null) {
			threshFrac = 80.0f;
		}
		// The parameter is given in percent, so "75" gives 0.75, and a missing or unparseable
		// value gives 80 / 100 = 0.8.
		threshFrac=threshFrac / 100.0f;     
		return threshFrac;
	}
	
	/**
	 * APC workflow method,
	 * the return of which signals the
	 * APC builder is finished
	 * 
	 */
	@Override
	public void finished() {
		// No work.
	}

	/**
	 * APC workflow method,
	 * return a name for this builder.
	 */
	@Override
	public String getName() {
		return BUILDER_NAME;
	}

	/**
	 * APC workflow method,
	 * constructing the place map
	 * 
	 */
	@Override
	public void goBuild(APCPlaceMapBuilderBackend placeMapBuilderBackend) throws APCException {
		PlaceMap pm = placeMapBuilderBackend.getPlaceMap();
	    Dumper.dump("Pre-builder PM:");	    Dumper.dump(APCAdapterUtil.inputPlaceMapToString(pm));
		// The mapper must be set before any step below, since every helper and the
		// costs-of-changes object resolve names through _idMapRef.getTarget(). Each build replaces
		// the previous mapper.
		_idMapRef.setTarget(new BuilderIDMapper(placeMapBuilderBackend, _env, _ar, _priority, _originID));

		setManualVMs(pm);
		clearPhysicalCoreDemandForAllVMs(pm);
		clearPhysicalCoreDemandForAllPMs(pm);
		setVMPlacementRequirements(pm);
		// Only capacity fractions are cleared here. Threshold fractions are left alone, and the
		// next step sets just their CPU entry.
		clearFracs(pm,false,true);
        alignThreshFracs(placeMapBuilderBackend, pm);
		// Built after the mapper is set, so costs use the same name mapping as the map edits
		// above.
		CostsOfChanges coc = 
			new APCAdapterCostsOfChanges(_env, _ar, _priority, _idMapRef.getTarget(),_originID);

		pm.setCostsOfChanges(coc);
	    Dumper.dump("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@I");
	    Dumper.dump("Input map was:");	    Dumper.dump(APCAdapterUtil.inputPlaceMapToString(pm));
	}

	@Override
	public APCSimpleChangeFinder getChangeFinder() {
		return null;
	}
	
}

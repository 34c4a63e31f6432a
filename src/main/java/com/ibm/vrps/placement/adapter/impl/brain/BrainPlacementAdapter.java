package com.ibm.vrps.placement.adapter.impl.brain;

import com.ibm.apc.brain.PlacementFactory;
import com.ibm.apc.placemap.InAndOutPlaceMaps;
import com.ibm.apc.placemap.OperationalMode;
import com.ibm.apc.placemap.PlaceConfig;
import com.ibm.apc.placemap.PlaceMap;
import com.ibm.apc.placemap.artefacts.Appl;
import com.ibm.apc.placemap.artefacts.ApplGroup;
import com.ibm.apc.placemap.artefacts.ApplInstance;
import com.ibm.apc.placemap.artefacts.Cntr;
import com.ibm.apc.placemap.artefacts.CntrInstance;
import com.ibm.apc.placemap.basics.PlaceMapException;
import com.ibm.apc.placemap.demand.Demand;
import com.ibm.apc.placemap.demand.DemandFlavour;
import com.ibm.apc.placemap.demand.Demands;
import com.ibm.apc.placemap.demand.ExtantDemands;
import com.ibm.apc.placemap.impl.PlaceConfigImpl;
import com.ibm.apc.placemap.impl.PlaceMapImpl;
import com.ibm.apc.placemap.impl.artefacts.ApplFactory;
import com.ibm.apc.placemap.impl.artefacts.ApplGroupFactory;
import com.ibm.apc.placemap.impl.artefacts.ApplInstanceFactory;
import com.ibm.apc.placemap.impl.artefacts.BLCIFactory;
import com.ibm.apc.placemap.impl.artefacts.CntrFactory;
import com.ibm.apc.placemap.impl.artefacts.CntrInstanceFactory;
import com.ibm.apc.placemap.impl.collocation.CollocationRestrictionsImpl;
import com.ibm.apc.placemap.impl.demand.DemandAbstract;
import com.ibm.apc.placemap.impl.demand.DemandCPU;
import com.ibm.apc.placemap.impl.demand.DemandRAM;
import com.ibm.apc.placemap.impl.demand.DemandsImpl;
import com.ibm.apc.placemap.impl.demand.ExtantDemandsImpl;
import com.ibm.apc.placemap.impl.names.creators.ApplGroupNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.ApplInstNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.ApplNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.CntrInstNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.CntrNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.IDCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.NameCreatorsImpl;
import com.ibm.apc.placemap.impl.names.creators.OffrNameCreatorImpl;
import com.ibm.apc.placemap.impl.names.creators.internals.IDCacheImpl;
import com.ibm.apc.placemap.names.creators.IDCache;
import com.ibm.apc.placemap.names.creators.NameCreators;
import com.ibm.apc.placemap.prim.name.PrimInstName;
import com.ibm.apc.placemap.prim.name.PrimName;
import com.ibm.apc.placemap.prim.type.PrimAppl;
import com.ibm.apc.placemap.prim.type.PrimCntr;
import com.ibm.apc.utility.impl.UtilityFunctionBinary;
import com.ibm.entitlements.core.id.ECID;
import com.ibm.entitlements.ec.EntitlementClient;
import com.ibm.hcup.util.collections.pair.Pair;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vespa.util.VSPGenericsHelpers;
import com.ibm.vespa.util.blindobject.VSPBlindObjectWrapperImpl;
import com.ibm.vespa.util.tproperties.VSPPropertiesImpl;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.other.iface.UtilityFunctionAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateAdviceElement;
import com.ibm.vrps.ae.iface.MayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.MayOnlyLocateAdviceElement;
import com.ibm.vrps.ae.iface.MinimumResourceDemandAdviceElement;
import com.ibm.vrps.ae.iface.PhysicalEntityCapabilityAdviceElement;
import com.ibm.vrps.ae.iface.ResidualCapacityAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.standalone.util.IDMapperUtil;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vrps.util.ResourceTranslator;
import com.ibm.ws.xd.placement.interfaces.UtilityFunction;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Translates retrieved <code>AdviceElement</code>s into brain Java 
 * implementation abstractions, and runs the static placement algorithm to 
 * calculate a new placement for a given <code>Environment</code>.
 *
 */
public class BrainPlacementAdapter implements PlacementAdapter {

    // TODO check more robust way of setting this
    private static final int UNLIMITED_SLOTS = 100000;

    /**
     * Starting value for both residual capacity and minimum demand, shared by every PE and VE. It
     * must therefore stay all zero.
     */
    private static final ResourceValues ZERO_RV = new ResourceValues();

    // The IDs of the demands we add to our place map
    private static final Integer CPU_DEMAND_BLIND_OBJECT = 27;
    /**
     * Every blind object value must differ from the others. addPE, addVE, addPEL,
     * placementFromPlaceMap and getCPUAlloc all fetch their demand back by this key alone.
     */
    private static final Integer RAM_DEMAND_BLIND_OBJECT = 37;
    private static final Integer CPURS_DEMAND_BLIND_OBJECT = 28;
    private static final String CPURS_DEMAND_NAME = "CPU_RESERVATION";
    private static final Integer NETBW_DEMAND_BLIND_OBJECT = 47;
    private static final String NETBW_DEMAND_NAME = "NETWORK_BANDWIDTH";
    private static final Integer STORBW_DEMAND_BLIND_OBJECT = 57;
    private static final String STORBW_DEMAND_NAME = "STORAGE_BANDWIDTH";
    private static final Integer SLOTS_DEMAND_BLIND_OBJECT = 67;
    private static final String SLOTS_DEMAND_NAME = "HOSTING_SLOTS";

    /**
     * Per-call state, created once per computePlacement. The name helpers map the string form of
     * each name back to its typed name, and _reservationMap holds each VE's minimum demand.
     */
    private class BPAContext {
        NameCreators _nameCreators;
        Map<String, PrimName<PrimCntr>> _cntrNameHelper;
        Map<String, PrimName<PrimAppl>> _applNameHelper;
        Map<String, PrimInstName<PrimCntr>> _cntrInstNameHelper;
        Map<VirtualEntityID, ResourceValues> _reservationMap;

        public BPAContext() {
            _nameCreators = createNameCreators();
            _cntrNameHelper = VSPGenericsHelpers.newHashMap();
            _applNameHelper = VSPGenericsHelpers.newHashMap();
            _cntrInstNameHelper = VSPGenericsHelpers.newHashMap();

            _reservationMap = new HashMap<VirtualEntityID, ResourceValues>();
         }

         private NameCreators createNameCreators() {
            // One ID cache is shared by every name creator below.
            final IDCache idCache = new IDCacheImpl(15);
            final NameCreatorsImpl nci = new NameCreatorsImpl(idCache);
            nci.setApplGroupNameCreator(new ApplGroupNameCreatorImpl(idCache));
            nci.setApplNameCreator(new ApplNameCreatorImpl(idCache));
            nci.setCntrNameCreator(new CntrNameCreatorImpl(idCache));
            nci.setApplInstNameCreator(new ApplInstNameCreatorImpl(idCache));
            nci.setOffrNameCreator(new OffrNameCreatorImpl(idCache));
            nci.setCntrInstNameCreator(new CntrInstNameCreatorImpl(idCache));
            nci.setChangeIDCreator(new IDCreatorImpl());
            return nci;
         }
    }

    /**
     * @see com.ibm.vrps.iface.PlacementAdapter#computePlacement(AdviceRepository, Environment, int)
     */
    public Placement computePlacement(AdviceRepository ar, Environment env, int priority) {
        String METHOD = "computePlacement";
        Dumper.dumpEntry(METHOD);

        // Create a "context" in which to perform all the necessary translations
        BPAContext context = new BPAContext();

        // Construct and populate an input place map
        PlaceMap inMap = createPlaceMap(context);
        // The order inside loadData matters. addVE resolves permitted nodes through names that
        // only addPE registers. addPEL and the anti-collocation step look up the Cntr and Appl
        // that only addVE registers.
        loadData(inMap, ar, env, priority, context);

        // Run the placement and convert the output place map back into a Placement
        PlaceMap outMap = runBrain(inMap, context);
        // false: the reported allocations are the minimum demands collected in addVE, not the
        // demands in the output map.
        Placement pl = placementFromPlaceMap(env.getEnvironmentName(), outMap, context, false);

        Dumper.dumpExit(METHOD);
        return pl;
    }

    private PlaceMap createPlaceMap(BPAContext context) {

        // Create place config
        PlaceConfig cfg = new PlaceConfigImpl(context._nameCreators);
        cfg.BLACK_BOX_VMS().setValue(true);

        // Create the place map
        Date dte = new Date();
        return new PlaceMapImpl(cfg, dte, createExtantDemands());
    }

    private ExtantDemands createExtantDemands() {
        ExtantDemands extantDemands = new ExtantDemandsImpl();

        // Add in driving demands for CPU and RAM
        Demand cpu = new DemandCPU(CPU_DEMAND_BLIND_OBJECT);
        // Only CPU and RAM are driving demands; the four demands added below are load independent.
        Demand ram = new DemandRAM(RAM_DEMAND_BLIND_OBJECT);
        extantDemands.addDemand(cpu);
        extantDemands.setDemandAsDriving(cpu);
        extantDemands.addDemand(ram);
        extantDemands.setDemandAsDriving(ram);

        // TODO check these are appropriate flavours
        // Add non-driving demand for CPU reservations
        extantDemands.addDemand(new DemandAbstract(
          CPURS_DEMAND_NAME,
          DemandFlavour.LOAD_INDEPENDENT,
          CPURS_DEMAND_BLIND_OBJECT) {} );

        // Add non-driving demand for network bandwidth
        extantDemands.addDemand(new DemandAbstract(
          NETBW_DEMAND_NAME,
          DemandFlavour.LOAD_INDEPENDENT,
          NETBW_DEMAND_BLIND_OBJECT) {} );

        // Add non-driving demand for storage bandwidth
        extantDemands.addDemand(new DemandAbstract(
          STORBW_DEMAND_NAME,
          DemandFlavour.LOAD_INDEPENDENT,
          STORBW_DEMAND_BLIND_OBJECT) {} );

        // Add non-driving demand for slots
        extantDemands.addDemand(new DemandAbstract(
          SLOTS_DEMAND_NAME,
          DemandFlavour.LOAD_INDEPENDENT,
          SLOTS_DEMAND_BLIND_OBJECT) {} );

        return extantDemands;
    }

    private void loadData(PlaceMap inMap, AdviceRepository ar, Environment env, int priority, BPAContext context) {

        // Sort out the AdviceRepository so it contains relevant items
        AdviceRepository tempAR = new SAAdviceRepository(ar);

        // Add Physical Entities (incl. residual capacity AEs)
        Set<PhysicalEntity> peSet = env.getPhysicalConfiguration().getAllPEs();
        // PEs must go in first, because addVE looks up each allowed PE's BLCI name in
        // _cntrInstNameHelper.
        for (PhysicalEntity pe: peSet) {
            addPE(inMap, pe, tempAR, env, context);
        }

        // Add Virtual Entities (incl. minimum demand & utility function AEs)
        Set<VirtualEntity> veSet = env.getVirtualConfiguration().getAllVEs();
        for (VirtualEntity ve: veSet) {
            addVE(inMap, ve, tempAR, env, priority, context);
        }

        // Now we can pin the VEIs according to the incoming Placement Elements
        Set<PlacementElement> pelSet = env.getPlacement().getPlacementElements();
        // Placement elements come after all VEs, because addPEL fetches the VE's Cntr and Appl by
        // its string ID.
        for (PlacementElement pel: pelSet) {
            addPEL(inMap, pel, tempAR, env, context);
        }

        // Add may-not-collocate AEs to define anti collocation requirements
        addAntiCollocationRestrictions(inMap, tempAR, env, context);
    }

    /**
     * Converts a <code>PhysicalEntity</code> to a <code>CntrInstance</code>
     * (as a <code>BLCI</code>), named after the ID of the
     * <code>PhysicalEntity</code>, pinned and marked as present in the input map.
     * <P>
     * The capacity of the <code>BLCI</code> is the total capacity of the
     * <code>PhysicalEntity</code> less the capacity given by its residual
     * capacity advice elements. Its slot capacity is taken from the
     * physical entity capability advice element, if any. May not locate and
     * may only locate advice elements are ignored here; they are handled when
     * the virtual entities are added.
     *
     * @param inMap The place map for the environment whose placement is to be
     * determined; the <code>BLCI</code> is added to it.
     * @param pe The <code>PhysicalEntity</code> to add.
     * @param ar The <code>AdviceRepository</code> that is used to access the
     * advice elements associated with the <code>PhysicalEntity</code>.
     * @param context Contains mappings and transient data that is internal
     * to this <code>PlacementAdapter</code>,
     */
    private void addPE(PlaceMap inMap, PhysicalEntity pe, AdviceRepository ar, Environment env, BPAContext context) {
        try {
            Set<PhysicalEntityID> peIDSet = new HashSet<PhysicalEntityID>();
            peIDSet.add((PhysicalEntityID)pe.getID());
            Set<AdviceElement> peaeSet = ar.getAdviceElements(null, null, peIDSet, null);
            // With no residual AE the BLCI gets the PE's full total capacity. With no capability
            // AE its slots are UNLIMITED_SLOTS. If several capability AEs exist, the last one
            // iterated wins.
            ResourceValues residualCapacity = ZERO_RV;
            int slotsCapacity = UNLIMITED_SLOTS;
            for (AdviceElement ae: peaeSet) {
                switch(ae.getAdviceElementType()) {
                    case PE_CAPABILITY_AE:
                        PhysicalEntityCapabilityAdviceElement pecae = (PhysicalEntityCapabilityAdviceElement)ae;
                        slotsCapacity = pecae.getMaxVirtualEntities();
                        break;
                    case RESIDUAL_CAPACITY_AE:
                        ResidualCapacityAdviceElement rcae = (ResidualCapacityAdviceElement)ae;
                        Resource r = rcae.getResidualCapacity();
                        // The index from resourceTypeToIndex is read below as 0 = CPU, 1 = RAM, 2
                        // = network bandwidth, 3 = storage bandwidth. A second residual AE for the
                        // same type overwrites the first rather than adding to it.
                        residualCapacity = residualCapacity.setValue(ResourceTranslator.resourceTypeToIndex(r.getType()), r.getValue());
                        break;
                    case MAY_NOT_LOCATE_AE:
                    case MAY_ONLY_LOCATE_AE:
                        break;
                    default:
                        Dumper.dump("WARNING - Skipping unsupported AE type: " + ae.getAdviceElementType() + " AE: " + ae);
                        break;
                }
            }

            // Calculate the actual capacity we'd like the BLCI to have
            final ResourceValues actualCapacity = pe.getTotalCapacity().subtract(residualCapacity);
            // Capacity is total minus residual per resource. For example, total CPU 4000 with
            // residual 1000 leaves 3000. If any resource goes below zero, the whole placement
            // computation is aborted. The CPU figure is offered to both the CPU and the CPU
            // reservation demands, and the slot capacity to the slots demand.
            if (!actualCapacity.noNegative()) {
                throw new RuntimeException("Residual capacity exceeds total capacity for PE: " + pe.getID());
            }

            // Within brain the demands already exist - just need to pick up references to the demands that we need
            final Demands demands = new DemandsImpl(
                    inMap.getExtantDemands(),
                    new Map.Entry[] {
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(RAM_DEMAND_BLIND_OBJECT), Float.valueOf(actualCapacity.getValue(1))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(CPU_DEMAND_BLIND_OBJECT), Float.valueOf(actualCapacity.getValue(0))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(CPURS_DEMAND_BLIND_OBJECT), Float.valueOf(actualCapacity.getValue(0))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(NETBW_DEMAND_BLIND_OBJECT), Float.valueOf(actualCapacity.getValue(2))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(STORBW_DEMAND_BLIND_OBJECT), Float.valueOf(actualCapacity.getValue(3))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(SLOTS_DEMAND_BLIND_OBJECT), Float.valueOf(slotsCapacity))
                    }
                  );

            final Map<ECID, EntitlementClient> ecs = VSPGenericsHelpers.newLinkedHashMap();
            CntrInstance node = BLCIFactory.createBLCI(context._nameCreators, IDMapperUtil.peIDtoStringID((PhysicalEntityID)pe.getID()), inMap.getExtantDemands() ,demands, ecs, new VSPPropertiesImpl());
            // The physical node is pinned to its own name and flagged as present in the input map.
            node.pin(node.getInstName());
            node.setWasInInputMap(true);
            inMap.addCntrInst(node);
            // addVE and addPEL look this entry up with peIDtoStringID. The string form of the
            // BLCI's instance name must therefore match the ID passed to createBLCI.
            context._cntrInstNameHelper.put(node.getInstName().toString(), node.getInstName());
        } catch (PlaceMapException pme) {
            // Checked place map failures are rethrown unchecked, so one bad PE fails the whole
            // computePlacement call.
            throw new RuntimeException(pme);
        } catch (NoSuchFieldException nsfe) {
            throw new RuntimeException(nsfe);
        }
    }

    /**
     * Converts a <code>VirtualEntity</code> to the <code>Cntr</code>,
     * <code>ApplGroup</code> and <code>Appl</code> required by brain to place
     * it. The resource demand of the <code>VirtualEntity</code> is gleaned via
     * its <code>MinimumResourceDemandAdviceElement</code>s.
     * <P>
     * The approach is to create the following items:
     * <UL>
     * <LI>a <code>Cntr</code> carrying the resource reservation;
     * <LI>a black box <code>ApplGroup</code>; and
     * <LI>one <code>Appl</code> in that <code>ApplGroup</code>
     * </UL>
     * The <code>MayNotLocateAdviceElement</code>s and
     * <code>MayOnlyLocateAdviceElement</code>s of the <code>VirtualEntity</code>
     * are mapped to a set of allowed <code>PhysicalEntity</code>s (all
     * <code>PhysicalEntity</code>s initially), whose <code>BLCI</code>s form the
     * permitted nodes of the <code>Appl</code>. A locked VE makes the
     * <code>Appl</code> manual; a utility function advice element supplies the
     * utility function of the <code>Appl</code>.
     *
     * @param inMap The place map for the environment whose placement is to be
     * determined. All artefacts created by this method are added to it.
     * @param ve The VirtualEntity to add
     * @param ar The <code>AdviceRepository</code> that is used to access any
     * advice elements associated with the VirtualEntity.
     * @param minPriority VEs with a lower priority are not required to be placed.
     * @param context Contains mappings and transient data that is internal
     * to this <code>PlacementAdapter</code>,
     */
    private void addVE(PlaceMap inMap, VirtualEntity ve, AdviceRepository ar, Environment env, int minPriority, BPAContext context) {
        try {
            Set<VirtualEntityID> veIDSet = new HashSet<VirtualEntityID>();
            veIDSet.add((VirtualEntityID)ve.getID());
            Set<AdviceElement> veaeSet = ar.getAdviceElements(null, veIDSet, null, null);
            ResourceValues rv = ZERO_RV;
            UtilityFunction uf = null;
            OperationalMode opMode = OperationalMode.AUTOMATIC;

            // Build up the set of allowed PE IDs
            Set<PhysicalEntityID> allowedPEIDs = EnvUtil.allPEIDs(env.getPhysicalConfiguration());
            MayNotLocateAdviceElement mnlae;
            MayOnlyLocateAdviceElement mlae;
            for (AdviceElement ae: veaeSet) {
                switch (ae.getAdviceElementType()) {
                    case MIN_DEMAND_AE:
                        MinimumResourceDemandAdviceElement mrdae = (MinimumResourceDemandAdviceElement)ae;
                        Resource r = mrdae.getResourceDemand();
                        // Several MIN_DEMAND AEs of the same type do not add up; the last one
                        // iterated sets that index.
                        rv = rv.setValue(ResourceTranslator.resourceTypeToIndex(r.getType()), r.getValue());
                        break;
                    case MAY_NOT_LOCATE_AE:
                        mnlae = (MayNotLocateAdviceElement)ae;
                        allowedPEIDs.removeAll(mnlae.getPhysicalEntityIDs());
                        break;
                    case MAY_ONLY_LOCATE_AE:
                        mlae = (MayOnlyLocateAdviceElement)ae;
                        allowedPEIDs.retainAll(mlae.getPhysicalEntityIDs());
                        break;
                    case MAY_NOT_COLLOCATE_AE:
                        break;
                    case RESILIENT_VE_AE:
                        break;
                    case LOCKED_VE_AE:
                        opMode = OperationalMode.MANUAL;
                        break;
                    case OTHER_AE:
                        // A non-utility OTHER_AE falls through to default and is logged. That is
                        // why the break sits inside the if.
                        if (ae instanceof UtilityFunctionAdviceElement) {
                            UtilityFunctionAdviceElement ufae = (UtilityFunctionAdviceElement)ae;
                            uf = ufae.getUtilityFunction();
                            break;
                        }
                        // Other kinds of OTHER_AE are unsupported
                    default:
                        Dumper.dump("WARNING - Skipping unsupported AE type: " + ae.getAdviceElementType() + " AE: " + ae);
                        break;
                }
            }

            // Convert the VEID ==> VN identifier
            final String veID = IDMapperUtil.veIDtoStringID((VirtualEntityID)ve.getID());

            // Also add the resource value to the reservation map for later use
            context._reservationMap.put((VirtualEntityID)ve.getID(), rv);

            // Within brain the demands already exist - just need to pick up references to the demands that we need
            final Demands demands = new DemandsImpl(
                    inMap.getExtantDemands(),
                    new Map.Entry[] {
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(CPURS_DEMAND_BLIND_OBJECT), Float.valueOf(rv.getValue(0))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(RAM_DEMAND_BLIND_OBJECT), Float.valueOf(rv.getValue(1))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(NETBW_DEMAND_BLIND_OBJECT), Float.valueOf(rv.getValue(2))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(STORBW_DEMAND_BLIND_OBJECT), Float.valueOf(rv.getValue(3))),
                        VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(SLOTS_DEMAND_BLIND_OBJECT), Float.valueOf(1))
                    }
                  );

             // Create the Cntr that will perform the resource reservation for the VN instances
            final Map<PrimInstName<PrimCntr>, Integer> maxInstsPerBLCI = VSPGenericsHelpers.newHashMap();
            final Map<PrimInstName<PrimCntr>, Integer> minInstsPerBLCI = VSPGenericsHelpers.newHashMap();
            Set<PrimInstName<PrimCntr>> permittedNodeSet = null;
            // If no PE is allowed, permittedNodeSet stays null and no per-BLCI minimum or maximum
            // counts are recorded.
            if (allowedPEIDs.size() > 0) {
               permittedNodeSet = new HashSet<PrimInstName<PrimCntr>>();
               for (final PhysicalEntityID peID: allowedPEIDs) {
                    final PrimInstName<PrimCntr> nodeName = context._cntrInstNameHelper.get(IDMapperUtil.peIDtoStringID(peID));
                    permittedNodeSet.add(nodeName);
                    // No VN needs an instance on any one PE; minNodes on the Appl below says
                    // whether it must be placed
                    minInstsPerBLCI.put(nodeName, 0);
                    maxInstsPerBLCI.put(nodeName, 1);
               }
            }
            final Map<PrimName<PrimCntr>, Integer> maxInstsInCntrCntr = VSPGenericsHelpers.newHashMap();
            // No cap is placed on instances of this Cntr under the magic node Cntr.
            maxInstsInCntrCntr.put(BLCIFactory.getMagicNodeCntrName(context._nameCreators), Integer.MAX_VALUE);
            final Map<ECID, EntitlementClient> ecsCntr = VSPGenericsHelpers.newLinkedHashMap();
            Cntr cntr = CntrFactory.createCntr(
                context._nameCreators,
                veID,
                OperationalMode.AUTOMATIC,
                inMap.getExtantDemands(),
                demands, null, null, null, null, null,
                minInstsPerBLCI,
                maxInstsPerBLCI,
                maxInstsInCntrCntr,
                ecsCntr,
                new VSPPropertiesImpl());

            cntr.setDefaultMaxInstancesAboveCntrInst(0);
            cntr.setDefaultMinInstancesAboveCntrInst(0);
            // The Cntr and the Appl both carry the VE's string ID, matching the name keys used in
            // the helper maps.
            cntr.setBlindObject(new VSPBlindObjectWrapperImpl(veID));
            inMap.addCntr(cntr);
            // Registered under the VE's string ID, the same key addPEL uses for lookup.
            context._cntrNameHelper.put(cntr.getName().toString(), cntr.getName());

            // Without a utility function AE, default to a binary utility function on the reserved CPU
            if (uf == null) {
                uf = new UtilityFunctionBinary(rv.getValue(0), -1);
            }

            // Create the top-level Appl which will place the VN in a Cntr instance
            final Map<PrimName<PrimCntr>, Integer> maxInstsInCntrAppl = VSPGenericsHelpers.newHashMap();
            // The Appl may occupy at most one instance of its own Cntr.
            maxInstsInCntrAppl.put(cntr.getName(), 1);
            ApplGroup applGroup = ApplGroupFactory.createBlackBox(
                context._nameCreators,
                veID);

            inMap.addApplGroup(applGroup);
            // A VE below minPriority may be left unplaced. Otherwise the Appl must run on exactly
            // one node, since the maximum passed next is 1.
            int minNodes = (ve.getPriority() < minPriority) ? 0 : 1;
            final Map<ECID, EntitlementClient> ecsAppl = VSPGenericsHelpers.newLinkedHashMap();
            Appl appl = ApplFactory.createTransactionalAppl(
                context._nameCreators,
                veID,
                opMode,
                new DemandsImpl(inMap.getExtantDemands()),
                uf, null, minNodes, 1, null,
                null,
                false,
                false,
                permittedNodeSet,
                maxInstsInCntrAppl,
                inMap.getExtantDemands(),
                ecsAppl,
                new VSPPropertiesImpl());

        appl.setBlindObject(new VSPBlindObjectWrapperImpl(veID));
        inMap.addAppl(appl, applGroup);
        // Registered under the VE's string ID. Both addPEL and addAntiCollocationRestrictions look
        // the Appl up this way.
        context._applNameHelper.put(appl.getName().toString(), appl.getName());
        } catch (PlaceMapException pme) {
            throw new RuntimeException(pme);
        } catch (NoSuchFieldException nsfe) {
            throw new RuntimeException(nsfe);
        }
    }

     /**
      * Adds an ApplInstance to a Place Map for the specified <code>PlacementElement</code>.
      */
    private void addPEL(PlaceMap inMap, PlacementElement pel, AdviceRepository ar, Environment env, BPAContext context) {
        try {
            String veID = IDMapperUtil.veIDtoStringID(pel.getVEID());
            String peID = IDMapperUtil.peIDtoStringID(pel.getPEID());
            // Only index 0 (CPU) of the current allocation becomes the instance's demand; the
            // other resources are not carried over.
            ResourceValues rv = pel.getAllocation();

            final Map<ECID, EntitlementClient> ecs = VSPGenericsHelpers.newLinkedHashMap();
            CntrInstance cntrInst = CntrInstanceFactory.createCntrInstance(
                context._nameCreators,
                veID,
                inMap.getCntr(context._cntrNameHelper.get(veID)),
                context._cntrInstNameHelper.get(peID),
                inMap.getExtantDemands(),
                ecs,
                new VSPPropertiesImpl());

            inMap.addCntrInst(cntrInst);
            // The key is the instance name's string form, alongside the PE string IDs registered
            // by addPE.
            context._cntrInstNameHelper.put(cntrInst.getInstName().toString(), cntrInst.getInstName());
            Appl appl = inMap.getAppl(context._applNameHelper.get(veID));
            PrimInstName<PrimCntr> blciName = inMap.getBottomCntrInstance(cntrInst.getInstName());
            // The thickness comes from the Appl's limit on the BLCI that hosts the new container
            // instance.
            float thickness = appl.getThicknessLimit(blciName);
            // Unlike the BLCI, the application instance is left unpinned.
            PrimInstName<PrimCntr> pinnedTo = null;
            final Map<ECID, EntitlementClient> ecIs = VSPGenericsHelpers.newLinkedHashMap();
            ApplInstance applInst = ApplInstanceFactory.createApplInstance(
                context._nameCreators,
                appl,
                cntrInst.getInstName(),
                pinnedTo,
                inMap.getExtantDemands(),
                new DemandsImpl(
                        inMap.getExtantDemands(),
                        new Map.Entry[] {
                            VSPGenericsHelpers.newEntry(inMap.getExtantDemands().getDemandByBlindObject(CPU_DEMAND_BLIND_OBJECT), Float.valueOf(rv.getValue(0)))
                        }
                    ),
                thickness,
                ecIs,
                new VSPPropertiesImpl());

        // The running instance is marked as present in the input map.
        applInst.setWasInInputMap(true);
        inMap.addApplInst(applInst);
        } catch (PlaceMapException pme) {
            throw new RuntimeException(pme);
        }
    }

    /**
     * Each may-not-collocate AE forbids every pair of its listed VEs from sharing a PE.
     */
    private void addAntiCollocationRestrictions(PlaceMap inMap, AdviceRepository ar, Environment env, BPAContext context) {

        // Add collocation restrictions into PlaceMap
        CollocationRestrictionsImpl cri = new CollocationRestrictionsImpl();
        Set<AdviceElementType> aetSet = new HashSet<AdviceElementType>();
        aetSet.add(AdviceElementType.MAY_NOT_COLLOCATE_AE);
        Set<AdviceElement> mncAESet = ar.getAdviceElements(aetSet, null, null, null);

        // Each AE lists the VEs that may not share a PE. An AE naming a VE missing from the
        // environment yields a null Appl name in the pair.
        for(AdviceElement ae: mncAESet) {

            MayNotCollocateAdviceElement mncae = (MayNotCollocateAdviceElement)ae;
            Set<VirtualEntityID> assocVEIDs = mncae.getVirtualEntityIDs();

            // Add all pairwise anti collocation restrictions between the associated virtual node entities
            Set<Pair<VirtualEntityID, VirtualEntityID>> veIDPairs = Pair.pairMembers(Pair.PairType.UNORDERED, assocVEIDs);
            for (Pair<VirtualEntityID, VirtualEntityID> veIDPair : veIDPairs) {
                cri.forbidCollocation(
                        context._applNameHelper.get(IDMapperUtil.veIDtoStringID(veIDPair.getLeft())),
                        context._applNameHelper.get(IDMapperUtil.veIDtoStringID(veIDPair.getRight())));
            }
        }

        // The restrictions are set exactly once, even when there are no may-not-collocate AEs.
        inMap.setCollocationRestrictions(cri);
    }

    private PlaceMap runBrain(final PlaceMap inMap, BPAContext context) {

        Dumper.dump("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@I");
        Dumper.dump("Input map was:");
        Dumper.dump(inMap.toString());

        Dumper.dumpEntry(com.ibm.apc.brain.Placement.class.getName(), "place");
        // A fresh placement instance is created for every computePlacement call.
        final InAndOutPlaceMaps inAndOut = PlacementFactory.getInstance().createInstance().place(inMap);
        Dumper.dumpExit(com.ibm.apc.brain.Placement.class.getName(), "place");

        Dumper.dumpEntry(inAndOut.getClass().getName(), "getOutMap");
        final PlaceMap outMap = inAndOut.getOutMap();
        Dumper.dumpExit(inAndOut.getClass().getName(), "getOutMap");

        Dumper.dump("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@O");
        Dumper.dump("Output map was:");
        Dumper.dump(outMap.toString());

        return outMap;
    }

    private Placement placementFromPlaceMap(String ensembleId, PlaceMap outMap, BPAContext context, boolean allowReallocation) {

        // Convert output place map to output Placement
        final SAPlacement pl = new SAResilientPlacement(ensembleId);

        Collection<ApplInstance> applInstColl = outMap.getApplInstList();

        // Only VEs that have an application instance in the output map get a placement element.
        for (ApplInstance ai: applInstColl) {
            // Recovering the VE ID relies on the Appl having been named after veIDtoStringID in
            // addVE.
            VirtualEntityID veID = IDMapperUtil.stringIDtoVEID(ai.getPrimName().toString());
            final CntrInstance ci = outMap.getCntrInst(ai.getContainingInstName());
            // The container instance's containing instance is the BLCI, named after peIDtoStringID
            // in addPE.
            PhysicalEntityID peID = IDMapperUtil.stringIDtoPEID(ci.getContainingInstName().toString());
            ResourceValues allocation = null;

            // Here CPU is the larger of the dynamic and reserved values, while RAM and bandwidth
            // come from the container instance demands.
            if(allowReallocation) {
                // Update allocation
                allocation = new ResourceValues(
                    getCPUAlloc(outMap, ai, ci),
                    (long)ci.getDemand(outMap.getExtantDemands().getDemandByBlindObject(RAM_DEMAND_BLIND_OBJECT)),
                    (long)ci.getDemand(outMap.getExtantDemands().getDemandByBlindObject(NETBW_DEMAND_BLIND_OBJECT)),
                    (long)ci.getDemand(outMap.getExtantDemands().getDemandByBlindObject(STORBW_DEMAND_BLIND_OBJECT)));
            }
            else {
                // Use passed in reservation
                allocation = context._reservationMap.get(veID);
            }

            pl.addPlacementElement(new SAPlacementElement(veID, peID, allocation), true);
        }

        return pl;
    }

    /**
     * The CPU allocation is the max of the ApplInstance demand or the CntrInstance reservation demand
     *
     * @param outMap
     * @param ai
     * @param ci
     * @return the CPU allocation
     */
    private int getCPUAlloc(PlaceMap outMap, ApplInstance ai, CntrInstance ci) {

        int dynCPUAlloc = (int)ai.getDemand(outMap.getExtantDemands().getDemandByBlindObject(CPU_DEMAND_BLIND_OBJECT));
        int statCPURes = (int)ci.getDemand(outMap.getExtantDemands().getDemandByBlindObject(CPURS_DEMAND_BLIND_OBJECT));
        // For example, instance CPU 1200 with reservation 1500 gives 1500. The float demands are
        // truncated by the int casts, so 1200.7 becomes 1200.
        return (dynCPUAlloc < statCPURes) ? statCPURes : dynCPUAlloc;
    }
}

/*
 * Computes a placement of virtual entities onto physical entities by handing the problem to an APC
 * one-shot solver and translating the solver's output place map back into a Placement.
 * computePlacement first extends the environment and advice repository with unplaced hosts and
 * passes them, with the priority, to EnsembleShimFactory. It then builds the solver through
 * initAPCSolver, runs it, and converts the output map through placementFromPlaceMap. The ID mapper
 * travels in a Reference that is handed to the adapter environment during solver setup and is read
 * only after the solver has run. computePlacement is synchronized, so only one call at a time sets
 * the factory's base data and runs the solver.
 */
package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.apc.configuration.APCConfiguration;
import com.ibm.apc.helpers.exceptions.APCException;
import com.ibm.apc.placemap.InAndOutPlaceMaps;
import com.ibm.apc.placemap.PlaceMap;
import com.ibm.apc.placemap.artefacts.ApplInstance;
import com.ibm.apc.placemap.artefacts.CntrInstance;
import com.ibm.apc.solver.APCSolvePlacementProblem;
import com.ibm.apc.solver.oneshot.APCOneShotSolverImpl;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.SimpleReference;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vespa.util.time.VSPTimeBridge;
import com.ibm.vespa.util.token.impl.VSPTokenSimpleImpl;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.ResourceDemands;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPlacement;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.adapter.impl.apc.resources.APCResourceAdapter;
import com.ibm.vrps.placement.adapter.impl.apc.shim.EnsembleShimFactory;
import com.ibm.vrps.resources.ReservationDemands;
import com.ibm.vrps.standalone.util.SAAdviceUtil;
import com.ibm.vrps.standalone.util.UnplacedHostAdder;
import com.ibm.vrps.util.AdviceUtil;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APCPlacementAdapter implements PlacementAdapter {

    /**
     * Origin ID given to every APCAdapterEnvironment this adapter creates.
     */
    protected static final int APC_ORIGIN_ID = 0;

    private static Logger sLOGGER = Logger.getLogger("vsilogger");
    private static String CLASS = APCPlacementAdapter.class.getName();

    @Override
    public synchronized Placement computePlacement(IJobContext jobContext, AdviceRepository ar, Environment env,
            int priority, Set<IPlacementService.OptimizationGoal> optimizationGoals) {
        final String METHOD = "computePlacement";
        sLOGGER.entering(CLASS, METHOD);

        // Hosts for unplaced entities are added so that entities the solver puts on them can be
        // recognised as unplaced; placementFromPlaceMap drops those entities again.
        Environment extEnv = UnplacedHostAdder.addUnplacedHosts(env, null);
        // The advice is built against extEnv, so this call must come after the environment has
        // been extended.
        AdviceRepository extAR = UnplacedHostAdder.addUnplacedHostAdvice(extEnv, ar, true, false);

        EnsembleShimFactory.setBaseData(extEnv, extAR, priority);

        // Starts empty; it is passed through initAPCSolver into the adapter environment, and its
        // target is read after fire to translate solver names back into IDs.
        Reference<IDMapper> idMapRef = new SimpleReference<IDMapper>();

        Dumper.dump("AEs used for APC:\n" + AdviceUtil.toString(extAR));

        // Energy is taken into account only when at least one goal has the ENERGY type.
        boolean useEnergy = this.isEnergyUsed(optimizationGoals);
        APCSolvePlacementProblem apcSolver = this.initAPCSolver(idMapRef, extEnv, extAR, priority, useEnergy);
        InAndOutPlaceMaps iopm = null;
        try {
            sLOGGER.entering(APCSolvePlacementProblem.class.getName(), "fire");
            iopm = apcSolver.fire();
            sLOGGER.exiting(APCSolvePlacementProblem.class.getName(), "fire");
        } catch (APCException e) {
            sLOGGER.info("APC Raised exception: " + e);
            throw new RuntimeException(e);
        }

        PlaceMap outputPM = iopm.getOutMap();
        Dumper.dump("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@O");
        Dumper.dump("Output map was:");
        Dumper.dump(APCAdapterUtil.outputPlaceMapToString(outputPM));

        // With allowReallocation set to false, each allocation is the entity's minimum demand from
        // extAR rather than the amount the solver allocated.
        Placement pl = this.placementFromPlaceMap(extEnv, outputPM, idMapRef.getTarget(), extAR, false);

        sLOGGER.exiting(CLASS, METHOD);

        return pl;
    }

    /**
     * Returns true at the first ENERGY goal it finds. An empty set returns false, and a null set
     * throws NullPointerException in the loop.
     */
    protected boolean isEnergyUsed(Set<IPlacementService.OptimizationGoal> optimizationGoals) {
        for (IPlacementService.OptimizationGoal og : optimizationGoals) {
            if (og.getGoalType() == IPlacementService.OptimizationGoalType.ENERGY) {
                return true;
            }
        }

        return false;
    }

    protected APCSolvePlacementProblem initAPCSolver(Reference<IDMapper> idMapRef, Environment env,
            AdviceRepository ar, int priority, boolean useEnergy) {
        APCAdapterEnvironment apcEnv = new APCAdapterEnvironment(APC_ORIGIN_ID, idMapRef, env, ar, priority, useEnergy);

        APCConfiguration config = apcEnv.getAPCConfiguration();

        VSPTimeBridge timeBridge = apcEnv.accessTimeBridge();
        // The solver factory receives the adapter environment, that environment's APC
        // configuration, and the current date from its time bridge.
        APCOneShotSolverImpl.APCOneShotSolverImplFactory apcSolverFactory = new APCOneShotSolverImpl.APCOneShotSolverImplFactory(
                apcEnv, config, null, null, timeBridge.getDate());

        return apcSolverFactory.create(new VSPTokenSimpleImpl(null));
    }

    /**
     * Builds a resilient placement named after the environment, with one element for each
     * application instance that maps to a VE and sits on a real PE. Instances with no VE ID, or on
     * an unplaced host, are skipped. With allowReallocation, the allocation is read per resource
     * type from the solver's extant demands, keeping only positive values. Otherwise it is the
     * VE's minimum demand from extAR. In both cases it is then fitted to the target PE.
     */
    protected Placement placementFromPlaceMap(Environment env, PlaceMap outMap, IDMapper mapper,
            AdviceRepository extAR, boolean allowReallocation) {
        final String METHOD = "placementFromPlaceMap";
        SAPlacement pl = new SAResilientPlacement(env.getEnvironmentName());
        Collection<ApplInstance> applInstColl = outMap.getApplInstList();
        for (ApplInstance ai : applInstColl) {
            VirtualEntityID veID = mapper.applNameToVEID(ai.getPrimName());
            if (veID == null) {
                sLOGGER.logp(Level.FINE, CLASS, METHOD, "Appl Instance: " + ai.getPrimName()
                        + "Is not mapped to a VE ID - skipping");
                continue;
            }

            // The PE is not found from the application's own container instance but from the
            // instance that contains that container instance.
            CntrInstance ci = outMap.getCntrInst(ai.getContainingInstName());
            PhysicalEntityID peID = mapper.cntrInstNameToPEID(ci.getContainingInstName());

            if (UnplacedHostAdder.isUnplacedPEID(peID)) {
                // Unplaced. Skip
                continue;
            }

            // Starts from ResourceValues(0L); only resource types whose allocation is above zero
            // are set on top of it.
            ResourceValues allocation = new ResourceValues(0L);

            if (allowReallocation) {
                for (ResourceType rt : ResourceType.values()) {
                    APCResourceAdapter ra = APCResourceAdapter.getAdapter(rt);
                    long resAlloc = ra.getAllocation(ai, ci, outMap.getExtantDemands());
                    if (resAlloc > 0) {
                        // The result of setValue is assigned back, so each positive type
                        // accumulates into allocation.
                        allocation = allocation.setValue(rt, resAlloc);
                    }
                }
            } else {
                allocation = SAAdviceUtil.getMinimumDemand(veID, extAR);
            }

            allocation = this.adjustAllocationByDemands(allocation, env, peID);

            pl.addPlacementElement(true, new SAPlacementElement(veID, peID, allocation));

        }

        return pl;
    }

    /**
     * Looks up the PE in the physical configuration and lets ReservationDemands derive, from the
     * allocation, the demands for that PE.
     */
    protected ResourceValues adjustAllocationByDemands(ResourceValues allocation, Environment env,
            PhysicalEntityID peID) {
        PhysicalEntity pe = env.getPhysicalConfiguration().getPE(peID);
        ResourceDemands rd = new ReservationDemands(allocation);
        // Reduce AE according PE capabilities
        return rd.getDemands(pe);
    }
}

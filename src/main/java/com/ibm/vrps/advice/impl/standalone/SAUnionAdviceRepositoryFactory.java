package com.ibm.vrps.advice.impl.standalone;

import com.ibm.avsm.planning.iface.Context;
import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.context.CheckComplianceContext;
import com.ibm.ensemble.common.context.DeployContext;
import com.ibm.ensemble.common.context.HostEvacuationContext;
import com.ibm.ensemble.common.context.OptimizationContext;
import com.ibm.ensemble.common.context.RemoveContext;
import com.ibm.ensemble.common.context.StateChangeContext;
import com.ibm.ensemble.common.context.UrgentEvacuationContext;
import com.ibm.ensemble.common.context.VsEvacuationContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRepositoryFactory;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashSet;
import java.util.Set;

/**
 * Role: Factory to allow Advisors to supply advice. This means that when requested, will ask each advisor to provide
 * advice based on it's "current" knowledge of the system.
 * 
 * 
 */
public class SAUnionAdviceRepositoryFactory implements AdviceRepositoryFactory {

    /**
     * The services factory supplies the set of registered advisors on every request, so advisors
     * registered later are included in later calls; generateAdviceRepositoryGetOptimizedPlacement
     * asks the set its caller passes instead.
     */
    public SAUnionAdviceRepositoryFactory() {
        super();
    }

    /**
     * Every generate method is synchronized on the factory, so concurrent requests run one at a
     * time. Each call builds and returns a fresh repository.
     */
    @Override
    public synchronized AdviceRepository generateAdviceRepositoryGetOptimizedPlacement(IJobContext jobContext,
            Environment env,
            Set<RegisteredAdvisor> raSet) throws AdvisorException, DataModelException {
        SAAdviceRepository saar = new SAAdviceRepository();

        // Allow each advisor to place their advice in the repository.
        //
        // The result is the union of every advisor's advice, installed in set iteration order. If
        // any advisor throws, the exception propagates and the partly filled repository is
        // discarded.
        for (RegisteredAdvisor ra : raSet) {

            saar.installAll(ra.getOptimizedPlacementAdvice(jobContext, env));
        }

        return saar;
    }

    @Override
    public synchronized AdviceRepository generateAdviceRepositoryGetEvacVEPlacement(IJobContext jobContext,
            Environment env, Set<VirtualEntityID> veIDs)
            throws AdvisorException, DataModelException {

        SAAdviceRepository saar = new SAAdviceRepository();

        // Allow each advisor to place their advice in the repository.
        //
        Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();

        for (RegisteredAdvisor ra : raSet) {

            saar.installAll(ra.getEvacVEPlacementAdvice(jobContext, env, veIDs));
        }

        return saar;

    }

    @Override
    public synchronized AdviceRepository generateAdviceRepositoryGetEvacPEPlacement(IJobContext jobContext,
            Environment env, Set<PhysicalEntityID> peIDs)
            throws AdvisorException, DataModelException {

        SAAdviceRepository saar = new SAAdviceRepository();

        // Allow each advisor to place their advice in the repository.
        //
        Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();

        for (RegisteredAdvisor ra : raSet) {

            saar.installAll(ra.getEvacPEPlacementAdvice(jobContext, env, peIDs));
        }

        return saar;

    }

    @Override
    public synchronized AdviceRepository generateAdviceRepositoryGetVEPlacement(IJobContext jobContext,
            Environment env, Set<VirtualEntityID> veIDs)
            throws AdvisorException, DataModelException {

        SAAdviceRepository saar = new SAAdviceRepository();

        // Allow each advisor to place their advice in the repository.
        //
        Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();

        for (RegisteredAdvisor ra : raSet) {

            saar.installAll(ra.getVEPlacementAdvice(jobContext, env, veIDs));
        }

        return saar;
    }

    /**
     * Unlike the other entry points, this one does not declare DataModelException.
     */
    @Override
    public synchronized AdviceRepository generateAdviceRepositoryCheckPlacementCompliance(IJobContext jobContext,
            Environment env) throws AdvisorException {

        SAAdviceRepository saar = new SAAdviceRepository();
        // Allow each advisor to place their advice in the repository.
        //
        Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();

        for (RegisteredAdvisor ra : raSet) {

            saar.installAll(ra.getCheckCompliancePlacementAdvice(jobContext, env));
        }

        return saar;

    }

    /**
     * This dispatches on the runtime type of the context. Each branch calls the same advisor query
     * as the matching dedicated method above, except urgent evacuation, which has its own query.
     */
    @Override
    public synchronized AdviceRepository generateContextAdviceRepository(IJobContext jobContext,
            Context computationContext, Environment env)
            throws AdvisorException, DataModelException {

        SAAdviceRepository saar = new SAAdviceRepository();

        // Declared once and assigned only in the branches that need them.
        Set<VirtualEntity> veSet;
        Set<VirtualEntityID> veIDs;
        Set<PhysicalEntityID> peIDs;

        // Allow each advisor to place their advice in the repository.
        //
        Set<RegisteredAdvisor> raSet = ServicesFactory.getAllRegisteredAdvisors();

        // Branch order matters wherever one context type extends another. The more specific type
        // must be tested first, or the general branch would capture it.
        if (computationContext instanceof CheckComplianceContext) {
            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getCheckCompliancePlacementAdvice(jobContext, env));
            }

        } else if (computationContext instanceof OptimizationContext) {
            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getOptimizedPlacementAdvice(jobContext, env));
            }

        } else if (computationContext instanceof DeployContext) {
            // Advisors take IDs, not entities, so the deploy set is reduced to its IDs. The cast
            // assumes each entity's getID() returns a VirtualEntityID.
            veSet = ((DeployContext) computationContext).getVSCInfo().getVirtualEntities();

            veIDs = new HashSet<VirtualEntityID>();
            for (VirtualEntity nextVe : veSet) {
                veIDs.add((VirtualEntityID) nextVe.getID());
            }

            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getVEPlacementAdvice(jobContext, env, veIDs));
            }
        } else if (computationContext instanceof UrgentEvacuationContext) {
            // This needs to be first as its a subclass of VsEvacuationContext
            veIDs = ((VsEvacuationContext) computationContext).getEvacSet();

            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getUrgentEvacVEPlacementAdvice(jobContext, env, veIDs));
            }
        } else if (computationContext instanceof VsEvacuationContext) {
            // Reached only by evacuation contexts that are not urgent, because the urgent branch
            // is tested earlier.
            veIDs = ((VsEvacuationContext) computationContext).getEvacSet();

            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getEvacVEPlacementAdvice(jobContext, env, veIDs));
            }
        }

        else if (computationContext instanceof HostEvacuationContext) {

            // Host evacuation passes physical entity IDs and asks for PE placement advice instead
            // of VE advice.
            peIDs = ((HostEvacuationContext) computationContext).getEvacSet();
            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getEvacPEPlacementAdvice(jobContext, env, peIDs));
            }
        }

        else if (computationContext instanceof RemoveContext) {
            // Removal reuses the VE placement query with the IDs of the entities being removed,
            // built the same way as for deploy.
            veSet = ((RemoveContext) computationContext).getVscInfo().getVirtualEntities();

            veIDs = new HashSet<VirtualEntityID>();
            for (VirtualEntity nextVe : veSet) {
                veIDs.add((VirtualEntityID) nextVe.getID());
            }

            for (RegisteredAdvisor ra : raSet) {

                saar.installAll(ra.getVEPlacementAdvice(jobContext, env, veIDs));
            }
        }
        else if (computationContext instanceof StateChangeContext) {

            // State changes are rejected explicitly, so no advisor is consulted.
            throw new AdvisorException(" StateChangeVSC operation not supported!");

        } else {
            // Any other context type is rejected. A null context also reaches this branch, where
            // getClass() throws NullPointerException instead of AdvisorException.
            throw new AdvisorException(" context type not supported! "
                    + computationContext.getClass().getName());
        }

        return saar;
    }
}

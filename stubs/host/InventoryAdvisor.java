// Stand-in for the host platform's registered advisor: it hands in, through the program's
// IAdviceElementFactoryService, the advice the inventory file states, and for evacuations the
// may-not-locate advice that moves the named servers off their hosts.
package host;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.aefs.pubint.IAdviceElementFactoryService;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.services.factory.ServicesFactory;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.advice.impl.standalone.SAResource;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.AdvisorID;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.iface.ReservedVirtualEntity;
import com.ibm.vrps.iface.ResiliencyLevel;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAScalarResiliency;
import com.ibm.vrps.util.EnvUtil;
import com.ibm.vsi.util.DemandEstimator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InventoryAdvisor implements RegisteredAdvisor {

	private static final AdvisorID ADVISOR_ID = new SAAdvisorID("inventory");

	private final InventoryDataModelService _inventory;

	public InventoryAdvisor(InventoryDataModelService inventory) {
		_inventory = inventory;
	}

	/**
	 * Each server's demand (as the data model's DemandEstimator counts it, so that a server that
	 * stays keeps its allocation), each reservation kept on its host, and the inventory's advice lines,
	 * each of which speaks only of the servers the environment holds and those being deployed.
	 */
	private Set<AdviceElement> inventoryAdvice(Environment env, Set<VirtualEntityID> deploying) throws AdvisorException {
		IAdviceElementFactoryService aefs = ServicesFactory.getAdviceElementFactory();
		Set<AdviceElement> advice = new HashSet<AdviceElement>();
		EnsembleInfo ens = (EnsembleInfo) env;
		for (String vsId : ens.getVSIds()) {
			VSInfo vs = ens.getVS(vsId);
			ResourceValues demand = DemandEstimator.computeResourceReservationDemand(ens, vs, null);
			for (ResourceType rt : ResourceType.values()) {
				Long value = demand.getValue(rt);
				if (value == null) continue;
				advice.add(aefs.getMinResourceDemandAE(AdviceRigorType.REQUIRE, ADVISOR_ID, ids(vsId),
						"inventory demand", new SAResource(rt, Long.class, value)));
			}
			if (vs instanceof ReservedVirtualEntity) { // a reservation holds its host for the plan that made it
				Set<PhysicalEntityID> others = EnvUtil.allPEIDs(env.getPhysicalConfiguration());
				others.remove(env.getPlacement().getVEPlacementElement((VirtualEntityID) vs.getID()).getPEID());
				advice.add(aefs.getMayNotLocateAE(AdviceRigorType.REQUIRE, ADVISOR_ID, others, ids(vsId), "inventory reservation"));
			}
		}
		Set<VirtualEntityID> known = EnvUtil.allVEIDs(env.getVirtualConfiguration());
		known.addAll(deploying);
		try {
			for (String[] words : _inventory.lines()) {
				Set<VirtualEntityID> ves = ids(words, words[0].equals("may-not-locate") ? 2 : 1);
				ves.retainAll(known);
				if (ves.isEmpty()) continue; // a line that names none of them is not handed in
				switch (words[0]) {
				case "anti-collocate":
					advice.add(aefs.getMayNotCollocateAE(AdviceRigorType.REQUIRE, ADVISOR_ID, ves, "inventory anti-collocation"));
					break;
				case "collocate":
					advice.add(aefs.getMustCollocateAE(AdviceRigorType.REQUIRE, ADVISOR_ID, ves, "inventory collocation"));
					break;
				case "may-not-locate":
					Set<PhysicalEntityID> host = new HashSet<PhysicalEntityID>();
					host.add(EnvUtil.stringToPEID(words[1]));
					advice.add(aefs.getMayNotLocateAE(AdviceRigorType.REQUIRE, ADVISOR_ID, host, ves, "inventory may-not-locate"));
					break;
				case "resilient": // soft: an evacuation plan may leave a resilient server without a target
					advice.add(aefs.getResilientVirtualEntityAE(AdviceRigorType.WANT, ADVISOR_ID, ves,
							"inventory resiliency", new SAScalarResiliency(ResiliencyLevel.PossibleResiliencyValues.RESILIENT)));
					break;
				default:
					break;
				}
			}
		} catch (DataModelException e) {
			throw new AdvisorException(e.getMessage());
		}
		return advice;
	}

	private static Set<VirtualEntityID> ids(String... words) {
		return ids(words, 0);
	}

	private static Set<VirtualEntityID> ids(String[] words, int from) {
		Set<VirtualEntityID> ids = new HashSet<VirtualEntityID>();
		for (int i = from; i < words.length; i++) ids.add(EnvUtil.stringToVEID(words[i]));
		return ids;
	}

	/**
	 * Each encapsulated server (those a host evacuation moves) would rather not be on the hosts
	 * being emptied. The evacuation advice is soft and given server by server, so that a server
	 * left behind is named alone by its violation and can be unencapsulated instead.
	 */
	private Set<AdviceElement> offHosts(Environment env, Set<PhysicalEntityID> peIDs) throws AdvisorException {
		Set<AdviceElement> advice = inventoryAdvice(env, Collections.<VirtualEntityID>emptySet());
		for (VirtualEntity ve : env.getVirtualConfiguration().getAllVEs()) {
			if (!((VSInfo) ve).getIsEncapsulated()) continue;
			advice.add(ServicesFactory.getAdviceElementFactory().getMayNotLocateAE(AdviceRigorType.WANT, ADVISOR_ID,
					new HashSet<PhysicalEntityID>(peIDs), ids(ve.getID().toString()), "evacuation of hosts"));
		}
		return advice;
	}

	/** Each named server would rather not stay on its current host (soft, as for hosts). */
	private Set<AdviceElement> offCurrentHosts(Environment env, Set<VirtualEntityID> veIDs) throws AdvisorException {
		Set<AdviceElement> advice = inventoryAdvice(env, Collections.<VirtualEntityID>emptySet());
		for (VirtualEntityID veID : veIDs) {
			PlacementElement pel = env.getPlacement().getVEPlacementElement(veID);
			if (pel == null) continue;
			Set<PhysicalEntityID> host = new HashSet<PhysicalEntityID>();
			host.add(pel.getPEID());
			advice.add(ServicesFactory.getAdviceElementFactory().getMayNotLocateAE(AdviceRigorType.WANT, ADVISOR_ID,
					host, ids(veID.toString()), "evacuation of servers"));
		}
		return advice;
	}

	public Set<AdviceElement> getOptimizedPlacementAdvice(IJobContext jobContext, Environment env) throws AdvisorException {
		return inventoryAdvice(env, Collections.<VirtualEntityID>emptySet());
	}

	public Set<AdviceElement> getEvacVEPlacementAdvice(IJobContext jobContext, Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException {
		return offCurrentHosts(env, veIDs);
	}

	public Set<AdviceElement> getUrgentEvacVEPlacementAdvice(IJobContext jobContext, Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException {
		return offCurrentHosts(env, veIDs);
	}

	public Set<AdviceElement> getEvacPEPlacementAdvice(IJobContext jobContext, Environment env, Set<PhysicalEntityID> peIDs)
			throws AdvisorException {
		return offHosts(env, peIDs);
	}

	public Set<AdviceElement> getVEPlacementAdvice(IJobContext jobContext, Environment env, Set<VirtualEntityID> veIDs)
			throws AdvisorException {
		return inventoryAdvice(env, veIDs);
	}

	public Set<AdviceElement> getCheckCompliancePlacementAdvice(IJobContext jobContext, Environment env) throws AdvisorException {
		return inventoryAdvice(env, Collections.<VirtualEntityID>emptySet());
	}
}

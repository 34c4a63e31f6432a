/*
 * Builds a line-oriented text input for an external placement optimizer, runs it through
 * GecInvoker, and turns its comma-separated answer back into a Placement. computePlacement wraps
 * the environment in a GecImplEnvironment, installs must-not-locate advice around a dummy host
 * "GEC_DUMMY_HOST", and computes per-VE reservations before fillInputFile writes each section.
 * Each section is a fixed label followed by values ordered by getOrderedHostList or
 * getOrderedVMList. The fields reservationsMap, regularVEsToBeDeployed and shadowsVEs are filled
 * by prepareEnvironment and read later by the section builders and the output parser, so one
 * instance carries state from one step of a run to the next. In the answer, the k-th token gives
 * the host index for VE index k.
 */
package com.ibm.vrps.placement.adapter.impl.gec;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoal;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.OptimizationGoalType;
import com.ibm.hcup.util.logging.Dumper;
import com.ibm.vrps.advice.impl.standalone.SAAdviceRepository;
import com.ibm.vrps.advice.impl.standalone.SAMayNotLocateAdviceElement;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.datamodel.impl.vsi.GecImplEnvironment;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.AdviceRigorType;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementAdapter;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAAdvisorID;
import com.ibm.vrps.model.impl.standalone.SAPlacementElement;
import com.ibm.vrps.model.impl.standalone.SAResilientPlacement;
import com.ibm.vrps.placement.ha.impl.ResilienceUtils;
import com.ibm.vrps.util.EnvUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class GecPlacementAdapter implements PlacementAdapter {

    private static Logger sLOGGER = Logger.getLogger("vsilogger");
    private static String CLASS = GecPlacementAdapter.class.getName();

    /**
     * Labels that open each line of the optimizer input; the builder methods append the values
     * after the label on the same line and end the line with END_OF_LINE.
     */
    private static final String HEAD_HOSTS_NUMBER = "number of hosts = ";
    private static final String HEAD_VMS_NUMBER = "number of virtual machines = ";
    
    private static final String HEAD_HOSTS_CPU = "cpu hosts capacity additive = ";
    private static final String HEAD_HOSTS_CPU_BARRIER = "cpu hosts availability additive = ";
    private static final String HEAD_HOSTS_MEM = "mem hosts capacity additive = ";
    private static final String HEAD_HOSTS_SLOTS = "slot hosts capacity additive = ";
    
    private static final String HEAD_VMS_RESERVATIONS_CPU = "cpu vms min demand additive = ";
    private static final String HEAD_VMS_RESERVATIONS_MEM = "mem vms min demand additive = ";
    private static final String HEAD_VMS_ESTIMATED_CPU = "cpu vms estimated demand = ";
    private static final String HEAD_VMS_ESTIMATED_MEM = "mem vms estimated demand = ";
    
    private static final String HEAD_PREVIOUS_PLACEMENT = "previous placement = ";
    private static final String HEAD_LOCATION_MATRIX = "location matrix = ";
    private static final String HEAD_ANTI_LOCATION_MATRIX = "anti-location matrix = ";
    private static final String HEAD_COLOCATION_MATRIX = "colocation matrix = ";
    private static final String HEAD_ANTI_COLOCATION_MATRIX = "anti-colocation matrix = ";
    private static final String HEAD_WEIGHT_LOAD_BALANCING = "load balancing weight = ";
    private static final String HEAD_WEIGHT_POWER = "power weight = ";
    /**
     * These two labels already contain their value, so their builders append nothing but the line
     * end.
     */
    private static final String HEAD_WEIGHT_MINIMAL_CHANGE = "minimal changes weight = 1.0";
    private static final String HEAD_OPTIMIZATION_RELAXATION = "optimization relaxation = 5";
    private static final String HEAD_OPTIMIZATION_SHADOWS = "minimize num of virtual machines on host = ";
    
    /**
     * Labels searched for in the optimizer output; the placement list is taken as the text before
     * the earliest of them.
     */
    private static final String TAIL_NUM_OF_CHANGE = "num of changes = ";
    private static final String TAIL_NUM_OF_ACTIVE_HOSTS = "num of active hosts = ";
    private static final String TAIL_LOAD_BALANCING_SCORE = "load balancing score = ";
    
 
    /**
     * SEPARATOR joins the per-host or per-VE rows of one input line, while OUTPUT_SEPARATOR splits
     * the placement tokens in the answer.
     */
    private static final String SEPARATOR = ", ";
    private static final String OUTPUT_SEPARATOR = ",";
    private static final char END_OF_LINE = '\n';
    private static final String GEC_MODELING = "GEC Model";
    /**
     * Written unchanged for every host in the slot capacity line.
     */
    private static final String DEFAULT_SLOT_NUMBER = "2048";
    
    /**
     * Reservation per VE, rebuilt by every prepareEnvironment call; it feeds the demand lines and
     * becomes the allocation of each returned placement element.
     */
    private HashMap<VirtualEntityID, ResourceValues> reservationsMap;
    /**
     * Unplaced VEs split by priority in addGecConstraints: priority 1 and above are regular, below
     * 1 are shadows.
     */
    private Set<VirtualEntityID> regularVEsToBeDeployed;
    private Set<VirtualEntityID> shadowsVEs;

    /**
     * The plain arrays hold '0' and the alt arrays '1'. These comma-free forms are used for the
     * previous placement rows.
     */
    private static final char[] fillChar = {'0'};
    private static final char[] altFillChar = {'1'};
    private static final char[] lastFillChar = {'0'};
    private static final char[] lastAltFillChar = {'1'};
    
    /**
     * Matrix variants: the non-last forms carry a trailing comma and the last forms do not. Each
     * builder passes them to getVmSizeLongUniformCharArray together with the VE set its row
     * concerns.
     */
    private static final char[] matrixFillChar = {'0', ','};
    private static final char[] altMatrixFillChar = {'1', ','};
    private static final char[] lastMatrixFillChar = {'0'};
    private static final char[] lastAltMatrixFillChar = {'1'};
    
	/**
	 * Sections are appended in a fixed order, one line each, and that order plus the labels is the
	 * format the optimizer reads. prepareEnvironment must already have run, because several
	 * sections read the instance fields.
	 */
	private String fillInputFile(GecImplEnvironment gecEnv, AdviceRepository ar, Set<OptimizationGoal> optimizationGoals) {
		StringBuffer sb = new StringBuffer();
		sb.append(getHostsNumber(gecEnv, ar));
		sb.append(getVmsNumber(gecEnv, ar));
		sb.append(getHostsCpu(gecEnv, ar));
		sb.append(getHostsCpuBarrier(gecEnv, ar));
		sb.append(getHostsMem(gecEnv, ar));
		sb.append(getHostsSlots(gecEnv, ar));
		sb.append(getVmsReservations(gecEnv, ResourceType.CPU));
		sb.append(getVmsReservations(gecEnv, ResourceType.MEMORY));
		sb.append(getVmsEstimated(gecEnv, ResourceType.CPU));
		sb.append(getPreviousPlacement(gecEnv, ar));
		sb.append(getLocationMatrix(gecEnv, ar));
		sb.append(getAntiLocationMatrix(gecEnv, ar));
		sb.append(getColocationMatrix(gecEnv, ar));
		sb.append(getAntiColocationMatrix(gecEnv, ar));
		sb.append(getWeightLoadBalancing(gecEnv, ar, optimizationGoals));
		sb.append(getWeightPower(gecEnv, ar, optimizationGoals));
		sb.append(getWeightMinimalChange(gecEnv, ar));
		sb.append(getOptimizationRelaxation(gecEnv, ar));
		// Shadow minimization is always requested here.
		sb.append(getShadowsOptimization(true));
		// An extra newline follows the last section, so the input ends with an empty line.
		sb.append(END_OF_LINE);
		return sb.toString();
	}
	
	/**
	 * The repository is cast to SAAdviceRepository, so any other AdviceRepository implementation
	 * fails with ClassCastException. Optimizer failures are logged and rethrown unchecked.
	 */
	@Override
	public Placement computePlacement(IJobContext jobContext, AdviceRepository ar, Environment env, int priority, Set<OptimizationGoal> optimizationGoals) {
		final String METHOD = "computePlacement";
		sLOGGER.entering(CLASS, METHOD);
		// Installs dummy-host advice into ar and sets the instance fields, so it has to come
		// before fillInputFile.
		GecImplEnvironment gecEnv = prepareEnvironment(env, (SAAdviceRepository)ar);
		String gecOutput;
		try {
			gecOutput = runGec(fillInputFile(gecEnv, ar, optimizationGoals));
		} catch (GecExecutionException e) {
			sLOGGER.throwing(CLASS, METHOD, e);
			throw new RuntimeException(e);
		}

		// Uses both env and gecEnv: env for the expected VE count and placement name, gecEnv for
		// translating optimizer indexes back to IDs.
		Placement pl = placementFromGecOutput(env, gecEnv, gecOutput);

		sLOGGER.exiting(CLASS, METHOD);
		return pl;
	}


	/**
	 * Constraints are installed before reservations are built, so buildReservationsMap reads the
	 * repository with the dummy-host advice already in it.
	 */
	private GecImplEnvironment prepareEnvironment(Environment env,
			SAAdviceRepository ar) {
		GecImplEnvironment gecEnv = new GecImplEnvironment(env
				, ResourceType.CPU);
		addGecConstraints(gecEnv, ar);
		reservationsMap = buildReservationsMap(gecEnv.getOrderedVMList(), ar);
		return gecEnv;
	}

	/**
	 * VEs that appear in the current placement count as regular deployed. The remaining VEs are
	 * regular to be deployed when their priority is at least 1 and shadows otherwise. For example,
	 * an unplaced VE of priority 2 is barred from the dummy host, while an unplaced VE of priority
	 * 0 gets no such advice.
	 */
	private void addGecConstraints(GecImplEnvironment gecEnv,
			SAAdviceRepository ar) {
		VirtualConfiguration vc = gecEnv.getVirtualConfiguration();
		Set<PlacementElement> allPels = gecEnv.getPlacement().getPlacementElements();
    	Set<VirtualEntity> allVEs = vc.getAllVEs();
		Set<VirtualEntityID> regularDeployedVEs = new HashSet<VirtualEntityID>();
    	for (PlacementElement nextPel: allPels) {
    		VirtualEntity theVe = vc.getVE(nextPel.getVEID());
    		// Removing placed VEs from allVEs leaves only unplaced VEs for the priority loop
    		// below.
    		allVEs.remove(theVe);
    		regularDeployedVEs.add((VirtualEntityID) theVe.getID());
    	}
    	
		Set<PhysicalEntityID> assocPEs = new HashSet<PhysicalEntityID>();
		assocPEs.add(EnvUtil.stringToPEID("GEC_DUMMY_HOST"));
		// These locals hide the fields of the same name; the setters below store them.
		Set<VirtualEntityID> regularVEsToBeDeployed = new HashSet<VirtualEntityID>();
		Set<VirtualEntityID> shadowsVEs = new HashSet<VirtualEntityID>();
    	for (VirtualEntity nextVe: allVEs) {
    		if (nextVe.getPriority() >= 1) {
    			regularVEsToBeDeployed.add((VirtualEntityID) nextVe.getID());
    		} else {
    			shadowsVEs.add((VirtualEntityID) nextVe.getID());
    		}
    	}
    	setShadowsVEs(shadowsVEs);
    	setRegularVEsToBeDeployed(regularVEsToBeDeployed);
    	// Advice is installed only for non-empty sets, and always with REQUIRE rigor. This advice
    	// forces undeployed regular VEs off the dummy host.
    	if (regularVEsToBeDeployed.size() > 0) {
			ar.install(new SAMayNotLocateAdviceElement(
					AdviceRigorType.REQUIRE, 
					new SAAdvisorID(GecPlacementAdapter.GEC_MODELING), 
					assocPEs,
					regularVEsToBeDeployed, 
					"To force relocation of undeployed VEs from Dummy"));
    	}
    	// Already placed VEs are likewise kept off the dummy host, so only shadows may stay there.
    	if (regularDeployedVEs.size() > 0) {
    		ar.install(new SAMayNotLocateAdviceElement(
					AdviceRigorType.REQUIRE, 
					new SAAdvisorID(GecPlacementAdapter.GEC_MODELING), 
					assocPEs,
					regularDeployedVEs, 
					"To prevent deployed VEs to be relocated to Dummy"));
    	}
	}

	/**
	 * Adds one entry per VE in the list, using the reservation that ResilienceUtils derives from
	 * the advice repository. Later lookups by VE ID rely on every ordered VM having an entry.
	 */
	private HashMap<VirtualEntityID, ResourceValues> buildReservationsMap(List<VirtualEntity> veList, AdviceRepository theAr) {
		HashMap<VirtualEntityID, ResourceValues> resMap = new HashMap<VirtualEntityID, ResourceValues>();
		for (VirtualEntity nextVe: veList) {
			ResourceValues reservation = ResilienceUtils.buildVEReservations((VirtualEntityID) nextVe.getID(), theAr);
			resMap.put((VirtualEntityID) nextVe.getID(), reservation);
		}
		return resMap;
	}
	
	
	/**
	 * Writes one row per VE, in the iteration order of getAllVEs. Each row marks every VE that
	 * shares a MAY_NOT_COLLOCATE advice element with it. For example, one element naming a and b
	 * puts b in a's row and a in b's row.
	 */
	private String getAntiColocationMatrix(GecImplEnvironment env, AdviceRepository ar){
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_ANTI_COLOCATION_MATRIX);
    	Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
    	Set<VirtualEntityID> veIdsSet = new HashSet<VirtualEntityID>();
    	Set<AdviceElement> theAes;
    	aeTypes.add(AdviceElementType.MAY_NOT_COLLOCATE_AE);
    	char[] veLocationPart;
    	Set<VirtualEntity> allVEs = env.getVirtualConfiguration().getAllVEs();
    	for (VirtualEntity nextVe: allVEs) {
			veIdsSet.clear();
			veIdsSet.add((VirtualEntityID) nextVe.getID());
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			theAes = ar.getAdviceElements(aeTypes, veIdsSet, null, null);
			Set<VirtualEntityID> altIdSet = new HashSet<VirtualEntityID>();
			for (AdviceElement nextAe : theAes) {
				altIdSet.addAll(nextAe.getVirtualEntityIDs());
			}
			// The VE itself is dropped from its own row; the colocation matrix below keeps it.
			altIdSet.remove(nextVe.getID());
			veLocationPart = env.getVmSizeLongUniformCharArray
			(matrixFillChar, altMatrixFillChar, 
					lastMatrixFillChar, lastAltMatrixFillChar, altIdSet);
			sb.append(veLocationPart);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

    /**
     * Works like the anti-colocation matrix but reads MUST_COLLOCATE advice. Because the VE is not
     * removed from its own set, its own entry is included whenever it belongs to any such element.
     */
    private String getColocationMatrix(GecImplEnvironment env, AdviceRepository ar){
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_COLOCATION_MATRIX);
    	Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
    	Set<VirtualEntityID> veIdsSet = new HashSet<VirtualEntityID>();
    	Set<AdviceElement> theAes;
    	aeTypes.add(AdviceElementType.MUST_COLLOCATE_AE);
    	char[] veLocationPart;
    	Set<VirtualEntity> allVEs = env.getVirtualConfiguration().getAllVEs();
    	for (VirtualEntity nextVe: allVEs) {
			veIdsSet.clear();
			veIdsSet.add((VirtualEntityID) nextVe.getID());
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			theAes = ar.getAdviceElements(aeTypes, veIdsSet, null, null);
			Set<VirtualEntityID> altIdSet = new HashSet<VirtualEntityID>();
			for (AdviceElement nextAe : theAes) {
				altIdSet.addAll(nextAe.getVirtualEntityIDs());
			}
			veLocationPart = env.getVmSizeLongUniformCharArray
			(matrixFillChar, altMatrixFillChar, 
					lastMatrixFillChar, lastAltMatrixFillChar, altIdSet);
			sb.append(veLocationPart);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

    /**
     * Shadow VEs (priority below 1) get 0. Every other VE gets its reservation value, so for
     * regular VEs the estimated demand equals the minimum demand.
     */
    private String getVmsEstimated(GecImplEnvironment gecEnv
    		, ResourceType rType) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	if (rType.equals(ResourceType.CPU)) {
    		sb.append(HEAD_VMS_ESTIMATED_CPU);
    	} else {
    		sb.append(HEAD_VMS_ESTIMATED_MEM);
    	}
    	long value;
    	for (VirtualEntity nextVe: gecEnv.getOrderedVMList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			if (nextVe.getPriority() < 1) {
    			value = 0;
    		} else {
    			value = reservationsMap.get(nextVe.getID())
				.getValue(rType);
    		}
			sb.append(value);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    /**
     * Unlike the estimated line, this one writes the reservation for every VE, shadows included.
     */
    private String getVmsReservations(GecImplEnvironment gecEnv
    		, ResourceType rType) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	if (rType.equals(ResourceType.CPU)) {
    		sb.append(HEAD_VMS_RESERVATIONS_CPU);
    	} else {
    		sb.append(HEAD_VMS_RESERVATIONS_MEM);
    	}
    	for (VirtualEntity nextVe: gecEnv.getOrderedVMList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			sb.append(reservationsMap.get(nextVe.getID())
					.getValue(rType));
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

    /**
     * Usable memory is total capacity minus the host overhead computed by ResilienceUtils. For
     * example, 16384 total with 1024 overhead is written as 15360.
     */
    private String getHostsMem(GecImplEnvironment gecEnv
			, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_HOSTS_MEM);
    	long totalHostMemory;
    	ResourceValues hostOverhead;
    	long memoryOverhead;
    	for (PhysicalEntity nextPe: gecEnv.getOrderedHostList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			totalHostMemory = nextPe.getTotalCapacity().getValue(ResourceType.MEMORY);
			hostOverhead = ResilienceUtils.computeHostOverhead((PhysicalEntityID) nextPe.getID(), ar);
			memoryOverhead = hostOverhead.getValue(ResourceType.MEMORY);
			sb.append(totalHostMemory - memoryOverhead);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

	/**
	 * Writes raw total CPU with no overhead subtracted, unlike the memory line.
	 */
	private String getHostsCpu(GecImplEnvironment gecEnv
			, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_HOSTS_CPU);
    	for (PhysicalEntity nextPe: gecEnv.getOrderedHostList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			sb.append(nextPe.getTotalCapacity().getValue(ResourceType.CPU));
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
	
	private String getHostsCpuBarrier(GecImplEnvironment gecEnv
			, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_HOSTS_CPU_BARRIER);
    	long cpuResource;
    	long barrier;
    	for (PhysicalEntity nextPe: gecEnv.getOrderedHostList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			cpuResource = nextPe.getTotalCapacity().getValue(ResourceType.CPU);
			// 90% of the host CPU capacity is treated as available
			barrier = cpuResource*9/10;
			sb.append(barrier);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    private String getHostsSlots(GecImplEnvironment gecEnv
    		, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_HOSTS_SLOTS);
    	for (PhysicalEntity nextPe: gecEnv.getOrderedHostList()) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			// every host gets the same fixed number of slots
			sb.append(DEFAULT_SLOT_NUMBER);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

 
    /**
     * The VM count comes from the same ordered list that orders the per-VE values, so it matches
     * their number.
     */
    private String getVmsNumber(GecImplEnvironment gecEnv, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_VMS_NUMBER);
    	sb.append(gecEnv.getOrderedVMList().size());
    	sb.append(GecPlacementAdapter.END_OF_LINE);
      	return sb.toString(); 
	}
    
    /**
     * The relaxation value is part of the label itself; env and ar are not read.
     */
    private String getOptimizationRelaxation(Environment env
			, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_OPTIMIZATION_RELAXATION);
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    /**
     * The leading space is added after the label's own trailing space, so the line reads "= "
     * followed by " 1" or " 0". fillInputFile always passes true.
     */
    private String getShadowsOptimization
    (boolean placeShadows) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_OPTIMIZATION_SHADOWS);
    	if (placeShadows) {
    		sb.append(" 1");
    	} else {
    		sb.append(" 0");
    	}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    
    /**
     * The weight is fixed to 1.0 inside the label.
     */
    private String getWeightMinimalChange(Environment env
    		, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_WEIGHT_MINIMAL_CHANGE);
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
   
    /**
     * The ENERGY goal's weight becomes the power weight.
     */
    private String getWeightPower(Environment env
			, AdviceRepository ar
			, Set<OptimizationGoal> optimizationGoals) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_WEIGHT_POWER);
    	sb.append(getGoalWeight(optimizationGoals, OptimizationGoalType.ENERGY));
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    /**
     * The PERFORMANCE goal's weight becomes the load balancing weight.
     */
    private String getWeightLoadBalancing(Environment env
			, AdviceRepository ar
			, Set<OptimizationGoal> optimizationGoals) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_WEIGHT_LOAD_BALANCING);
    	sb.append(getGoalWeight(optimizationGoals, OptimizationGoalType.PERFORMANCE));
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
	/**
	 * Returns the weight of the first goal of the requested type in the set's iteration order, or
	 * "0.0" when none matches. A null goal set throws NullPointerException in the loop.
	 */
	private String getGoalWeight(Set<OptimizationGoal> optimizationGoals, OptimizationGoalType theType) {
		for (OptimizationGoal nextGoal: optimizationGoals) {
    		if (nextGoal.getGoalType().equals(theType)) {
    			return Double.toString(nextGoal
    					.getGoalImportance().getOptWeight());
    		}
    	}
		return "0.0";
	}

	/**
	 * Each host row is built with a null VE set, so no advice is consulted. The host only drives
	 * the number of rows.
	 */
	private String getLocationMatrix(GecImplEnvironment env, AdviceRepository ar){
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_LOCATION_MATRIX);
    	List<PhysicalEntity> orderedHostList = env.getOrderedHostList();
    	char[] hostPlacement;
    	for (PhysicalEntity nextPe: orderedHostList) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			hostPlacement = env.getVmSizeLongUniformCharArray
			(matrixFillChar, altMatrixFillChar, 
					lastMatrixFillChar, lastAltMatrixFillChar, null);
			sb.append(hostPlacement);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
	
	/**
	 * Writes one row per host, marking the VEs named by MAY_NOT_LOCATE advice attached to that
	 * host. This includes the advice addGecConstraints installed on the dummy host, so the dummy
	 * row marks every regular VE.
	 */
	private String getAntiLocationMatrix(GecImplEnvironment env, AdviceRepository ar){
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_ANTI_LOCATION_MATRIX);
    	Set<AdviceElementType> aeTypes = new HashSet<AdviceElementType>();
    	Set<PhysicalEntityID> peIdsSet = new HashSet<PhysicalEntityID>();
    	Set<AdviceElement> theAes;
    	aeTypes.add(AdviceElementType.MAY_NOT_LOCATE_AE);
    	List<PhysicalEntity> orderedHostList = env.getOrderedHostList();
    	char[] hostString;
    	for (PhysicalEntity nextPe: orderedHostList) {
    		peIdsSet.clear();
			peIdsSet.add((PhysicalEntityID) nextPe.getID());
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			theAes = ar.getAdviceElements(aeTypes, null, peIdsSet, null);
			Set<VirtualEntityID> altIdSet = new HashSet<VirtualEntityID>();
			for (AdviceElement nextAe : theAes) {
				altIdSet.addAll(nextAe.getVirtualEntityIDs());
			}
			hostString = env.getVmSizeLongUniformCharArray
			(matrixFillChar, altMatrixFillChar, 
					lastMatrixFillChar, lastAltMatrixFillChar, altIdSet);
			sb.append(hostString);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}

    /**
     * Writes the starting layout one row per host, using the comma-free fill arrays.
     */
    private String getPreviousPlacement(GecImplEnvironment env, AdviceRepository ar){
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	sb.append(HEAD_PREVIOUS_PLACEMENT);
    	Placement current = env.getPlacement();
    	List<PhysicalEntity> orderedHostList = env.getOrderedHostList();
    	Set<VirtualEntityID> veIdSet = new HashSet<VirtualEntityID>();
    	char[] hostPlacement;
    	for (PhysicalEntity nextPe: orderedHostList) {
			if (first) {
				first = false;
			} else {
				sb.append(this.SEPARATOR);
			}
			// The dummy host is recognized by the string form of its ID. Its row lists all shadow
			// VEs and all undeployed regular VEs, so every unplaced VE starts on it.
			if (nextPe.getID().toString().equals("GEC_DUMMY_HOST")) {
				veIdSet = new HashSet<VirtualEntityID>();
				veIdSet.addAll(getShadowsVEs());
				veIdSet.addAll(getRegularVEsToBeDeployed());
			} else {
				// Real hosts list the VEs the current placement puts on them.
				veIdSet = EnvUtil
				.placedVEsOf(current, (PhysicalEntityID) nextPe.getID());
			}
			hostPlacement = env.getVmSizeLongUniformCharArray
			(fillChar, altFillChar, lastFillChar, lastAltFillChar, veIdSet);
			sb.append(hostPlacement);
		}
    	sb.append(GecPlacementAdapter.END_OF_LINE);
    	return sb.toString(); 
	}
    
    private String getHostsNumber(GecImplEnvironment env, AdviceRepository ar) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(HEAD_HOSTS_NUMBER);
    	sb.append(env.getOrderedHostList().size());
    	sb.append(GecPlacementAdapter.END_OF_LINE);
      	return sb.toString(); 
	}   
      
    /**
     * The k-th token, counting from 1, is the host index for the VE that fromGecVEIndex maps k to.
     * For example, "3,1,2" places VE 1 on host index 3, VE 2 on 1 and VE 3 on 2.
     */
    private Placement placementFromGecOutput(Environment env, GecImplEnvironment gecEnv, String gecOutput) {
		String gecPlacement = extractPlacementFromGecOutput(gecOutput);
		StringTokenizer tokenizer = new StringTokenizer(gecPlacement, this.OUTPUT_SEPARATOR);
		
		// A token count that differs from the VE count is rejected before anything is built.
		if (tokenizer.countTokens() != env.getVirtualConfiguration().getAllVEs().size()) {
			throw new RuntimeException("invalid number of placed VEs " + tokenizer.countTokens() + " instead of " + env.getVirtualConfiguration().getAllVEs().size());
		}
		SAResilientPlacement pl = new SAResilientPlacement(env.getEnvironmentName());
		int gecIndex = 1;
		while (tokenizer.hasMoreElements()) {
			VirtualEntityID veID = gecEnv.fromGecVEIndex(gecIndex);
			String nextString = (String)tokenizer.nextElement(); 
			// Tokens are not trimmed, so any surrounding whitespace or non-numeric text raises
			// NumberFormatException.
			PhysicalEntityID peID = gecEnv.fromGecPEIndex(new Integer(nextString));
			// The placed allocation is the VE's reservation from prepareEnvironment.
			ResourceValues allocation = reservationsMap.get(veID);
			pl.addPlacementElement(true, new SAPlacementElement(veID, peID, allocation));
			gecIndex++;
		}
		return pl;
	}

	/**
	 * All three tail labels must occur, or an unchecked exception is thrown. The result is the
	 * text before the earliest of them.
	 */
	private String extractPlacementFromGecOutput(String gecOutput) {
		int changeIndex = gecOutput.indexOf(this.TAIL_NUM_OF_CHANGE, 0);
		int activeHostsIndex = gecOutput.indexOf(this.TAIL_NUM_OF_ACTIVE_HOSTS, 0);
		int loadBalancingIndex = gecOutput.indexOf(this.TAIL_LOAD_BALANCING_SCORE, 0);
		if (changeIndex == -1) {
			throw new RuntimeException("Invalid GEC output " + this.TAIL_NUM_OF_CHANGE + " does not appear in output!" );
		}
		if (activeHostsIndex == -1) {
			throw new RuntimeException("Invalid GEC output " + this.TAIL_NUM_OF_ACTIVE_HOSTS + " does not appear in output!" );
		}
		if (loadBalancingIndex == -1) {
			throw new RuntimeException("Invalid GEC output " + this.TAIL_LOAD_BALANCING_SCORE + " does not appear in output!" );
		}
		// One character before the change label is dropped, and not before the other two. For
		// example, "2,1,2\nnum of changes = ..." gives changeIndex 6, min 5 and result "2,1,2".
		int min = changeIndex - 1;
		if (activeHostsIndex < min) {
			min = activeHostsIndex;
		}
		if (loadBalancingIndex < min) {
			min = loadBalancingIndex;
		}
		return gecOutput.substring(0, min);
	}
	
	/**
	 * Dumps the full input when Dumper is enabled and logs the start and end time around the
	 * blocking GecInvoker.exec call, whose GecExecutionException propagates to computePlacement.
	 */
	private String runGec(String input) throws GecExecutionException {
		final String METHOD = "runGec";
		sLOGGER.entering(CLASS, METHOD);
		
		if (Dumper.isEnabled())
		{
			Dumper.dump("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@I");
			Dumper.dump("GEC Input was: \n" + input);
		}
		
		sLOGGER.info("Invoking the GEC optimizer..." + Calendar.getInstance().getTime());
		
		String gecResult = GecInvoker.exec(input);
		
		sLOGGER.info("... GEC optimizer completed" + Calendar.getInstance().getTime());

		sLOGGER.exiting(CLASS, METHOD);
		return gecResult;
	}

	/**
	 * Returns the set from the latest prepareEnvironment call, or null before the first
	 * computePlacement.
	 */
	public Set<VirtualEntityID> getRegularVEsToBeDeployed() {
		return regularVEsToBeDeployed;
	}

	private void setRegularVEsToBeDeployed(Set<VirtualEntityID> regularVEsToBeDeployed) {
		this.regularVEsToBeDeployed = regularVEsToBeDeployed;
	}

	/**
	 * Same lifetime as getRegularVEsToBeDeployed: null until addGecConstraints has run.
	 */
	public Set<VirtualEntityID> getShadowsVEs() {
		return shadowsVEs;
	}

	private void setShadowsVEs(Set<VirtualEntityID> shadowsVEs) {
		this.shadowsVEs = shadowsVEs;
	}



}

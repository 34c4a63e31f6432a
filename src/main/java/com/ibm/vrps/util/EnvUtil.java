package com.ibm.vrps.util;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.EnvironmentElement;
import com.ibm.vrps.iface.GeneralID;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.PlacementElement;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityGroup;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAPhysicalEntityID;
import com.ibm.vrps.model.impl.standalone.SAVirtualEntityID;
import com.ibm.vrps.placement.ha.impl.ShadowVEImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Static helpers over the model interfaces: IDs of entities, entities by IDs, placement elements
 * by VE or PE, comparisons and printable forms. Every set returned is new and modifiable, so
 * callers may change it without touching the environment.
 */
public class EnvUtil {

	// IDs and entities

	/**
	 * The IDs of the given elements. The typed array, usually empty, only selects the ID type;
	 * an element whose ID is not of that type throws ClassCastException. A null collection gives
	 * an empty set.
	 */
	public static <T extends GeneralID> Set<T> IDsOf(T[] idType, Collection<? extends EnvironmentElement> elements) {
		Class<?> idClass = idType.getClass().getComponentType();
		Set<T> retSet = new LinkedHashSet<T>();
		if (elements != null) {
			for (EnvironmentElement element : elements) {
				@SuppressWarnings("unchecked")
				T id = (T) idClass.cast(element.getID());
				retSet.add(id);
			}
		}
		return retSet;
	}

	public static Set<PhysicalEntityID> allPEIDs(PhysicalConfiguration pc) {
		return IDsOf(new PhysicalEntityID[0], pc.getAllPEs());
	}

	public static Set<VirtualEntityID> allVEIDs(VirtualConfiguration vc) {
		return IDsOf(new VirtualEntityID[0], vc.getAllVEs());
	}

	public static Set<VirtualEntityID> allVEGIDs(VirtualConfiguration vc) {
		return IDsOf(new VirtualEntityID[0], vc.getVEGroups());
	}

	/**
	 * The environment's PEs with the given IDs. IDs the environment does not know are skipped.
	 */
	public static Set<PhysicalEntity> getPEsByIDs(Environment env, Set<PhysicalEntityID> peIDs) {
		return getByIDs(peIDs, env.getPhysicalConfiguration()::getPE);
	}

	/**
	 * The environment's VEs with the given IDs. IDs the environment does not know are skipped.
	 */
	public static Set<VirtualEntity> getVEsByIDs(Environment env, Set<VirtualEntityID> veIDs) {
		return getByIDs(veIDs, env.getVirtualConfiguration()::getVE);
	}

	/**
	 * The environment's VE groups with the given IDs. IDs the environment does not know are
	 * skipped.
	 */
	public static Set<VirtualEntityGroup> getVEGsByIDs(Environment env, Set<VirtualEntityID> vegIDs) {
		return getByIDs(vegIDs, env.getVirtualConfiguration()::getVEGroup);
	}

	private static <I, E> Set<E> getByIDs(Set<I> ids, Function<I, E> lookup) {
		Set<E> retSet = new HashSet<E>();
		for (I id : ids) {
			E element = lookup.apply(id);
			if (element != null) {
				retSet.add(element);
			}
		}
		return retSet;
	}

	/**
	 * The members of peSet whose IDs are in peIDs.
	 */
	public static Set<PhysicalEntity> subsetByPEIDs(Set<PhysicalEntityID> peIDs, Set<PhysicalEntity> peSet) {
		return subsetByIDs(peIDs, peSet);
	}

	/**
	 * The members of veSet whose IDs are in veIDs.
	 */
	public static Set<VirtualEntity> subsetByVEIDs(Set<VirtualEntityID> veIDs, Set<VirtualEntity> veSet) {
		return subsetByIDs(veIDs, veSet);
	}

	/**
	 * The members of vegSet whose IDs are in vegIDs.
	 */
	public static Set<VirtualEntityGroup> subsetByVEGIDs(Set<VirtualEntityID> vegIDs, Set<VirtualEntityGroup> vegSet) {
		return subsetByIDs(vegIDs, vegSet);
	}

	private static <E extends EnvironmentElement> Set<E> subsetByIDs(Set<? extends GeneralID> ids, Set<E> elements) {
		Set<E> retSet = new HashSet<E>();
		for (E element : elements) {
			if (ids.contains(element.getID())) {
				retSet.add(element);
			}
		}
		return retSet;
	}

	public static PhysicalEntityID stringToPEID(String peID) {
		return new SAPhysicalEntityID(peID);
	}

	public static VirtualEntityID stringToVEID(String veID) {
		return new SAVirtualEntityID(veID);
	}

	/**
	 * The largest capacity of the given PEs in each resource, each resource taken separately, so
	 * the result can hold what any one of them can. No PEs give empty resource values.
	 */
	public static ResourceValues computeMaxCapacity(Set<PhysicalEntity> peSet) {
		ResourceValues maxCapacity = new ResourceValues();
		for (PhysicalEntity pe : peSet) {
			maxCapacity = maxCapacity.augmentToFit(pe.getTotalCapacity());
		}
		return maxCapacity;
	}

	// Placement elements

	/**
	 * The IDs of the VEs placed on the PE. The set is a copy, unlike the PE's bucket in the
	 * placement.
	 */
	public static Set<VirtualEntityID> placedVEsOf(Placement pl, PhysicalEntityID peID) {
		return placedVEsOf(pl.getPlacementElementsByPE(peID));
	}

	/**
	 * The VE IDs of the given placement elements.
	 */
	public static Set<VirtualEntityID> placedVEsOf(Set<PlacementElement> pels) {
		Set<VirtualEntityID> retSet = new HashSet<VirtualEntityID>();
		for (PlacementElement pel : pels) {
			retSet.add(pel.getVEID());
		}
		return retSet;
	}

	/**
	 * The PE IDs of the given placement elements.
	 */
	public static Set<PhysicalEntityID> placedPEsOf(Set<PlacementElement> pels) {
		Set<PhysicalEntityID> retSet = new HashSet<PhysicalEntityID>();
		for (PlacementElement pel : pels) {
			retSet.add(pel.getPEID());
		}
		return retSet;
	}

	/**
	 * Every placement element of the placement on the given PEs.
	 */
	public static Set<PlacementElement> getPELsOfPEIDs(Placement pl, Set<PhysicalEntityID> peIDs) {
		Set<PlacementElement> retSet = new HashSet<PlacementElement>();
		for (PhysicalEntityID peID : peIDs) {
			retSet.addAll(pl.getPlacementElementsByPE(peID));
		}
		return retSet;
	}

	/**
	 * The placement elements of the given VEs; VEs the placement does not place are skipped.
	 */
	public static Set<PlacementElement> getPELsOfVEIDs(Placement pl, Set<VirtualEntityID> veIDs) {
		Set<PlacementElement> retSet = new HashSet<PlacementElement>();
		for (VirtualEntityID veID : veIDs) {
			PlacementElement pel = pl.getVEPlacementElement(veID);
			if (pel != null) {
				retSet.add(pel);
			}
		}
		return retSet;
	}

	/**
	 * The PEs that hold at least one shadow VE in the placement.
	 */
	public static Set<PhysicalEntityID> shadowPEsOfPlacement(ResilientPlacement pl) {
		Set<PhysicalEntityID> retSet = new HashSet<PhysicalEntityID>();
		for (PlacementElement pel : pl.getPlacementElements()) {
			if (ShadowVEImpl.isShadow(pel.getVEID())) {
				retSet.add(pel.getPEID());
			}
		}
		return retSet;
	}

	// Comparisons

	/**
	 * Equality of two placement elements as the elements define it (same VE on the same PE; the
	 * planners' switchPEL refuses to switch such elements). Two nulls (a VE unplaced on both
	 * sides) are equal; a null and an element are not.
	 */
	public static boolean placementElementEquals(PlacementElement pel1, PlacementElement pel2) {
		return Objects.equals(pel1, pel2);
	}

	/**
	 * Whether every VE placed in either placement has equal elements in both (see
	 * placementElementEquals).
	 */
	public static boolean placementEquals(Placement pl1, Placement pl2) {
		return placementEquals(pl1, pl2, null);
	}

	/**
	 * As placementEquals, ignoring the VEs of ignoredVEIDs (which may be null).
	 */
	public static boolean placementEquals(Placement pl1, Placement pl2, Set<VirtualEntityID> ignoredVEIDs) {
		Set<VirtualEntityID> veIDs = new HashSet<VirtualEntityID>(pl1.getPlacedVEIDs());
		veIDs.addAll(pl2.getPlacedVEIDs());
		if (ignoredVEIDs != null) {
			veIDs.removeAll(ignoredVEIDs);
		}
		for (VirtualEntityID veID : veIDs) {
			if (!placementElementEquals(pl1.getVEPlacementElement(veID), pl2.getVEPlacementElement(veID))) {
				return false;
			}
		}
		return true;
	}

	// Printable forms

	public static String placementElementToString(PlacementElement pel) {
		if (pel == null) {
			return "null";
		}
		return "VE " + pel.getVEID() + " on PE " + pel.getPEID() + " allocation=" + pel.getAllocation();
	}

	public static String physicalEntityToString(PhysicalEntity pe) {
		if (pe == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("PE ").append(pe.getID()).append(" capacity=").append(pe.getTotalCapacity());
		appendProperties(sb, pe);
		return sb.toString();
	}

	/**
	 * One line per PE that holds elements, PEs and VEs in the order of their ID strings, each VE
	 * with its allocation.
	 */
	public static String placementToString(Placement pl) {
		if (pl == null) {
			return "null\n";
		}
		Map<String, List<PlacementElement>> byPE = new TreeMap<String, List<PlacementElement>>();
		for (PlacementElement pel : pl.getPlacementElements()) {
			String key = String.valueOf(pel.getPEID());
			List<PlacementElement> pels = byPE.get(key);
			if (pels == null) {
				pels = new ArrayList<PlacementElement>();
				byPE.put(key, pels);
			}
			pels.add(pel);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<PlacementElement>> entry : byPE.entrySet()) {
			List<PlacementElement> pels = entry.getValue();
			pels.sort(Comparator.comparing((PlacementElement pel) -> String.valueOf(pel.getVEID())));
			sb.append("PE ").append(entry.getKey()).append(":");
			for (PlacementElement pel : pels) {
				sb.append(" ").append(pel.getVEID()).append(pel.getAllocation() == null ? "" : "(" + pel.getAllocation() + ")");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * The environment's placement, then the VEs of the environment that it leaves unplaced.
	 */
	public static String placementToString(Environment env) {
		Placement pl = env.getPlacement();
		StringBuilder sb = new StringBuilder(placementToString(pl));
		if (pl != null) {
			Set<VirtualEntityID> unplaced = PlacementChecker.findNotPlaced(env);
			if (!unplaced.isEmpty()) {
				sb.append("Unplaced VEs:");
				for (VirtualEntityID veID : unplaced) {
					sb.append(" ").append(veID);
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Name, PEs, VE groups with their members, VEs, and the placement.
	 */
	public static String environmentToString(Environment env) {
		StringBuilder sb = new StringBuilder();
		sb.append("Environment ").append(env.getEnvironmentName()).append("\n");
		PhysicalConfiguration pc = env.getPhysicalConfiguration();
		if (pc != null) {
			sb.append("Physical entities:\n");
			for (PhysicalEntity pe : sortedByID(pc.getAllPEs())) {
				sb.append("  ").append(physicalEntityToString(pe)).append("\n");
			}
		}
		VirtualConfiguration vc = env.getVirtualConfiguration();
		if (vc != null) {
			sb.append("Virtual entity groups:\n");
			for (VirtualEntityGroup veg : sortedByID(vc.getVEGroups())) {
				sb.append("  VEG ").append(veg.getID()).append(" members:");
				for (VirtualEntity ve : sortedByID(veg.getVirtualEntities())) {
					sb.append(" ").append(ve.getID());
				}
				sb.append("\n");
			}
			sb.append("Virtual entities:\n");
			for (VirtualEntity ve : sortedByID(vc.getAllVEs())) {
				sb.append("  VE ").append(ve.getID()).append(" group=").append(ve.getContainingGroupID())
						.append(" priority=").append(ve.getPriority());
				appendProperties(sb, ve);
				sb.append("\n");
			}
		}
		sb.append("Placement:\n");
		if (vc != null) {
			sb.append(placementToString(env));
		} else {
			sb.append(placementToString(env.getPlacement()));
		}
		return sb.toString();
	}

	private static <E extends EnvironmentElement> List<E> sortedByID(Collection<E> elements) {
		List<E> retList = new ArrayList<E>();
		if (elements != null) {
			retList.addAll(elements);
			retList.sort(Comparator.comparing((E e) -> String.valueOf(e.getID())));
		}
		return retList;
	}

	private static void appendProperties(StringBuilder sb, EnvironmentElement ee) {
		Set<String> propNames = ee.getPropertyNames();
		if (propNames == null || propNames.isEmpty()) {
			return;
		}
		Map<String, String> props = new TreeMap<String, String>();
		for (String propName : propNames) {
			props.put(propName, ee.getProperty(propName));
		}
		sb.append(" properties=").append(props);
	}
}

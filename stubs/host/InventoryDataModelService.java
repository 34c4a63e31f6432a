// Stand-in for the host platform's data-model service: it reads an inventory file and hands out a
// fresh EnsembleInfo built from it on every call, holding what exists.
package host;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.datamodel.pubint.IDataModelService;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.ensemble.common.exceptions.InvalidEnsembleIdException;
import com.ibm.ensemble.common.nbb.pubint.IPlacementService.VsOperationalState;
import com.ibm.ensemble.datamodel.util.pubint.EnsembleInfo;
import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSCInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The inventory file holds one item a line; '#' starts a comment. Values are given as key=value
 * after the ids:
 * <pre>
 * ensemble E1 [type=P]
 * host H1 cpu=16000 memory=65536 vcpu=32 [cores=16] [strength=1000] [other resource type=value]
 * vsc WEB
 * server WEB1 vsc=WEB [host=H1] cpu=2000 memory=4096 vcpu=2 [state=VSC_STATE_STOPPED] [encapsulated=false] [priority=1]
 * anti-collocate S1 S2 ...      collocate S1 S2 ...      may-not-locate HOST S1 S2 ...      resilient S1 ...
 * </pre>
 * The ensemble type is P unless given; a host's strength (the CPU of one core) is its cpu divided by
 * its cores (1 unless given). A VSC exists, and is in the data model, when one of its servers names
 * a host; a VSC none of whose servers names a host is a deployment request: it stays out of the data
 * model, and the host hands it to the deployment (getVSCInfo). A line that names a host or server the
 * file does not hold is refused. The advice lines are read by InventoryAdvisor: a line speaks of the
 * servers that exist and, for a deployment, of those being deployed; it leaves out the others it
 * names, and a line left with none is not handed in.
 */
public class InventoryDataModelService implements IDataModelService {

	/** The advice lines, which name servers (may-not-locate first names a host). */
	private static final List<String> ADVICE = Arrays.asList("anti-collocate", "collocate", "may-not-locate", "resilient");

	private final File _file;

	public InventoryDataModelService(File file) {
		_file = file;
	}

	/** Each line split into words, comments and blank lines left out. */
	public List<String[]> lines() throws DataModelException {
		List<String[]> lines = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(_file.toPath())) {
				line = line.replaceAll("#.*", "").trim();
				if (!line.isEmpty()) lines.add(line.split("\\s+"));
			}
		} catch (IOException e) {
			throw new DataModelException("Cannot read the inventory " + _file, e);
		}
		Set<String> hosts = new HashSet<String>();
		Set<String> servers = new HashSet<String>();
		for (String[] words : lines) {
			if (words[0].equals("host")) hosts.add(words[1]);
			if (words[0].equals("server")) servers.add(words[1]);
		}
		for (String[] words : lines) {
			boolean mayNotLocate = words[0].equals("may-not-locate");
			String host = mayNotLocate ? words[1] : values(words).get("host");
			if (host != null && !hosts.contains(host)) throw unknown("host", host, words);
			for (int i = mayNotLocate ? 2 : 1; ADVICE.contains(words[0]) && i < words.length; i++) {
				if (!servers.contains(words[i])) throw unknown("server", words[i], words);
			}
		}
		return lines;
	}

	private DataModelException unknown(String kind, String id, String[] words) {
		return new DataModelException("The inventory " + _file + " holds no " + kind + " " + id + ", named in the line: "
				+ String.join(" ", words));
	}

	/** The key=value words of a line. */
	public static Map<String, String> values(String[] words) {
		Map<String, String> values = new HashMap<String, String>();
		for (String word : words) {
			int eq = word.indexOf('=');
			if (eq > 0) values.put(word.substring(0, eq), word.substring(eq + 1));
		}
		return values;
	}

	private static long number(Map<String, String> values, String key, long dflt) {
		return values.containsKey(key) ? Long.parseLong(values.get(key)) : dflt;
	}

	public String getEnsembleId() throws DataModelException {
		for (String[] words : lines()) {
			if (words[0].equals("ensemble")) return words[1];
		}
		throw new DataModelException("The inventory " + _file + " names no ensemble");
	}

	public EnsembleInfo getEnsembleInfo(IJobContext jobContext, String ensembleId, boolean copy)
			throws DataModelException, InvalidEnsembleIdException {
		if (!getEnsembleId().equals(ensembleId)) throw new InvalidEnsembleIdException("Unknown ensemble " + ensembleId);
		EnsembleInfo.EnsembleType type = EnsembleInfo.EnsembleType.P;
		List<HSInfo> hosts = new ArrayList<HSInfo>();
		for (String[] words : lines()) {
			Map<String, String> v = values(words);
			if (words[0].equals("ensemble") && v.containsKey("type")) type = EnsembleInfo.EnsembleType.valueOf(v.get("type"));
			if (!words[0].equals("host")) continue;
			List<ResourceValues.ResourceValue<Long>> capacity = new ArrayList<ResourceValues.ResourceValue<Long>>();
			for (ResourceType rt : ResourceType.values()) {
				capacity.add(new ResourceValues.ResourceValue<Long>(rt, number(v, rt.name().toLowerCase(), 0)));
			}
			long cores = number(v, "cores", 1);
			hosts.add(new HSInfo(words[1], new ResourceValues(capacity), cores, number(v, "strength", number(v, "cpu", 0) / cores)));
		}
		Set<String> existing = new HashSet<String>();
		Map<String, VSCInfo> vscs = vscs(existing);
		vscs.keySet().retainAll(existing);
		return new EnsembleInfo(ensembleId, type, hosts, vscs.values());
	}

	/**
	 * The VSC vscId with its servers, as the file states it, for the host to hand to a deployment;
	 * null when the file has no such VSC.
	 */
	public VSCInfo getVSCInfo(String vscId) throws DataModelException {
		return vscs(new HashSet<String>()).get(vscId);
	}

	/** Every VSC of the file with its servers; existing receives the ids of those one of whose servers names a host. */
	private Map<String, VSCInfo> vscs(Set<String> existing) throws DataModelException {
		Map<String, VSCInfo> vscs = new LinkedHashMap<String, VSCInfo>();
		for (String[] words : lines()) {
			Map<String, String> v = values(words);
			if (words[0].equals("vsc")) vscs.put(words[1], new VSCInfo(words[1]));
			if (!words[0].equals("server")) continue;
			VSCInfo vsc = vscs.get(v.get("vsc"));
			if (vsc == null) throw new DataModelException("Server " + words[1] + " names no known vsc");
			if (v.containsKey("host")) existing.add(vsc.getId());
			vsc.addVS(new VSInfo(words[1], v.get("vsc"), (int) number(v, "priority", 1),
					!"false".equals(v.get("encapsulated")), v.get("host"),
					VsOperationalState.valueOf(v.getOrDefault("state", "VSC_STATE_STARTED")),
					number(v, "cpu", 0), number(v, "memory", 0), number(v, "virtual_memory", 0),
					number(v, "vcpu", 1), number(v, "core_percent", 0), false, null, null, null, null, null, null));
		}
		return vscs;
	}
}

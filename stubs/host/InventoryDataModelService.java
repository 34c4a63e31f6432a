// Stand-in for the host platform's data-model service: it reads an inventory file and hands out a
// fresh EnsembleInfo built from it on every call.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * The advice lines are read by InventoryAdvisor.
 */
public class InventoryDataModelService implements IDataModelService {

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
		return lines;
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
		EnsembleInfo.EnsembleType type = null;
		List<HSInfo> hosts = new ArrayList<HSInfo>();
		Map<String, VSCInfo> vscs = new LinkedHashMap<String, VSCInfo>();
		for (String[] words : lines()) {
			Map<String, String> v = values(words);
			switch (words[0]) {
			case "ensemble":
				if (v.containsKey("type")) type = EnsembleInfo.EnsembleType.valueOf(v.get("type"));
				break;
			case "host":
				List<ResourceValues.ResourceValue<Long>> capacity = new ArrayList<ResourceValues.ResourceValue<Long>>();
				for (ResourceType rt : ResourceType.values()) {
					capacity.add(new ResourceValues.ResourceValue<Long>(rt, number(v, rt.name().toLowerCase(), 0)));
				}
				hosts.add(new HSInfo(words[1], new ResourceValues(capacity), number(v, "cores", 1), number(v, "strength", 1)));
				break;
			case "vsc":
				vscs.put(words[1], new VSCInfo(words[1]));
				break;
			case "server":
				VSCInfo vsc = vscs.get(v.get("vsc"));
				if (vsc == null) throw new DataModelException("Server " + words[1] + " names no known vsc");
				vsc.addVS(new VSInfo(words[1], v.get("vsc"), (int) number(v, "priority", 1),
						!"false".equals(v.get("encapsulated")), v.get("host"),
						VsOperationalState.valueOf(v.getOrDefault("state", "VSC_STATE_STARTED")),
						number(v, "cpu", 0), number(v, "memory", 0), number(v, "virtual_memory", 0),
						number(v, "vcpu", 1), number(v, "core_percent", 0), false, null, null, null, null, null, null));
				break;
			default:
				break;
			}
		}
		return new EnsembleInfo(ensembleId, type, hosts, vscs.values());
	}
}

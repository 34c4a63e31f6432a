// Stand-in for the host platform's job: an id, a name and the properties the program reads and sets.
package host;

import com.ibm.avsm.planning.iface.IJob;

import java.util.EnumMap;
import java.util.Map;

public class HostJob implements IJob {

	private final long _id;
	private final String _name;
	private final Map<Property, Object> _properties = new EnumMap<Property, Object>(Property.class);

	public HostJob(long id, String name, String ensembleId) {
		_id = id;
		_name = name;
		_properties.put(Property.ENSEMBLE_ID, ensembleId);
	}

	public long getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public Object getProperty(Property key) {
		return _properties.get(key);
	}

	public void setProperty(Property key, Object value) {
		_properties.put(key, value);
	}
}

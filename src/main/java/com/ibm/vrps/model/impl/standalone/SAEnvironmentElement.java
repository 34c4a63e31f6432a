/*
 * Base for configuration elements: it keeps an ID and a private map of string properties, copied
 * on construction so that later changes to the caller's map or element do not reach it. Lookups of
 * unknown property names return null, and getPropertyNames returns a fresh copy of the key set.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.EnvironmentElement;
import com.ibm.vrps.iface.GeneralID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SAEnvironmentElement implements EnvironmentElement {
	protected GeneralID _id;
	protected Map<String, String> _propMap;
	
	protected SAEnvironmentElement(GeneralID id, Map<String, String> propMap) {
		_id = id;
		// A null map gives an empty property set rather than a null field.
		if (propMap == null) {
			_propMap = new HashMap<String, String>();
		} else {
			_propMap = new HashMap<String, String>(propMap);
		}
	}
	
	protected SAEnvironmentElement(EnvironmentElement ee) {
		_id = ee.getID();
		_propMap = copyPropMap(ee);
	}
	
	protected Map<String, String> copyPropMap(EnvironmentElement ee) {
		Map<String, String> retMap = new HashMap<String, String>();
		Set<String> propNames = ee.getPropertyNames();
		for (String propName : propNames) {
			retMap.put(propName, ee.getProperty(propName));
		}
		return retMap;
	}

	public GeneralID getID() {
		return _id;
	}
	
	public String getProperty(String propName) {
		return _propMap.get(propName);
	}
	
	public Set<String> getPropertyNames() {
		return new HashSet<String>(_propMap.keySet());
	}
	
	public String toString() {
		return " ID=" + _id.toString();
	}
}

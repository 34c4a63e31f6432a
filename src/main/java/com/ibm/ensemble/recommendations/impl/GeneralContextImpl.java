package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.GeneralContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A context type with a mutable map of string values. There is no setter, so callers fill the map
 * through getValues().
 */
public class GeneralContextImpl implements GeneralContext
{

	private ContextType _type = null;
	private Map<String, String>		_value = null;

	public GeneralContextImpl(ContextType type)
	{
		_type = type;
		_value = new HashMap();
	}
	
	/**
	 * Defines the type of the context.
	 * @return the ContextType
	 */
	public ContextType getType()
	{
		return _type;
	}

	/**
	 * For each context type that is has a String value that is used to define the location.
	 * @return value that is set for the context type.
	 */
	@Override
	public Map<String,String> getValues()
	{
		// Returns the live map, not a copy.
		return _value;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("Context type: ");
		
		buf.append(_type).append("\n");
		buf.append("values= ").append(_value).append("\n");
		
		return buf.toString();
	}

}

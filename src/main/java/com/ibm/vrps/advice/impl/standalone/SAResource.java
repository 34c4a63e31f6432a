package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.Resource;
import com.ibm.vrps.iface.ResourceType;

/**
 * An amount of one resource type.
 */
public class SAResource implements Resource {
	private final ResourceType _type;
	private final Long _value;

	/**
	 * @param valueType the class the amounts of the type have; the value must be one
	 */
	public SAResource(ResourceType type, Class<?> valueType, Long value) {
		if (value != null && !valueType.isInstance(value)) {
			throw new IllegalArgumentException("A " + type + " amount must be a " + valueType.getName() + ": " + value);
		}
		_type = type;
		_value = value;
	}

	/**
	 * Copies the type and amount of the given resource.
	 */
	public SAResource(Resource resource) {
		_type = resource.getType();
		_value = resource.getValue();
	}

	@Override
	public ResourceType getType() {
		return _type;
	}

	@Override
	public Long getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return _type + "=" + _value;
	}
}

package com.ibm.vrps.iface;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * One amount per resource type. An amount may be unset (null); arithmetic and comparisons count
 * an unset amount as 0, and an amount stays unset only when every operand leaves it unset.
 * Amounts at or above the infinite value count as infinite: adding to them or subtracting from
 * them leaves them infinite.
 * <p>
 * All operations return a new object and leave their operands unchanged, except
 * {@link #getMissingGap()}, which changes this object.
 */
public class ResourceValues {

	/** Stands for an unbounded amount; small enough that a hundred times it fits in a long. */
	private static final long INFINITE_VALUE = 1000000000000000L;

	public static final ResourceValues ZERO_RV = new ResourceValues(0L);

	public static final ResourceValues INFINITE_RV = new ResourceValues(INFINITE_VALUE);

	/**
	 * An amount of one resource type, used to build a {@link ResourceValues}.
	 */
	public static class ResourceValue<T> {
		private final ResourceType _type;
		private final T _value;

		public ResourceValue(ResourceType type, T value) {
			_type = type;
			_value = value;
		}
	}

	private final Map<ResourceType, Long> _values = new EnumMap<ResourceType, Long>(ResourceType.class);

	/**
	 * Every amount is 0.
	 */
	public ResourceValues() {
		this(0L);
	}

	/**
	 * Every amount is the given value; null leaves every amount unset.
	 */
	public ResourceValues(Long value) {
		for (ResourceType type : ResourceType.values()) {
			_values.put(type, value);
		}
	}

	public ResourceValues(ResourceValues other) {
		_values.putAll(other._values);
	}

	/**
	 * The given amounts; types not given are 0. A later entry of the same type replaces an
	 * earlier one.
	 */
	public ResourceValues(Collection<ResourceValue<Long>> resources) {
		this(0L);
		for (ResourceValue<Long> resource : resources) {
			_values.put(resource._type, resource._value);
		}
	}

	/**
	 * @return the amount of the type, or null when it is unset
	 */
	public Long getValue(ResourceType type) {
		return _values.get(type);
	}

	/**
	 * @return a copy with the amount of the type replaced
	 */
	public ResourceValues setValue(ResourceType type, Long value) {
		ResourceValues result = new ResourceValues(this);
		result._values.put(type, value);
		return result;
	}

	public ResourceValues add(ResourceValues other) {
		ResourceValues result = new ResourceValues(this);
		for (ResourceType type : ResourceType.values()) {
			result._values.put(type, sum(_values.get(type), other._values.get(type)));
		}
		return result;
	}

	public ResourceValues subtract(ResourceValues other) {
		ResourceValues result = new ResourceValues(this);
		for (ResourceType type : ResourceType.values()) {
			result._values.put(type, difference(_values.get(type), other._values.get(type)));
		}
		return result;
	}

	/**
	 * @return a copy with the resource's amount added to its type
	 * @throws NoSuchFieldException when the resource names no type
	 */
	public ResourceValues addResource(Resource resource) throws NoSuchFieldException {
		ResourceType type = typeOf(resource);
		return setValue(type, sum(_values.get(type), resource.getValue()));
	}

	/**
	 * @return a copy with the resource's amount subtracted from its type
	 * @throws NoSuchFieldException when the resource names no type
	 */
	public ResourceValues substractResource(Resource resource) throws NoSuchFieldException {
		ResourceType type = typeOf(resource);
		return setValue(type, difference(_values.get(type), resource.getValue()));
	}

	/**
	 * @return for each type the larger of the two amounts
	 */
	public ResourceValues augmentToFit(ResourceValues other) {
		ResourceValues result = new ResourceValues(this);
		for (ResourceType type : ResourceType.values()) {
			result._values.put(type, max(_values.get(type), other._values.get(type)));
		}
		return result;
	}

	/**
	 * @return a copy whose amount of the resource's type is at least the resource's amount
	 */
	public ResourceValues augmentToFit(Resource resource) {
		ResourceType type = resource.getType();
		return setValue(type, max(_values.get(type), resource.getValue()));
	}

	/**
	 * @return a copy with each amount multiplied by the percentage of the same type in percent;
	 *         fractions are rounded up when roundUp is set, else dropped
	 */
	public ResourceValues multiplyAsPercent(ResourceValues percent, boolean roundUp) {
		ResourceValues result = new ResourceValues(this);
		for (ResourceType type : ResourceType.values()) {
			Long value = _values.get(type);
			if (value == null || isInfinite(value)) {
				continue;
			}
			long product = value * amount(percent._values.get(type));
			long scaled = product / 100;
			if (roundUp && product % 100 > 0) {
				scaled++;
			}
			result._values.put(type, scaled);
		}
		return result;
	}

	/**
	 * @return true when no amount is lower than the amount of the same type in other
	 */
	public boolean noLowerThan(ResourceValues other) {
		for (ResourceType type : ResourceType.values()) {
			if (amount(_values.get(type)) < amount(other._values.get(type))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when no amount is lower than in other and at least one is higher
	 */
	public boolean higherThan(ResourceValues other) {
		return noLowerThan(other) && !equals(other);
	}

	/**
	 * @return true when no amount is negative
	 */
	public boolean noNegative() {
		for (Long value : _values.values()) {
			if (amount(value) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns these values, read as free capacity, into what is missing: each negative amount
	 * becomes its magnitude and every other amount becomes 0. For example, CPU -3 and MEMORY 5
	 * become CPU 3 and MEMORY 0.
	 * 
	 * @return this object
	 */
	public ResourceValues getMissingGap() {
		for (ResourceType type : ResourceType.values()) {
			long value = amount(_values.get(type));
			_values.put(type, value < 0 ? -value : 0L);
		}
		return this;
	}

	/**
	 * Equal when every amount is equal, an unset amount counting as 0.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResourceValues)) {
			return false;
		}
		ResourceValues other = (ResourceValues) o;
		for (ResourceType type : ResourceType.values()) {
			if (amount(_values.get(type)) != amount(other._values.get(type))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (ResourceType type : ResourceType.values()) {
			hash = 31 * hash + Long.hashCode(amount(_values.get(type)));
		}
		return hash;
	}

	@Override
	public String toString() {
		return _values.toString();
	}

	private static ResourceType typeOf(Resource resource) throws NoSuchFieldException {
		if (resource.getType() == null) {
			throw new NoSuchFieldException("Resource without a type: " + resource);
		}
		return resource.getType();
	}

	private static long amount(Long value) {
		return value == null ? 0L : value.longValue();
	}

	private static boolean isInfinite(long value) {
		return value >= INFINITE_VALUE;
	}

	private static Long sum(Long a, Long b) {
		if (a == null && b == null) {
			return null;
		}
		long x = amount(a);
		long y = amount(b);
		if (isInfinite(x) || isInfinite(y)) {
			return INFINITE_VALUE;
		}
		return x + y;
	}

	private static Long difference(Long a, Long b) {
		if (a == null && b == null) {
			return null;
		}
		long x = amount(a);
		if (isInfinite(x)) {
			return INFINITE_VALUE;
		}
		return x - amount(b);
	}

	private static Long max(Long a, Long b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return Math.max(a, b);
	}
}

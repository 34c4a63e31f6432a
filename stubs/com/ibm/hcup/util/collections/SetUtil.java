// Stand-in for the outside utility library's SetUtil: the members this program calls.
package com.ibm.hcup.util.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Set helpers. Every set returned is a new, modifiable HashSet.
 */
public class SetUtil {

	public static final String DEFAULT_DELIMITER = ", ";

	/**
	 * The given elements as a set of the given element type.
	 */
	@SafeVarargs
	public static <T> Set<T> setOf(Class<T> elementType, T... elements) {
		Set<T> retSet = new HashSet<T>();
		if (elements != null) {
			for (T element : elements) {
				retSet.add(elementType.cast(element));
			}
		}
		return retSet;
	}

	/**
	 * A set holding just the given element.
	 */
	public static <T> Set<T> createSetContaining(T element) {
		Set<T> retSet = new HashSet<T>();
		retSet.add(element);
		return retSet;
	}

	/**
	 * The elements in either set; a null set counts as empty.
	 */
	public static <T> Set<T> setUnion(Set<? extends T> first, Set<? extends T> second) {
		Set<T> retSet = new HashSet<T>();
		if (first != null) {
			retSet.addAll(first);
		}
		if (second != null) {
			retSet.addAll(second);
		}
		return retSet;
	}

	/**
	 * The elements in both sets; a null set counts as empty.
	 */
	public static <T> Set<T> setIntersection(Set<? extends T> first, Set<? extends T> second) {
		Set<T> retSet = new HashSet<T>();
		if (first != null && second != null) {
			retSet.addAll(first);
			retSet.retainAll(second);
		}
		return retSet;
	}

	/**
	 * The elements' strings joined by ", ".
	 */
	public static String stringify(Collection<?> coll) {
		return stringify(coll, DEFAULT_DELIMITER);
	}

	/**
	 * The elements' strings, in iteration order, joined by the delimiter. A null collection gives
	 * "null".
	 */
	public static String stringify(Collection<?> coll, String delimiter) {
		if (coll == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = coll.iterator(); it.hasNext();) {
			sb.append(String.valueOf(it.next()));
			if (it.hasNext()) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}
}

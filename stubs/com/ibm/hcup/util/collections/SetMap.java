// Stand-in for the outside utility library's SetMap: the members this program calls.
package com.ibm.hcup.util.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a set of values. get gives null for a key that has no set.
 */
public interface SetMap<K, V> extends Map<K, Set<V>> {

	/**
	 * Adds the value to the key's set, creating the set when needed.
	 * @return true if the set changed
	 */
	boolean setAdd(K key, V value);

	/**
	 * Adds the values to the key's set, creating the set when needed.
	 * @return true if the set changed
	 */
	boolean setAddAll(K key, Collection<? extends V> values);

	/**
	 * Removes the value from the key's set, if there is one.
	 * @return true if the set changed
	 */
	boolean setRemove(K key, V value);
}

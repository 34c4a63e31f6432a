// Stand-in for the outside utility library's GenericSetMap: the members this program calls.
package com.ibm.hcup.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * SetMap kept in a HashMap. The sets it creates itself are HashSets (or TreeSets with sorted
 * values); sets given to put are stored as they are.
 */
public class GenericSetMap<K, V> extends java.util.AbstractMap<K, Set<V>> implements SetMap<K, V> {

	private final Map<K, Set<V>> _map;
	private final boolean _removeEmptySets;
	private final boolean _sortedValues;

	/**
	 * Unsorted keys and values; a key whose set becomes empty stays mapped to the empty set.
	 */
	public GenericSetMap() {
		this(false, false, false);
	}

	/**
	 * @param sortedKeys not used: the program sorts no keys
	 * @param removeEmptySets a key is dropped once setRemove empties its set, so containsKey tells
	 *            whether the key still has values
	 * @param sortedValues sets created by setAdd/setAddAll keep their values in natural order
	 *            (they must be Comparable)
	 */
	public GenericSetMap(boolean sortedKeys, boolean removeEmptySets, boolean sortedValues) {
		_map = new HashMap<K, Set<V>>();
		_removeEmptySets = removeEmptySets;
		_sortedValues = sortedValues;
	}

	private Set<V> getOrCreate(K key) {
		Set<V> s = _map.get(key);
		if (s == null) {
			s = _sortedValues ? new TreeSet<V>() : new HashSet<V>();
			_map.put(key, s);
		}
		return s;
	}

	public boolean setAdd(K key, V value) {
		return getOrCreate(key).add(value);
	}

	public boolean setAddAll(K key, Collection<? extends V> values) {
		return getOrCreate(key).addAll(values);
	}

	public boolean setRemove(K key, V value) {
		Set<V> s = _map.get(key);
		if (s == null) {
			return false;
		}
		boolean changed = s.remove(value);
		if (_removeEmptySets && s.isEmpty()) {
			_map.remove(key);
		}
		return changed;
	}

	@Override
	public Set<V> get(Object key) {
		return _map.get(key);
	}

	@Override
	public Set<V> put(K key, Set<V> value) {
		return _map.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	@Override
	public Set<K> keySet() {
		return _map.keySet();
	}

	@Override
	public Set<Map.Entry<K, Set<V>>> entrySet() {
		return _map.entrySet();
	}
}

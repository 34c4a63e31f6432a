// Stand-in for the outside utility library's AncestorMatcher: the members this program calls.
package com.ibm.hcup.util.reflect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds which of a fixed collection of candidate types a class descends from.
 */
public class AncestorMatcher {

	private final List<Class> _candidates;

	public AncestorMatcher(Collection<Class> candidates) {
		_candidates = new ArrayList<Class>(candidates);
	}

	/**
	 * The candidate interfaces that the class implements, directly or through its superclasses
	 * and superinterfaces, the most specific first: a candidate always precedes the candidates it
	 * extends, and otherwise nearer ancestors precede farther ones. The program asks for this
	 * order alone (finestFirst true).
	 */
	public Set<Class> getMatchingInterfaces(Class clazz, boolean finestFirst) {
		Map<Class, Integer> distances = ancestorDistances(clazz);
		List<Class> matches = new ArrayList<Class>();
		for (Class candidate : _candidates) {
			if (candidate.isInterface() && distances.containsKey(candidate)) {
				matches.add(candidate);
			}
		}
		List<Class> ordered = new ArrayList<Class>();
		while (!matches.isEmpty()) {
			Class best = null;
			for (Class c : matches) {
				if (hasSubtypeAmong(c, matches)) {
					continue;
				}
				if (best == null || distances.get(c) < distances.get(best)) {
					best = c;
				}
			}
			matches.remove(best);
			ordered.add(best);
		}
		return new LinkedHashSet<Class>(ordered);
	}

	private static boolean hasSubtypeAmong(Class c, List<Class> others) {
		for (Class other : others) {
			if (other != c && c.isAssignableFrom(other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Breadth-first over superclasses and interfaces: each ancestor (and the class itself, at 0)
	 * with its shortest distance from the class.
	 */
	private static Map<Class, Integer> ancestorDistances(Class clazz) {
		Map<Class, Integer> distances = new HashMap<Class, Integer>();
		Deque<Class> queue = new ArrayDeque<Class>();
		distances.put(clazz, 0);
		queue.add(clazz);
		while (!queue.isEmpty()) {
			Class c = queue.poll();
			int next = distances.get(c) + 1;
			List<Class> parents = new ArrayList<Class>();
			if (c.getSuperclass() != null) {
				parents.add(c.getSuperclass());
			}
			for (Class i : c.getInterfaces()) {
				parents.add(i);
			}
			for (Class p : parents) {
				if (!distances.containsKey(p)) {
					distances.put(p, next);
					queue.add(p);
				}
			}
		}
		return distances;
	}
}

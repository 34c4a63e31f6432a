// Stand-in for the outside utility library's Pair: the members this program calls.
package com.ibm.hcup.util.collections.pair;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Two members, left and right. An UNORDERED pair equals the pair with its members swapped.
 */
public final class Pair<L, R> {

	public enum PairType {
		ORDERED, UNORDERED
	}

	private final PairType _type;
	private final L _left;
	private final R _right;

	public Pair(PairType type, L left, R right) {
		_type = type;
		_left = left;
		_right = right;
	}

	public L getLeft() {
		return _left;
	}

	public R getRight() {
		return _right;
	}

	/**
	 * Every pair of two distinct members of the set. UNORDERED gives each couple once, ORDERED
	 * gives it both ways round. A member is never paired with itself.
	 */
	public static <T> Set<Pair<T, T>> pairMembers(PairType type, Set<T> members) {
		Set<Pair<T, T>> retSet = new HashSet<Pair<T, T>>();
		for (T left : members) {
			for (T right : members) {
				if (!Objects.equals(left, right)) {
					retSet.add(new Pair<T, T>(type, left, right));
				}
			}
		}
		return retSet;
	}

	/**
	 * Every pair of a member of the left set with a member of the right set.
	 */
	public static <L, R> Set<Pair<L, R>> matchMembers(PairType type, Set<L> lefts, Set<R> rights) {
		Set<Pair<L, R>> retSet = new HashSet<Pair<L, R>>();
		for (L left : lefts) {
			for (R right : rights) {
				retSet.add(new Pair<L, R>(type, left, right));
			}
		}
		return retSet;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		if (_type != other._type) {
			return false;
		}
		if (Objects.equals(_left, other._left) && Objects.equals(_right, other._right)) {
			return true;
		}
		return _type == PairType.UNORDERED && Objects.equals(_left, other._right)
				&& Objects.equals(_right, other._left);
	}

	@Override
	public int hashCode() {
		int l = Objects.hashCode(_left);
		int r = Objects.hashCode(_right);
		// Symmetric for unordered pairs, so swapped pairs hash alike.
		return (_type == PairType.UNORDERED) ? (l + r) : (31 * l + r);
	}

	@Override
	public String toString() {
		return "(" + _left + ", " + _right + ")";
	}
}

// Stand-in for the outside utility library's SimpleReference: the members this program calls.
package com.ibm.hcup.util;

/**
 * Plain Reference holding one value, null until set.
 */
public class SimpleReference<T> implements Reference<T> {

	private T _target;

	public SimpleReference() {
	}

	public SimpleReference(T target) {
		_target = target;
	}

	public T getTarget() {
		return _target;
	}

	public void setTarget(T target) {
		_target = target;
	}

	public String toString() {
		return String.valueOf(_target);
	}
}

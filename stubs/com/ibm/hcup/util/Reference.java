// Stand-in for the outside utility library's Reference: the members this program calls.
package com.ibm.hcup.util;

/**
 * A mutable holder, used to hand a value back through a parameter.
 */
public interface Reference<T> {

	T getTarget();

	void setTarget(T target);
}

// Stand-in for the outside placement library's UtilityFunction: the members this program calls.
package com.ibm.ws.xd.placement.interfaces;

/**
 * A function giving the utility of a resource allocation. Advice elements carry it as given.
 */
public interface UtilityFunction {
}

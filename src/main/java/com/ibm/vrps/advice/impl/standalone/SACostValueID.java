/*
 * Pairs a general ID with an integer cost value, taken either from the two given parts or copied
 * from another CostValuedID.
 */
package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.CostValuedID;
import com.ibm.vrps.iface.GeneralID;

public class SACostValueID<T extends GeneralID> implements CostValuedID {

	private int _cost;
	private T _id;

	public SACostValueID(T id, int cost) {
		this._id = id;
		this._cost = cost;
	}

	public SACostValueID(CostValuedID cvid) {
		// The cast is unchecked, so an ID of another type surfaces only where it is later used as
		// T.
		this._id = (T) cvid.getID();
		this._cost = cvid.getCostValue();
	}

	public boolean equals(CostValuedID c) {
		return this._cost == c.getCostValue();
	}

	public int getCostValue() {
		return _cost;
	}

	public GeneralID getID() {
		return _id;
	}

}

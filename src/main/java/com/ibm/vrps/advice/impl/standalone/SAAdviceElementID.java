package com.ibm.vrps.advice.impl.standalone;

import com.ibm.vrps.iface.AdviceElementID;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An advice element id drawn from a process-wide sequence, so every created id is unique.
 */
public class SAAdviceElementID implements AdviceElementID {

	private static final AtomicLong sNEXT = new AtomicLong();

	private final long _id;

	private SAAdviceElementID(long id) {
		_id = id;
	}

	public static AdviceElementID createAdviceElementID() {
		return new SAAdviceElementID(sNEXT.incrementAndGet());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SAAdviceElementID && ((SAAdviceElementID) o)._id == _id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_id);
	}

	@Override
	public String toString() {
		return "AE" + _id;
	}
}

/*
 * Holds the violated advice element that a hard or soft violation reports, and answers the
 * entity-ID queries by delegating to that element. Both constructors end in the two-argument one,
 * which rejects a null element, so equality, hashing, toString and the ID getters can rely on the
 * element being present.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.avsm.planning.iface.AdviceElementViolation;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.AdviceUtil;

import java.util.Set;

/**
 * Standalone class used to implement the two AdviceElement violation interfaces:
 * AdviceElementHardViolation and AdviceElementSoftViolation.
 * 
 */
abstract public class SAAdviceElementViolation implements AdviceElementViolation {

	private AdviceElement violatedAdviceElement;
	private Exception associatedException = null;

	public SAAdviceElementViolation(AdviceElement vae) {
		this(vae, null);
	}
	
	/**
	 * Two violations are equal only when they have the same concrete class and wrap equal
	 * elements, so a hard and a soft violation of the same element stay distinct.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SAAdviceElementViolation other = (SAAdviceElementViolation) obj;
		if (violatedAdviceElement == null) {
			if (other.violatedAdviceElement != null)
				return false;
		} else if (!violatedAdviceElement.equals(other.violatedAdviceElement))
			return false;
		return true;
	}

	/**
	 * Uses only the element's hash, which keeps it consistent with equals; the constructor's null
	 * check keeps this from throwing.
	 */
	@Override
	public int hashCode() {
		return violatedAdviceElement.hashCode();
	}

	public SAAdviceElementViolation(AdviceElement vae, Exception e) {
		if (vae == null) {
			throw new RuntimeException(
					"SAAdviceElementViolation got a null AdviceElement reference!");
		} 
		violatedAdviceElement = vae;
		associatedException = e;
	}

	/**
	 * Return a reference to the violated AdviceAlement. Note that neither the PhysicalEntityID nor
	 * the VirtualEntityID references from the AE are duplicated or cloned.
	 */
	public AdviceElement getViolatedAdviceElement() {
		return violatedAdviceElement;
	}

	public String toString() {
		return "\nAE Violation for " + AdviceUtil.toString(violatedAdviceElement);
	}

	public Set<PhysicalEntityID> getPhysicalEntityIDs() {
		return violatedAdviceElement.getPhysicalEntityIDs();
	}

	@Override
	public Set<VirtualEntityID> getVirtualEntityIDs() {
		return violatedAdviceElement.getVirtualEntityIDs();
	}
}

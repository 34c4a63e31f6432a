/*
 * Shadow exception that can carry a physical and a virtual entity ID; the two-ID constructor
 * records both and writes them into the message, while the message constructors leave them null.
 */
package com.ibm.vrps.placement.ha.exceptions;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;

public class ShadowAntiLocationException extends ShadowException {
	
	private static final long serialVersionUID = -8337237628717364900L;
	private PhysicalEntityID associatedPid;
	private VirtualEntityID vid;

	public ShadowAntiLocationException(final String message) {
		super(message);
	}	
	
	public ShadowAntiLocationException(final String message, final Throwable cause) {
		super( message, cause);
	}

	public ShadowAntiLocationException(final PhysicalEntityID associatedPid, final VirtualEntityID vid) {
		super( "ShadowAntiLocationException peID=" + associatedPid +" veID=" + vid );     
		this.associatedPid = associatedPid;
		this.vid = vid;
	}

	/**
	 * Puts each non-null ID, with no separator, before the standard Throwable text; with the
	 * two-ID constructor the IDs appear here and again in the message.
	 */
	@Override
	public String toString() {
		return (associatedPid != null ? associatedPid.toString() : "")+ (vid != null ? vid
						.toString() : "")
				+ super.toString();
	}

}

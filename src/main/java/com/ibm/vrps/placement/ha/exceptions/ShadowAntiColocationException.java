/*
 * Shadow exception that can record the virtual entity named in its anti-collocation message; only
 * the single-ID constructor sets it, so getVid returns null after the message constructors.
 */
package com.ibm.vrps.placement.ha.exceptions;

import com.ibm.vrps.iface.VirtualEntityID;

public class ShadowAntiColocationException extends ShadowException {

	private static final long serialVersionUID = 9143885410027425868L;
	private VirtualEntityID vid;
	
	public VirtualEntityID getVid() {
		return vid;
	}

	public ShadowAntiColocationException(final String message) {
		super(message);
	}	
	
	public ShadowAntiColocationException(final String message, final Throwable cause) {
		super( message, cause);
	}

	public ShadowAntiColocationException(final VirtualEntityID vid) {
		super( "Exception caused by antiCollocation of " +vid);    
		this.vid = vid;
	}
}

/*
 * Turns virtual and physical entity IDs into prefixed strings ("VE-" or "PE-" followed by the ID's
 * toString) and parses such strings back, throwing IllegalArgumentException when the prefix
 * doesn't match the requested kind.
 */
package com.ibm.vrps.standalone.util;

import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

public class IDMapperUtil {

	public final static String PREFIX_DELIMITER = "-";
	public final static String VEID_PREFIX = "VE";
	public final static String PEID_PREFIX = "PE";
	
	public static String veIDtoStringID(VirtualEntityID veID){
		return VEID_PREFIX + PREFIX_DELIMITER + veID.toString();
	}
	
	public static String peIDtoStringID(PhysicalEntityID peID){
		return PEID_PREFIX + PREFIX_DELIMITER + peID.toString();
	}
	
	public static VirtualEntityID stringIDtoVEID(String id){
		// The limit of 2 splits only at the first delimiter, so "VE-a-b" yields "VE" and "a-b",
		// keeping dashes inside the ID.
		String[] tokens = id.split(PREFIX_DELIMITER, 2);
		if(tokens.length == 2 && tokens[0].equals(VEID_PREFIX))
			return EnvUtil.stringToVEID(tokens[1]);
		throw new IllegalArgumentException("The string: " + id + "does not contain a mapped VEID");
	}
	
	public static PhysicalEntityID stringIDtoPEID(String id){
		String[] tokens = id.split(PREFIX_DELIMITER, 2);
		if(tokens.length == 2 && tokens[0].equals(PEID_PREFIX))
			return EnvUtil.stringToPEID(tokens[1]);
		throw new IllegalArgumentException("The string: " + id + "does not contain a mapped PEID");
	}
}

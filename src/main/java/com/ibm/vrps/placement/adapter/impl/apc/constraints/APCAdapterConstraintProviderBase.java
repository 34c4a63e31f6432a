/*
 * Shared base for the APC adapter constraint providers. It keeps the provider name and the
 * environment and advice repository passed in, answers getName, gives empty bodies to the
 * lifecycle and replay-dump callbacks, and converts APC names to VRPS entity IDs. Subclasses read
 * _ar while building their lookup tables and log through the shared static logger.
 */
package com.ibm.vrps.placement.adapter.impl.apc.constraints;

import com.ibm.apc.controller.constraintprovider.APCConstraintProvider;
import com.ibm.vespa.util.nym.VSPPolyonymous;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.standalone.util.IDMapperUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class APCAdapterConstraintProviderBase
        implements APCConstraintProvider {

	protected String _name;
	protected Environment _env;
	protected AdviceRepository _ar;
	protected int _priority;
	protected int _originID;
	
	/**
	 * One static logger named vsilogger is shared by every subclass, so their trace lines go to
	 * the same log.
	 */
	protected static final Logger __logger = Logger.getLogger("vsilogger");

	protected APCAdapterConstraintProviderBase(String name, Environment env, AdviceRepository ar, int priority, int originID) {
		_name = name;
		_env = env;
		_ar = ar;
		_priority = priority;
		_originID = originID;
	}

	@Override
	public void addReference() { }

    @Override
    public String getName() {
    	return _name;
    }

	@Override
	public void refresh() { }

	@Override
	public void unhook() { }
	
    // ------------------------------------------
	// non-override helper methods
	// ------------------------------------------
	protected VirtualEntityID nameToVEID(VSPPolyonymous<String> name) {
		// Only the primary nym of the name is used; other nyms of the same name play no part in
		// the mapping.
		return IDMapperUtil.stringIDtoVEID(name.getPrimaryNym());
	}

	protected PhysicalEntityID nameToPEID(VSPPolyonymous<String> name) {
		return IDMapperUtil.stringIDtoPEID(name.getPrimaryNym());
	}

	@Override
	public void reallyUnhook() { }

	@Override
	public void dropReplayDump(Logger overrideLogger, Level logLevel,
			String overrideClassName, String mtdName, String insetMsg) { }
}

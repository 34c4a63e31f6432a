/*
 * Answers the APC controller's group queries for virtual entities: the constructor builds a
 * name-to-group map once from the environment's virtual configuration, and both lookup methods
 * only read that map.
 */
package com.ibm.vrps.placement.adapter.impl.apc.constraints;

import com.ibm.apc.controller.constraintprovider.APCVSGConstraintProvider;
import com.ibm.apc.dp.mapper.APCDPVSG;
import com.ibm.apc.dp.mapper.impl.APCDPVSGImpl;
import com.ibm.vespa.util.token.VSPToken;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.util.EnvUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class APCAdapterVSGConstraintProvider extends APCAdapterConstraintProviderBase implements
		APCVSGConstraintProvider {

	public static final String PROVIDER_NAME = APCAdapterVSGConstraintProvider.class.getSimpleName();

	protected Map<String, APCDPVSG> _vsgMap;

	public APCAdapterVSGConstraintProvider(Environment env, AdviceRepository ar, int priority, int originID) {
		super(PROVIDER_NAME, env, ar, priority, originID);

		// Runs after super(...) because it reads _env; entities added to the environment later are
		// not reflected.
		buildVSGMap();
	}

	protected void buildVSGMap() {
		// Each VM is forced into its own VSG, named after its VE ID.

		_vsgMap = new HashMap<String, APCDPVSG>();

		Set<VirtualEntityID> veIDs = EnvUtil.allVEIDs(_env.getVirtualConfiguration());

		for (VirtualEntityID veID : veIDs) {

			// The string form is both the group name and its only member, so names from
			// getVSGNames work as keys for getVSG.
			String vsgName = veID.toString();

			APCDPVSGImpl apcVSG = new APCDPVSGImpl(vsgName);
			apcVSG.addMember(vsgName);

			// If two IDs share a string form, the later group replaces the earlier.
			_vsgMap.put(vsgName, apcVSG);
		}

	}

	@Override
	public APCDPVSG getVSG(VSPToken token, String VSGname) {
		// The token is ignored; an unknown name yields null.
		return _vsgMap.get(VSGname);
	}

	@Override
	public Collection<String> getVSGNames(VSPToken token) {
		// A read-only view over the map's keys, so callers cannot remove groups through it.
		return Collections.unmodifiableCollection(_vsgMap.keySet());
	}

}

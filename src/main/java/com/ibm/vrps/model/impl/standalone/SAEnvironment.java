/*
 * Bundles an environment name with its virtual configuration, physical configuration and
 * placement, and hands these parts out by reference through its getters. Three constructors build
 * it: from empty standalone parts, from parts the caller supplies, or from copies of another
 * environment's parts.
 */
package com.ibm.vrps.model.impl.standalone;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalConfiguration;
import com.ibm.vrps.iface.Placement;
import com.ibm.vrps.iface.ProjectableEnvironment;
import com.ibm.vrps.iface.ResilientPlacement;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.util.EnvUtil;

public class SAEnvironment implements Environment {
	protected String _name;

	protected VirtualConfiguration _vconf;
	protected PhysicalConfiguration _pconf;
	protected Placement _placement;

	public SAEnvironment(String name) {
		_name = name;
		_vconf = new SAVirtualConfiguration();
		_pconf = new SAPhysicalConfiguration();
		_placement = new SAResilientPlacement(_name);
	}

	/**
	 * Stores the given parts as they are, without copying them.
	 */
	public SAEnvironment(String name, VirtualConfiguration vconf, PhysicalConfiguration pconf, Placement placement) {
		_name = name;
		_vconf = vconf;
		_pconf = pconf;
		_placement = placement;
	}

	/**
	 * The physical configuration is copied with deepCopy false, so its entities are shared with
	 * the source; the cast means the source placement must be a ResilientPlacement, otherwise this
	 * throws ClassCastException.
	 */
	public SAEnvironment(Environment env) {
		_name = env.getEnvironmentName();
		_vconf = new SAVirtualConfiguration(env.getVirtualConfiguration(), false, false, false);
		_pconf = new SAPhysicalConfiguration(env.getPhysicalConfiguration(), false, false);
		_placement = new SAResilientPlacement((ResilientPlacement)env.getPlacement(), env.getEnvironmentName());
	}

	public String getEnvironmentName() {
		return _name;
	}

	public PhysicalConfiguration getPhysicalConfiguration() {
		return _pconf;
	}

	public Placement getPlacement() {
		return _placement;
	}

	public VirtualConfiguration getVirtualConfiguration() {
		return _vconf;
	}

	public String toString() {
		return EnvUtil.environmentToString(this);
	}

	@Override
	public ProjectableEnvironment getProjectableEnvironmentCopy() {
		return null;
	}
}

/*
 * Adapts an ExtendedHostMachine to the available-resources view by reading the host's total
 * capacity for CPU and memory and its total vCPU capacity on every call, with nothing cached.
 * Equality and hash code use only those three numbers, so wrappers around different hosts with the
 * same figures are equal. parse is simply another route to the constructor.
 */
package com.ibm.ensemble.recommendations.impl;

import com.ibm.ensemble.common.recommendations.iface.GeneralContext;
import com.ibm.ensemble.common.recommendations.iface.HSAvailableResourcesInfo;
import com.ibm.vrps.iface.ExtendedHostMachine;
import com.ibm.vrps.iface.ResourceType;

import java.util.Objects;
import java.util.Set;

public class HSAvailableResourcesInfoImpl implements HSAvailableResourcesInfo
{
	private ExtendedHostMachine _host;
	
	/**
	 * Constructor
	 * @param host
	 */
	public HSAvailableResourcesInfoImpl(ExtendedHostMachine host)
	{
		_host = host;
	}
	
	public static HSAvailableResourcesInfo parse(ExtendedHostMachine host){
		return new HSAvailableResourcesInfoImpl(host);
	}
	
	@Override
	/**
	 * @return number of core units that are free available in the specified host
	 */
	public long getAvailableCPU()
	{
		// Every read goes through the stored host, so a wrapper built around null throws
		// NullPointerException here and in the other getters.
		return _host.getTotalCapacity().getValue(ResourceType.CPU);
	}

	@Override
	/**
	 * @return the amount of physical memory free in the specified host
	 */
	public long getAvailableMemory()
	{
		return _host.getTotalCapacity().getValue(ResourceType.MEMORY);
	}
	@Override
	public long getAvailableVCPU()
	{
		return _host.getTotalVCPUCapacity();
	}
	
	/**
	 * @return always null
	 */
	public Set<GeneralContext> getContext()
	{
		return null;
	}
	
	@Override 
	public boolean equals(Object o){
		// instanceof is false for null, so equals(null) returns false, and any
		// HSAvailableResourcesInfo implementation with matching figures compares equal.
		if (!(o instanceof HSAvailableResourcesInfo))
		{
			return false;
		}
		HSAvailableResourcesInfo other = (HSAvailableResourcesInfo)o;
		
		return this.getAvailableCPU() == other.getAvailableCPU() 
		&& this.getAvailableMemory() == other.getAvailableMemory()
		&& this.getAvailableVCPU() == other.getAvailableVCPU();
	}

	@Override
	public int hashCode(){
		// Hashes the same three values that equals compares, which keeps the two methods
		// consistent.
		return Objects.hash(getAvailableCPU(), getAvailableMemory(), getAvailableVCPU());
	}

}

/*
 * Creates EnsembleShimImpl instances that all share one environment, advice repository and
 * priority held in static fields. setBaseData stores these values and createInstance copies them
 * into each new shim, so setBaseData must run first or shims get nulls and priority 0. The
 * constructor pairs five interfaces with a new EnsembleShimControl.Factory each.
 */
package com.ibm.vrps.placement.adapter.impl.apc.shim;

import com.ibm.venture.vm.DatastoreFileSupport;
import com.ibm.venture.vm.EndpointSupport;
import com.ibm.venture.vm.VmImageSupport;
import com.ibm.venture.vm.VmRuntimeControl;
import com.ibm.vespa.util.factory.VSPBasicInstanceFactory;
import com.ibm.vespa.util.properties.VSPConfigurableWithProperties;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;

public class EnsembleShimFactory extends VSPBasicInstanceFactory<EnsembleShimImpl> 
{
	static Environment baseEnv;
	static AdviceRepository baseAr;
	static int basePriority;
	
	@Override
	public EnsembleShimImpl createInstance() 
	{
		EnsembleShimImpl esi = (EnsembleShimImpl)super.createInstance();
		
		// The static values are read at creation time, so a later setBaseData affects only shims
		// created afterwards.
		esi.setBaseData(baseEnv, baseAr, basePriority);
		return esi;
	}	
    public EnsembleShimFactory() 
    {        
        super(EnsembleShimImpl.class);
        
        // Each interface gets its own factory instance rather than a shared one.
        super.addAdapterFactory(EndpointSupport.class, new EnsembleShimControl.Factory<EnsembleShimControl>());
        super.addAdapterFactory(VmRuntimeControl.class, new EnsembleShimControl.Factory<EnsembleShimControl>());
        super.addAdapterFactory(VSPConfigurableWithProperties.class, new EnsembleShimControl.Factory<EnsembleShimControl>());
        super.addAdapterFactory(DatastoreFileSupport.class, new EnsembleShimControl.Factory<EnsembleShimControl>());
        super.addAdapterFactory(VmImageSupport.class, new EnsembleShimControl.Factory<EnsembleShimControl>());

    }
    
    public static void setBaseData(Environment env, AdviceRepository ar, int priority)
    {
    	baseEnv = env;
    	baseAr = ar;
    	basePriority = priority;
    }
    

}

/*
 * Builds the advice repository for an optimized-placement request by delegating to the standalone
 * union factory, then logs a text rendering of the result at info level and returns the same
 * repository unchanged.
 */
package com.ibm.ensemble.placementoptimizer;

import com.ibm.avsm.planning.iface.IJobContext;
import com.ibm.ensemble.common.exceptions.AdvisorException;
import com.ibm.ensemble.common.exceptions.DataModelException;
import com.ibm.vrps.advice.impl.standalone.SAUnionAdviceRepositoryFactory;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.RegisteredAdvisor;
import com.ibm.vrps.util.AdviceUtil;

import java.util.Set;
import java.util.logging.Logger;

	public class VsiAdviceRepositoryFactory extends SAUnionAdviceRepositoryFactory {

		/** Logger */
		private static final Logger LOGGER = Logger.getLogger("vsilogger");

		private static final String CLASS = VsiAdviceRepositoryFactory.class.getSimpleName();

		

		@Override
	    public AdviceRepository generateAdviceRepositoryGetOptimizedPlacement(
	            IJobContext jobContext, Environment env,
	            Set<RegisteredAdvisor> rAdvs) throws AdvisorException, DataModelException {
			
			
	    	// All of the repository building happens in the superclass, and any AdvisorException
	    	// or DataModelException it throws passes straight to the caller, so nothing is logged
	    	// in that case.
	    	AdviceRepository ar = super.generateAdviceRepositoryGetOptimizedPlacement(jobContext, env, rAdvs);
	    	
	    	// The string argument is built before the logger checks its level, so the whole
	    	// repository is rendered on every call.
	    	LOGGER.info(AdviceUtil.toString(ar));
	    	
	    	return ar;
	    } 
}

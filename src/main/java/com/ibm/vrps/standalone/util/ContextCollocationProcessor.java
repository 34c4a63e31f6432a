/*
 * Loads context advice into lookup tables and answers whether entities may be placed together.
 * Each entity belongs to contexts. May-collocate and may-not-collocate advice map a context to
 * other contexts, and max-collocate advice caps how many entities of one context may sit together.
 * Each entity's allowed and disallowed context sets are derived lazily and cached. Advice should
 * therefore be loaded before any query, or reset called, for later advice to show in those sets.
 * Queries about an entity no advice names register an empty context set for it.
 */
package com.ibm.vrps.standalone.util;

import com.ibm.hcup.util.collections.GenericSetMap;
import com.ibm.hcup.util.collections.SetMap;
import com.ibm.hcup.util.collections.SetUtil;
import com.ibm.vrps.ae.iface.AdviceElement;
import com.ibm.vrps.ae.iface.MaxCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.MayCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.MayNotCollocateContextAdviceElement;
import com.ibm.vrps.ae.iface.VEContextAdviceElement;
import com.ibm.vrps.iface.AdviceElementType;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.VirtualEntityID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Processes context related advice 
 *
 */
public class ContextCollocationProcessor {
	/**
	 * Cap per context; a later max-collocate element naming the same context overwrites the
	 * earlier value.
	 */
	protected Map<String,Integer> _maxColCtxMap;
	/**
	 * Context to the union of contexts it may share with, merged across every may-collocate
	 * element naming it.
	 */
	protected SetMap<String,String> _colCtxMap;
	/**
	 * Context to the union of contexts it must not share with, merged across every
	 * may-not-collocate element naming it.
	 */
	protected SetMap<String,String> _antiColCtxMap;
	/**
	 * Contexts of each entity; getAssociatedContexts also stores empty sets here for entities no
	 * advice names.
	 */
	protected SetMap<VirtualEntityID,String> _veAssocCtxMap;
	/**
	 * This map and the next cache the allowed and disallowed contexts that getCompute derives per
	 * entity; only reset clears them.
	 */
	protected SetMap<VirtualEntityID,String> _veColCtxMap;
	protected SetMap<VirtualEntityID,String> _veAntiColCtxMap;
	
	protected final static Set<AdviceElementType> __aeTypeSet = SetUtil.setOf(AdviceElementType.class,
		AdviceElementType.VE_CONTEXT_AE,
		AdviceElementType.MAX_COLLOCATE_CTX_AE,
		AdviceElementType.MAY_COLLOCATE_CTX_AE,
		AdviceElementType.MAY_NOT_COLLOCATE_CTX_AE);

	
	protected static final Logger __logger = Logger.getLogger("vsilogger.debug");
	protected static final String __sig = "@@CCP@@ ";
	
	public ContextCollocationProcessor(){
		reset();
	}
	
	/**
	 * Drops all loaded advice and both derived caches by replacing every map with a new one.
	 */
	public void reset(){
		_maxColCtxMap = new HashMap<String,Integer>();
		_colCtxMap = new GenericSetMap<String,String>(false, false, true);
		_antiColCtxMap = new GenericSetMap<String,String>(false, false, true);
		_veAssocCtxMap = new GenericSetMap<VirtualEntityID,String>(false, false, true);
		_veColCtxMap = new GenericSetMap<VirtualEntityID,String>(false, false, true);
		_veAntiColCtxMap = new GenericSetMap<VirtualEntityID,String>(false, false, true);
	}
	
	public void loadFromAdviceRepository(AdviceRepository ar, int maximumAdmittedMaxCollocate){
		Set<AdviceElement> aeSet = ar.getAdviceElements(__aeTypeSet, null, null, null);
		loadFromAdviceElements(aeSet, maximumAdmittedMaxCollocate);
	}
	
	public void loadFromAdviceElements(Set<AdviceElement> aeSet, int maximumAdmittedMaxCollocate){
		for(AdviceElement ae : aeSet){
			if(ae instanceof VEContextAdviceElement){
				VEContextAdviceElement vectxae = (VEContextAdviceElement)ae;
				Set<VirtualEntityID> assocVEs = vectxae.getVirtualEntityIDs();
				String context = vectxae.getContext();
				for(VirtualEntityID veID : assocVEs){
					_veAssocCtxMap.setAdd(veID, context);
				}
			} else if(ae instanceof MaxCollocateContextAdviceElement){
				MaxCollocateContextAdviceElement maxcctxae = (MaxCollocateContextAdviceElement)ae;
				Set<String> contexts = maxcctxae.getContexts();
				int max = maxcctxae.getMaxAllowedInstances();
				// A non-positive maximumAdmittedMaxCollocate turns this check off. Throwing here
				// leaves the elements already processed in this call loaded.
				if(maximumAdmittedMaxCollocate > 0 && max > maximumAdmittedMaxCollocate){
					String msg = "Not allowed collocation limit of "+max+" which is higher than "+maximumAdmittedMaxCollocate; 
					__logger.info(msg);
					throw new RuntimeException(msg);
				}
				
				for(String ctx : contexts){
					_maxColCtxMap.put(ctx,max);
				}
			} else if(ae instanceof MayCollocateContextAdviceElement){
				MayCollocateContextAdviceElement mcctxae = (MayCollocateContextAdviceElement)ae;
				Set<String> contexts = mcctxae.getContexts();
				Set<String> colContexts = mcctxae.getAllowedContexts();
				for(String ctx : contexts){
					_colCtxMap.setAddAll(ctx, colContexts);
				}
			} else if(ae instanceof MayNotCollocateContextAdviceElement){
				MayNotCollocateContextAdviceElement mncctxae = (MayNotCollocateContextAdviceElement)ae;
				Set<String> contexts = mncctxae.getContexts();
				Set<String> antiColContexts = mncctxae.getDisallowedContexts();
				for(String ctx : contexts){
					_antiColCtxMap.setAddAll(ctx, antiColContexts);
				}
			}	
		}
	}
	
	/**
	 * Both directions are checked, because each entity's allowed and disallowed sets come from its
	 * own contexts.
	 */
	public boolean canCollocate(VirtualEntityID veID1, VirtualEntityID veID2){
		boolean res = collocatableByContext(veID1, veID2) && collocatableByContext(veID2, veID1);
		__logger.finest(__sig+veID1+" and "+veID2+" are collocatable: "+res);
		return res;
	}
	
	/**
	 * Passes when veID2's contexts suit veID1. If veID1 has allowed contexts, at least one of
	 * veID2's contexts must be among them, and none may be among veID1's disallowed contexts.
	 * Example: veID1 allows {web} and forbids {db}; a veID2 in {web, db} passes the first test but
	 * fails the second.
	 */
	public boolean collocatableByContext(VirtualEntityID veID1, VirtualEntityID veID2){
		Set<String> assocCtx2 = getAssociatedContexts(veID2);
		Set<String> colCtx1 = collocatableContextsOf(veID1);
		Set<String> temp;
		
		if(!colCtx1.isEmpty()){ // empty means everything is collocatable
			temp = new HashSet<String>(assocCtx2);
			// removeAll returns true only when the sets overlap. An entity with no contexts
			// therefore fails whenever veID1 has any allowed contexts.
			if(!temp.removeAll(colCtx1)){
				__logger.finest(__sig+"No contexts of "+veID2+" are collocatable with "+veID1);
				return false;
			}
		}
		
		Set<String> antiColCtx1 = antiCollocatableContextsOf(veID1);
		temp = new HashSet<String>(assocCtx2);
		if(temp.removeAll(antiColCtx1)){
			__logger.finest(__sig+"Contexts of "+veID2+" are anti-collocatable with "+veID1);
			return false;
		}
		
		__logger.finest(__sig+veID2+" is allowed to be collocated with "+veID1);
		return true;
	}

	public Set<String> collocatableContextsOf(VirtualEntityID veID){
		return getCompute(veID, _veColCtxMap, _colCtxMap);
	}

	public Set<String> collocatableContextsOf(String context){
		Set<String> retSet = _colCtxMap.get(context);
		if(retSet == null){
			retSet = new HashSet<String>();
		}
		return retSet;
	}
	
	public Set<String> antiCollocatableContextsOf(VirtualEntityID veID){
		return getCompute(veID, _veAntiColCtxMap, _antiColCtxMap);
	}

	public Set<String> antiCollocatableContextsOf(String context){
		Set<String> retSet = _antiColCtxMap.get(context);
		if(retSet == null){
			retSet = new HashSet<String>();
		}
		return retSet;
	}

	/**
	 * Builds the union of the mapped sets of all the entity's contexts and stores it under the
	 * entity. Later calls return that cached set even after more advice is loaded. Locking on the
	 * cache map keeps two first-time computations for the same entity from both running.
	 */
	protected Set<String> getCompute(VirtualEntityID veID, SetMap<VirtualEntityID,String> veCtxMap,SetMap<String,String> coCtxMap){
		synchronized(veCtxMap){
			Set<String> retSet = veCtxMap.get(veID);
			if(retSet != null){
				 return retSet;
			}
			retSet = new HashSet<String>();
			Set<String> assocCtx = getAssociatedContexts(veID);
			for(String ctx : assocCtx){
				Set<String> mappedCtxSet = coCtxMap.get(ctx);
				if(mappedCtxSet != null){
					retSet.addAll(mappedCtxSet);
				}
			}
			veCtxMap.put(veID, retSet);
			return retSet;
		}
	}
	
	/**
	 * An entity with no recorded contexts gets an empty set stored and returned, so later calls
	 * get back that same set object.
	 */
	public Set<String> getAssociatedContexts(VirtualEntityID veID){
		Set<String> retSet;
		synchronized(_veAssocCtxMap){
			retSet = _veAssocCtxMap.get(veID);
			if(retSet == null){
				retSet = new HashSet<String>();
				_veAssocCtxMap.put(veID, retSet);
			}
		}
		return retSet;
	}

	/**
	 * Returns the first context whose cap the set exceeds, or null if none. Each context's count
	 * starts at its cap and drops by one per member. With a cap of 2 on db and three members in
	 * db, the count goes 1, 0, -1 and db is returned.
	 */
	public String canMaxCollocateSet(Set<VirtualEntityID> veIDSet) {
		Map<String,Integer> ctxColCountMap = new HashMap<String,Integer>();
		for(VirtualEntityID veID : veIDSet){
			Set<String> assocCtxSet = getAssociatedContexts(veID);
			for(String ctx : assocCtxSet){
				Integer count = decCtxColCount(ctxColCountMap, ctx);
				if(count < 0){
					__logger.finest(__sig+"The set: "+SetUtil.stringify(veIDSet)+" violates max collocation for context: "+ctx);
					return ctx;
				}
			}
		}
		__logger.finest(__sig+"The set: "+SetUtil.stringify(veIDSet)+" does not violate any max collocation");
		return null;
	}

	/**
	 * A context with no cap starts from Integer.MAX_VALUE, so its count effectively never goes
	 * negative.
	 */
	protected Integer decCtxColCount(Map<String, Integer> ctxColCountMap, final String ctx) {
		Integer colCount = ctxColCountMap.get(ctx);
		if(colCount == null){
			colCount = _maxColCtxMap.get(ctx);
			if(colCount == null){
				colCount = Integer.MAX_VALUE;
			}
		}
		colCount = colCount - 1;

		ctxColCountMap.put(ctx,colCount);
		return colCount;
	}

}

/*
 * Builds on a standalone environment a fixed 1-based numbering of hosts and virtual entities, and
 * fill-character arrays with one slot per virtual entity. The constructor adds a host with
 * infinite resource values to the physical configuration. It then sorts every host, that one
 * included, with HostComparator for the given resource type and numbers them in that order. Last,
 * it numbers the virtual entities in the order getAllVEs returns them. The toGec and fromGec
 * methods translate between ids and these numbers, and the char-array methods use the virtual
 * entity numbers to find each entity's slot.
 */
package com.ibm.vrps.datamodel.impl.vsi;

import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.ResourceType;
import com.ibm.vrps.iface.ResourceValues;
import com.ibm.vrps.iface.VirtualConfiguration;
import com.ibm.vrps.iface.VirtualEntity;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.model.impl.standalone.SAEnvironment;
import com.ibm.vrps.model.impl.standalone.SAHostMachine;
import com.ibm.vrps.model.impl.standalone.SAPhysicalConfiguration;
import com.ibm.vrps.placement.adapter.impl.gec.HostComparator;
import com.ibm.vrps.util.EnvUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GecImplEnvironment extends SAEnvironment {
	/**
     * Unique ID of the dummy host.
     */
    public static final String GEC_DUMMY_HOST_PID = "GEC_DUMMY_HOST";

    /**
     *  Dummy host with infinite resources
     */
    private SAHostMachine dummyHost;
    /**
     * Each to/from pair is filled in the same loop, so one map is the inverse of the other for
     * every numbered id.
     */
    private HashMap<VirtualEntityID,Integer> toGecVeMap = new HashMap<VirtualEntityID,Integer>();
    private HashMap<Integer, VirtualEntityID> fromGecVeMap = new HashMap<Integer, VirtualEntityID>();
    private ArrayList<PhysicalEntity> thePEList;
    private ArrayList<VirtualEntity> theVMList;
    private HashMap<PhysicalEntityID,Integer> toGecPeMap = new HashMap<PhysicalEntityID,Integer>();
    private HashMap<Integer, PhysicalEntityID> fromGecPeMap = new HashMap<Integer, PhysicalEntityID>();
    /**
     * Master arrays keyed by fill and last fill; callers only ever receive clones, so the cached
     * copies stay unmodified.
     */
    private HashMap <String , char[]> charArrayCache = new HashMap<String, char[]>();

	public GecImplEnvironment(Environment env, ResourceType type) {
		super(env);
		// The infinite host must be added before the hosts are sorted, or it would get no GEC
		// index.
		addDummyHost();
		reoganizeHostOrder(type);
		mapVes(getVirtualConfiguration());
	}

	public List<PhysicalEntity> getOrderedHostList() {
		   return thePEList;
	}

	public SAHostMachine getDummyHost() {
		return dummyHost;

	}

	/**
	 * @param veId
	 * @return the 1-based GEC index of the virtual entity
	 */
	public int toGec(VirtualEntityID veId) {
		// An id that was never numbered makes get return null, and unboxing it throws
		// NullPointerException.
		return toGecVeMap.get(veId).intValue();

	}

	/**
	 * @param index
	 * @return the virtual entity id for the 1-based GEC index
	 */
	public VirtualEntityID fromGecVEIndex(int index) {
		return fromGecVeMap.get(index);

	}

	public int toGec(PhysicalEntityID peId) {
		return toGecPeMap.get(peId).intValue();

	}

	/**
	 * @param index
	 * @return the physical entity id for the 1-based GEC index
	 */
	public PhysicalEntityID fromGecPEIndex(int index) {
		return fromGecPeMap.get(index);

	}

	private void mapVes(VirtualConfiguration virtualConfiguration) {
		// Numbering starts at 1, so index n matches position n-1 in theVMList.
		int gecIndex = 1;

		theVMList = new ArrayList<VirtualEntity>();
		for (VirtualEntity nextVe : (virtualConfiguration)
				.getAllVEs()) {

			toGecVeMap.put((VirtualEntityID)nextVe.getID(),gecIndex);
			fromGecVeMap.put(gecIndex,(VirtualEntityID)nextVe.getID());
			theVMList.add(nextVe);
			gecIndex++;

		}

	}

	public List<VirtualEntity> getOrderedVMList() {
		return theVMList;
	}

	private void reoganizeHostOrder(ResourceType type) {
		// Order the hosts with the HostComparator for the given resource type.
        TreeSet<PhysicalEntity> sortedHostSet =
        new TreeSet<PhysicalEntity>(new
        		HostComparator(getPhysicalConfiguration(),type));

    	// The TreeSet keeps one element for any hosts the comparator ranks as equal, and iterates
    	// in comparator order.
    	sortedHostSet.addAll(getPhysicalConfiguration().getAllPEs());

       thePEList = new ArrayList<PhysicalEntity>();
        int gecIndex = 1 ;
    	for (Iterator<PhysicalEntity> it = sortedHostSet.iterator(); it.hasNext();) {
    		PhysicalEntity nextPe = it.next();
    		this.toGecPeMap.put((PhysicalEntityID)nextPe.getID(),gecIndex);
    		this.fromGecPeMap.put(gecIndex,(PhysicalEntityID)nextPe.getID());
    		thePEList.add(nextPe);
    		gecIndex++;

    	}

	}

	private void addDummyHost() {
    	//Create a dummy host with infinite resources.

    	dummyHost =
    		new SAHostMachine(
    				EnvUtil.stringToPEID(GEC_DUMMY_HOST_PID),
    				new ResourceValues(ResourceValues.INFINITE_RV),
    				new HashMap());

     //Add dummy host to the physical configuration.
		((SAPhysicalConfiguration) this._pconf).addPE(dummyHost);

	}

	/**
	 * Builds one slot per virtual entity: each slot is fillCharacter wide except the last, which
	 * holds lastFillCharacter. Entities in altSet get the alternate fills instead. Example with 3
	 * VMs, fill "ab", last "x": the base is "ababx"; altSet holding VM 2 with alt "cd" gives
	 * "abcdx"; holding VM 3 with lastAlt "y" gives "ababy".
	 */
	public char[] getVmSizeLongUniformCharArray(char[] fillCharacter,char[]altFillCharacter,char[] lastFillCharacter
			,char[] lastAltFillCharacter,Set<VirtualEntityID> altSet){

		if(fillCharacter == null || fillCharacter.length == 0){
			throw new RuntimeException (
                    MessageFormat.format("Bad fillCharacter argument:{0}", new Object[] {fillCharacter} ));
		}
		if(lastFillCharacter == null || lastFillCharacter.length == 0){
			throw new RuntimeException (
                    MessageFormat.format("Bad lastFillCharacter argument:{0}", new Object[] {lastFillCharacter}));

		}
		if(altFillCharacter == null || altFillCharacter.length == 0){
			throw new RuntimeException (
                    MessageFormat.format("Bad altFillCharacter argument:{0}", new Object[] {altFillCharacter}));

		}
		if(lastAltFillCharacter == null || lastAltFillCharacter.length == 0){
			throw new RuntimeException (
                    MessageFormat.format("Bad lastAltFillCharacter argument:{0}", new Object[] {lastAltFillCharacter}));

		}

		// Alternate fills overwrite a slot in place, so each must match the width of the fill it
		// replaces.
		if(altFillCharacter.length != fillCharacter.length){
			throw new RuntimeException (
                    MessageFormat.format("FillCharacted and altFillCharacter have different sizes! {0} and {1}", new Object[] {fillCharacter, altFillCharacter}));

		}


		if(lastAltFillCharacter.length != lastFillCharacter.length){
			throw new RuntimeException (
                    MessageFormat.format("lastFillCharacter and lastAltFillCharacter have different sizes! {0} and {1}", new Object[] {lastFillCharacter, lastAltFillCharacter}));

		}

		// With no alternates, the result is just a fresh copy of the cached base array.
		if(altSet == null || altSet.size() == 0){
			return getVmSizeLongUniformCharArray(fillCharacter,lastFillCharacter);
		}

		String keyString = new String(fillCharacter);
		int stringSize = keyString.length();

		char[] resultArray=getVmSizeLongUniformCharArray(fillCharacter,lastFillCharacter);
		int veNumber = getOrderedVMList().size();

		// Overwrite the slots of the VMs in altSet; the last VM uses the "last" fill.
		for(VirtualEntityID nextVeId:altSet){
			// GEC indices are 1-based; subtracting 1 gives the slot number, and the last VM's slot
			// starts at stringSize*(veNumber-1).
			int gecIndex = toGec(nextVeId)-1;
			if(gecIndex == veNumber -1){
				int baseIndex = 	stringSize*gecIndex;
				for(int i = 0;i <lastAltFillCharacter.length;i++){
					resultArray[baseIndex +i] = lastAltFillCharacter[i];
				}



			}
			else{
				int baseIndex = stringSize*gecIndex;
				for(int i = 0;i <altFillCharacter.length;i++){
					resultArray[baseIndex +i] = altFillCharacter[i];
				}
			}
		}

		return  resultArray;


	}


	private char[] getVmSizeLongUniformCharArray(char[] fillCharacter,char[] lastFillCharacter){
		String keyString = new String(fillCharacter);
		int stringSize = keyString.length();
		// The cached array depends on both the fill and the last fill.
		String cacheKey = stringSize + ":" + keyString + new String(lastFillCharacter);

		// Built only once per key; the VM list is fixed after construction, so a cached array
		// keeps the right length.
		if(charArrayCache.get(cacheKey)== null){
			int veNumber = getOrderedVMList().size();

			// All but the last VM take stringSize chars each and the last takes
			// lastFillCharacter.length, e.g. 3 VMs with fill "ab" and last "x" give 2*2+1 = 5
			// chars.
			char[] emptyPlacementString = new char[(veNumber-1)*stringSize + lastFillCharacter.length];
			for(int index = 0;index < veNumber-1;index++){
				for(int i = 0;i  <stringSize;i++){
					emptyPlacementString[stringSize*index+i]=fillCharacter[i];
				}

			}
			for(int i = 0;i < lastFillCharacter.length;i++){
				emptyPlacementString[stringSize*(veNumber-1) +i]=lastFillCharacter[i];
			}

			charArrayCache.put(cacheKey,emptyPlacementString);
		}

		// A clone is returned because the public method writes alternate fills into the result,
		// which would otherwise corrupt the cached array.
		return charArrayCache.get(cacheKey).clone();

	}
}

/*
 * Builds two-way lookup tables between the placement model's entity IDs and APC place-map names,
 * all filled at construction. Each virtual entity ID is mapped to both an application name and a
 * container name. Each physical entity ID is mapped to a container instance name. Every name is
 * found by turning the ID into a string ID and asking the place-map builder backend for the name
 * with that string under the origin ID. Construction throws a RuntimeException if any ID cannot be
 * turned into a string or has no name in the place map. Afterwards the lookup methods only read
 * the maps and return null for keys they do not hold.
 */
package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.apc.controller.mapbuild.APCPlaceMapBuilderBackend;
import com.ibm.apc.placemap.prim.name.PrimInstName;
import com.ibm.apc.placemap.prim.name.PrimName;
import com.ibm.apc.placemap.prim.type.PrimAppl;
import com.ibm.apc.placemap.prim.type.PrimCntr;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntityID;
import com.ibm.vrps.iface.VirtualEntityID;
import com.ibm.vrps.standalone.util.IDMapperUtil;
import com.ibm.vrps.util.EnvUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuilderIDMapper implements IDMapper {

    /**
     * Forward and reverse maps between VE IDs and application names; the two pairs below follow
     * the same pattern for container names and for container instance names keyed by PE ID.
     */
    Map<VirtualEntityID, PrimName<PrimAppl>> _v2aMap;
    Map<PrimName<PrimAppl>, VirtualEntityID> _a2vMap;

    Map<VirtualEntityID, PrimName<PrimCntr>> _v2cMap;
    Map<PrimName<PrimCntr>, VirtualEntityID> _c2vMap;

    Map<PhysicalEntityID, PrimInstName<PrimCntr>> _p2ciMap;
    Map<PrimInstName<PrimCntr>, PhysicalEntityID> _ci2pMap;

    Environment _env;
    AdviceRepository _ar;
    int _priority;
    int _originID;

    public BuilderIDMapper(final APCPlaceMapBuilderBackend placeMapBuilderBackend, Environment env,
            AdviceRepository ar, int priority, int originID) {
        _env = env;
        _ar = ar;
        _priority = priority;
        // _originID must be set before the constructMap calls below, because the anonymous
        // DumbMaps read the field at the moment they are called.
        _originID = originID;

        _v2aMap = new HashMap<VirtualEntityID, PrimName<PrimAppl>>();
        _a2vMap = new HashMap<PrimName<PrimAppl>, VirtualEntityID>();

        _v2cMap = new HashMap<VirtualEntityID, PrimName<PrimCntr>>();
        _c2vMap = new HashMap<PrimName<PrimCntr>, VirtualEntityID>();

        _p2ciMap = new HashMap<PhysicalEntityID, PrimInstName<PrimCntr>>();
        _ci2pMap = new HashMap<PrimInstName<PrimCntr>, PhysicalEntityID>();

        Set<VirtualEntityID> veIDSet = EnvUtil.allVEIDs(env.getVirtualConfiguration());
        Set<PhysicalEntityID> peIDSet = EnvUtil.allPEIDs(env.getPhysicalConfiguration());

        // The three DumbMaps wrap the backend's three name lookups behind one interface, so
        // constructMap can fill every pair of maps the same way.
        DumbMap<PrimName<PrimAppl>> applMap = new DumbMap<PrimName<PrimAppl>>() {
            @Override
            public PrimName<PrimAppl> getMappedName(String strName) {
                return placeMapBuilderBackend.getApplWithStringName(strName, _originID);
            }
        };

        DumbMap<PrimName<PrimCntr>> cntrMap = new DumbMap<PrimName<PrimCntr>>() {
            @Override
            public PrimName<PrimCntr> getMappedName(String strName) {
                return placeMapBuilderBackend.getCntrWithStringName(strName, _originID);
            }
        };

        DumbMap<PrimInstName<PrimCntr>> cntrInstMap = new DumbMap<PrimInstName<PrimCntr>>() {
            @Override
            public PrimInstName<PrimCntr> getMappedName(String strName) {
                return placeMapBuilderBackend.getCntrInstWithStringName(strName, _originID);
            }
        };

        this.constructMap(veIDSet, applMap, _v2aMap, _a2vMap);
        this.constructMap(veIDSet, cntrMap, _v2cMap, _c2vMap);
        this.constructMap(peIDSet, cntrInstMap, _p2ciMap, _ci2pMap);
    }

    /**
     * For each ID, a VirtualEntityID is converted through veIDtoStringID and a PhysicalEntityID
     * through peIDtoStringID. Any other type leaves mapID null and throws. A null name from
     * inputMap also throws, so a partly built mapper never escapes the constructor.
     */
    protected <VT, PT> void constructMap(Set<VT> baseSet, DumbMap<PT> inputMap, Map<VT, PT> outputMap,
            Map<PT, VT> outputRevMap) {
        for (VT vt : baseSet) {
            String mapID = null;
            if (vt instanceof VirtualEntityID) {
                mapID = IDMapperUtil.veIDtoStringID((VirtualEntityID) vt);
            }
            if (vt instanceof PhysicalEntityID) {
                mapID = IDMapperUtil.peIDtoStringID((PhysicalEntityID) vt);
            }
            if (mapID == null) {
                throw new RuntimeException("Could not translate: " + vt);
            }
            PT pt = inputMap.getMappedName(mapID);
            if (pt == null) {
                throw new RuntimeException("The identifier: " + mapID + " is missing from the PlaceMap!");
            }
            outputMap.put(vt, pt);
            // If two IDs resolve to the same name, the reverse map keeps only the later one, while
            // the forward map holds both.
            outputRevMap.put(pt, vt);
        }
    }

    /**
     * Returns null for names that are not in the map; APCPlacementAdapter uses that null to skip
     * application instances.
     */
    @Override
    public VirtualEntityID applNameToVEID(PrimName<PrimAppl> primName) {
        return _a2vMap.get(primName);
    }

    @Override
    public PhysicalEntityID cntrInstNameToPEID(PrimInstName<PrimCntr> containingInstName) {
        return _ci2pMap.get(containingInstName);
    }

    @Override
    public VirtualEntityID cntrNameToVEID(PrimName<PrimCntr> primName) {
        return _c2vMap.get(primName);
    }

    @Override
    public PrimInstName<PrimCntr> peIDToCntrInstName(PhysicalEntityID peID) {
        return _p2ciMap.get(peID);
    }

    @Override
    public PrimName<PrimCntr> veIDToCntrName(VirtualEntityID veID) {
        return _v2cMap.get(veID);
    }

    @Override
    public PrimName<PrimAppl> veIDtoApplName(VirtualEntityID veID) {
        return _v2aMap.get(veID);
    }

    /**
     * Lookup from a string ID to a place-map name; constructMap treats a null result as a missing
     * identifier.
     */
    private static interface DumbMap<PT> {
        PT getMappedName(String strName);
    }

}

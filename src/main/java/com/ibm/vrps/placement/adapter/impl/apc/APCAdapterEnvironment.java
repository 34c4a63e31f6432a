package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.amp.statesensor.factory.AMPCFactory;
import com.ibm.amp.statesensor.factory.fake.AMPCFactoryFakeImpl;
import com.ibm.apc.amp.mapbuild.APCAMPPlaceMapSubBuilder;
import com.ibm.apc.configuration.APCConfiguration;
import com.ibm.apc.configuration.APCConfigurationWrite;
import com.ibm.apc.controller.constraintprovider.APCConstraintProvider;
import com.ibm.apc.controller.mapbuild.APCPlaceMapSubBuilder;
import com.ibm.apc.controller.specifics.APCRunnableSpecifics;
import com.ibm.apc.controller.specifics.APCRunnableSpecificsFakeImpl;
import com.ibm.apc.dp.mapper.APCDPMapManager;
import com.ibm.apc.dp.mapper.fakeimpls.APCDPMapManagerFakeImpl;
import com.ibm.apc.environment.APCEnvironment;
import com.ibm.apc.environment.APCEnvironmentHolder;
import com.ibm.apc.executor.APCExecutor;
import com.ibm.apc.executor.fakeimpl.APCExecutorChangesFakeImpl;
import com.ibm.apc.helpers.modifier.APCModifier;
import com.ibm.apc.licence.mapper.APCLMManager;
import com.ibm.apc.licence.mapper.fakeimpl.APCLMManagerFakeImpl;
import com.ibm.apc.mapper.APCMap;
import com.ibm.apc.mapper.APCMapManager;
import com.ibm.apc.msgformatter.APCMsgFormatter;
import com.ibm.apc.msgformatter.impl.APCFakeMsgFormatterImpl;
import com.ibm.apc.placemap.InAndOutPlaceMaps;
import com.ibm.apc.predictor.APCPredictor;
import com.ibm.apc.predictor.factory.fake.APCPredictorFactoryFakeImpl;
import com.ibm.apc.solver.APCSolvePlacementProblemEnvironment;
import com.ibm.apc.vv.mapbuild.APCVVPlaceMapSubBuilder;
import com.ibm.apc.vv.mapper.APCVVMapManager;
import com.ibm.apc.vv.vmconstraint.APCVVVMConstraintProviderImpl;
import com.ibm.apc.xd.mapper.APCXDMapManager;
import com.ibm.apc.xd.mapper.fakeimpls.APCXDMapManagerFakeImpl;
import com.ibm.ensemble.common.control.services.Configuration;
import com.ibm.hcup.util.Reference;
import com.ibm.hcup.util.io.IOUtil;
import com.ibm.hcup.util.io.URLFileCache;
import com.ibm.vespa.util.VSPGenericsHelpers;
import com.ibm.vespa.util.thingfactory.VSPThingFactory;
import com.ibm.vespa.util.time.VSPTimeBridge;
import com.ibm.vespa.util.time.real.VSPTimeBridgeRealImpl;
import com.ibm.vrps.iface.AdviceRepository;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.placement.adapter.impl.apc.constraints.APCAdapterAllocationConstraintProvider;
import com.ibm.vrps.placement.adapter.impl.apc.constraints.APCAdapterCollocationConstraintProvider;
import com.ibm.vrps.placement.adapter.impl.apc.constraints.APCAdapterVVDemandProvider;
import com.ibm.vrps.placement.adapter.impl.apc.energy.APCAdapterAMPCSensorEffector;
import com.ibm.vrps.placement.adapter.impl.apc.energy.APCAdapterAMPCSensorEffectorFactory;
import com.ibm.ws.vm.runtime.VVStateSensor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Environment for APC running inside the Ensemble manager.
 */
public class APCAdapterEnvironment implements APCEnvironment,
		APCSolvePlacementProblemEnvironment {
	/**
	 * Every instance of this class shares the one logger named "vsilogger".
	 */
	static Logger sLOGGER = Logger.getLogger("vsilogger");
    /**
     * The TimeBridge used by this environment
     */
    protected static final VSPTimeBridge TIME_BRIDGE = new VSPTimeBridgeRealImpl();
    /**
     * The MsgFormatters for this environment
     */
    protected final Map<String, APCMsgFormatter> _msgFormatters = VSPGenericsHelpers
	    .newHashMap();

    /**
     * The default location for MsgFormatters
     */
    protected static final String FAKE_MSG_LOC = "FAKEMSG";
    /**
     * The APC origin ID for this environment
     */
    protected int _originID;
    /**
     * The VVMapManager for this environment
     */
    protected APCVVMapManager _vvMapManager = null;
    /**
     * The SubBuilders collection supplied by this environment
     */
    protected Collection<APCPlaceMapSubBuilder> _subBuilders = null;
    /**
     * The ConstraintProviders collection supplied by this environment
     */
    protected Collection<APCConstraintProvider> _constraintProviders = null;
    /**
     * The Environment from our adapter
     */
    protected Environment _env;
    /**
     * The AdviceRepository from our adapter
     */
    protected AdviceRepository _ar;
    /**
     * Used to discover which priorities to delegate down to
     */
    protected int _priority;
    /**
     * Used to determine whether we should model energy or not
     */
    protected boolean _useEnergy;
    /**
     * The configuration of APC to be derived from system configuration
     */
    protected APCAdapterAPCConfiguration _apcConfig;

    /**
     * The prepared amp client factory
     */
    protected AMPCFactory _ampClientFactory;
    
    /*
     * The APC configuration file name
     */
    protected static final String APC_PROP_FILENAME = "apc.properties";    
    
    /**
     * Constructor for the APC Environment
     * 
     * @param apcOriginID
     *            The specified APC originID. Should be distinct for multiple
     *            instances of APC, otherwise error logs will get confusing.
     * @param idMapRef
     *            Reference to the ID mapper handed to the adapter builder
     * @param env
     *            The environment passed in from the adapter level
     * @param ar
     *            The advice repository passed in from the adapter level
     * @param priority
     *            the priority level this adapter is running at
     * @param useEnergy
     *            true==model energy, false==do not model energy
     */
    public APCAdapterEnvironment(int apcOriginID, Reference<IDMapper> idMapRef,
            Environment env, AdviceRepository ar, int priority, boolean useEnergy) {
        
        // Initialize our private definitions
        _originID = apcOriginID;
        // The steps below read these fields rather than the arguments, so they must be set first:
        // setAPCConfiguration and constructAPCSubBuilders read _useEnergy, and the AMP sensor
        // reads all four.
        _env = env;
        _ar = ar;
        _priority = priority;
        _useEnergy = useEnergy;
        
        // Prepare the APC configuration
        setAPCConfiguration();
        
        // Prepare the vvmap
        _vvMapManager = new APCAdapterVVMapManager(apcOriginID, env, ar, priority);
        
        // Register this environment with the APCEnvironmentHolder
        APCEnvironmentHolder.setEnvironment(this);
        
        // Prepare all the ConstraintProviders that we will use
        _constraintProviders = constructAPCConstraintProviders(env, ar, priority);

        // Prepare all the sub builders that we will use
        _subBuilders = constructAPCSubBuilders(idMapRef, env, ar, priority);

        // Prepare the AMP client factory
        if( _useEnergy ) {
            // The factory must be assigned before buildVVMap at the end of this constructor.
            // updateAMPData fetches it through APCEnvironmentHolder, so this environment is
            // registered first and the map is built last. With energy modelling on, AMP state
            // comes from the adapter's environment and advice repository at this priority and
            // origin ID.
            _ampClientFactory = new APCAdapterAMPCSensorEffectorFactory(new APCAdapterAMPCSensorEffector(_env,_ar,_priority,_originID));
        } else {
            // Without energy modelling, the AMPCFactoryFakeImpl instance is used, driven by the
            // shared TIME_BRIDGE.
            _ampClientFactory = AMPCFactoryFakeImpl.getInstance(accessTimeBridge());
        }
        
        // Finishing off construction of the vvmap
        ((APCAdapterVVMapManager)_vvMapManager).buildVVMap();
    }

    /**
     * Internal method to setup the APC configuration.
     */
    protected void setAPCConfiguration() {
        // Create an APC configuration based on our properties file
        URL apcPropFileURL = Configuration.getPropertyFileURL(null, APC_PROP_FILENAME);
        sLOGGER.info("apc.properties URL is:" + apcPropFileURL);
        // The configuration is obtained from the property file URL. The considerPower option is
        // then set from _useEnergy as "true" or "false", so it follows the constructor argument.
        _apcConfig = APCAdapterAPCConfiguration.getInstance(apcPropFileURL);

        // Set the energy consideration
        _apcConfig.setAPCConfigOption("considerPower", Boolean.toString(_useEnergy));
    }
    
    /**
     * Internal method to construct all of the ConstraintProviders used by the
     * Adpater
     * 
     * @param env
     *            The environment passed in from the adapter level
     * @param ar
     *            The advice repository passed in from the adapter level
     * @param priority
     *            Priority level of the Adpater.
     * @return a Collection of APCConstraintProviders
     */
    protected Collection<APCConstraintProvider> constructAPCConstraintProviders(
            Environment env, AdviceRepository ar, int priority) {
        // The adapter providers share env, ar, priority and this environment's origin ID. The VM
        // provider below is built without any of them.
        APCConstraintProvider allocProvider = new APCAdapterAllocationConstraintProvider(
                env, ar, priority, accessOriginID());
        APCConstraintProvider collocProvider = new APCAdapterCollocationConstraintProvider(
                env, ar, priority, accessOriginID());

        // vm constraint provider
        APCConstraintProvider vmProvider = new APCVVVMConstraintProviderImpl(
                "Vespa Adapter VM Provider", 1, 1, true);

        APCConstraintProvider demandProvider = new APCAdapterVVDemandProvider(
                env, ar, priority, accessOriginID());

        // Prepare all the constraintProviders to pass back
        List<APCConstraintProvider> cpList = new ArrayList<APCConstraintProvider>();

        // Providers are listed as allocation, collocation, VM, demand. This mutable list itself is
        // kept and handed out by getAPCConstraintProviders, so every caller shares one instance.
        Collections.addAll(cpList, allocProvider, collocProvider, vmProvider, demandProvider);

        return cpList;
    }

    /**
     * Internal method to construct all of the subbuilders used by the Adapter
     * 
     * @param idMapRef
     *            Reference to the ID mapper handed to the adapter builder
     * @param env
     *            The environment passed in from the adapter level
     * @param ar
     *            The advice repository passed in from the adapter level
     * @param priority
     *            Priority level of the Adpater.
     * @return a Collection of APCPlaceMapSubBuilders
     */
    protected Collection<APCPlaceMapSubBuilder> constructAPCSubBuilders(
            Reference<IDMapper> idMapRef, Environment env,
            AdviceRepository ar, int priority) {
        APCPlaceMapSubBuilder demandSubBuilder = new APCAdapterDemandBuilder();
        APCPlaceMapSubBuilder vvSubBuilder = new APCVVPlaceMapSubBuilder.APCVVPlaceMapSubBuilderFactory().create();
        APCPlaceMapSubBuilder adapterBuilder = new APCAdapterBuilder(
                idMapRef, env, ar, priority, accessOriginID());
        // Prepare all the subBuilders to pass back based on whether we're
        // planning for power or not.
        List<APCPlaceMapSubBuilder> sbList = new ArrayList<APCPlaceMapSubBuilder>();
        // Builder order is demand, then VV, then AMP only when energy is modelled, with the
        // adapter builder always last. _useEnergy must already be set when the constructor calls
        // this.
        if( _useEnergy ) {
            APCPlaceMapSubBuilder ampBuilder = new APCAMPPlaceMapSubBuilder.APCAMPPlaceMapSubBuilderFactory().create();
            Collections.addAll(sbList, demandSubBuilder, vvSubBuilder, ampBuilder, adapterBuilder);
        } else {
            Collections.addAll(sbList, demandSubBuilder, vvSubBuilder, adapterBuilder);
        }

        return sbList;
    }

    /**
     * This origin ID is passed to the adapter constraint providers, the adapter builder and the
     * DP, LM and XD map managers. The constructor comment asks for it to be distinct per APC
     * instance.
     */
    public int accessOriginID() {
        return _originID;
    }

    @Override
    public AMPCFactory accessAMPCFactory() {
        return _ampClientFactory;
    }

    /**
     * A new predictor factory is built on every call. The raw cast returns it as
     * VSPThingFactory<APCPredictor> without a generic check.
     */
    public VSPThingFactory<APCPredictor> accessAPCPredictorFactory() {
        // only a fake predictor factory is supplied
        return (VSPThingFactory) new APCPredictorFactoryFakeImpl();
    }

    public VSPTimeBridge accessTimeBridge() {
        return TIME_BRIDGE;
    }

    public boolean amRunningInLegacyXD() {
        // we're not running in an XD container
        return false;
    }

    /**
     * Uses FAKE_MSG_LOC, so it shares the cached formatter with explicit calls for "FAKEMSG".
     */
    public APCMsgFormatter createAPCMsgFormatter() {
        return createAPCMsgFormatter(FAKE_MSG_LOC);
    }

    /**
     * Formatters are cached per location and created on first request, so repeated calls with the
     * same location return the same instance.
     */
    public APCMsgFormatter createAPCMsgFormatter(String messagesLocation) {
        APCMsgFormatter mf = _msgFormatters.get(messagesLocation);
        if (null == mf) {
            mf = new APCFakeMsgFormatterImpl(messagesLocation);
            _msgFormatters.put(messagesLocation, mf);
        }
        return mf;
    }

    public APCRunnableSpecifics createAPCRunnableSpecifics() {
        return new APCRunnableSpecificsFakeImpl();
    }

    /**
     * Returns the writable configuration object itself, so changes made through
     * APCConfigurationWrite are seen through this view.
     */
    public APCConfiguration getAPCConfiguration() {
        return getAPCConfigurationWrite();
    }

    public APCConfigurationWrite getAPCConfigurationWrite() {
        return _apcConfig;
    }

    /**
     * Copies the APC properties file locally
     * 
     * @return the absolute path of the local copy
     * @throws RuntimeException if the file cannot be cached or read
     */
    private String cacheAPCProperties() {
        // find out the APC properties file location
        String apcPropFileName = null;
        try {
            URL apcPropFileURL = Configuration.getPropertyFileURL(null, APC_PROP_FILENAME);
            // The copy goes to the directory named by the system property
            // vsi.properties.file.path.global. An IOException from the lookup or the caching is
            // rethrown unchecked.
            File apcPropFile = URLFileCache.cacheURL(apcPropFileURL, System.getProperty("vsi.properties.file.path.global"),
            false, true, true, false, false);
            apcPropFileName = apcPropFile.getAbsolutePath();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // try to read the APC configuration file
        if (!IOUtil.isFileReadable(apcPropFileName)) {
            throw new RuntimeException("APC configuration cannot be read from file: " + apcPropFileName);
        }
        // Only a path that passed the readability check is returned.
        return apcPropFileName;
    }

    /**
     * The manager is looked up by this environment's origin ID, as are the LM and XD managers
     * below.
     */
    public APCDPMapManager getAPCDPExistingMapManager() {
        //This method needs a purpose-built dynamically retrieving implementation. Progress
        //can be made without, though
        return APCDPMapManagerFakeImpl.getInstance(accessOriginID());
    }

    public APCLMManager getAPCLMManager() {
        //This method needs a purpose-built dynamically retrieving implementation. Progress
        //can be made without, though
        return APCLMManagerFakeImpl.getInstance(accessOriginID());
    }

    public APCVVMapManager getAPCVVMapManager() {
        return _vvMapManager;
    }

    public APCXDMapManager getAPCXDMapManager() {
        //This method needs a purpose-built dynamically retrieving implementation. Progress
        //can be made without, though
         return APCXDMapManagerFakeImpl.getInstance(accessOriginID());
    }

    /**
     * Always an empty list, so no map visitors are supplied for any map manager.
     */
    public <M extends APCMap> Collection<APCModifier<M>> getMapVisitors(
            APCMapManager<M> mapMgr) {
        //TODO Determine whether or not we need this.
        return Collections.emptyList();
    }

    /**
     * Callers receive null, since this environment provides no VV state sensor.
     */
    public VVStateSensor getVVSensor() {
        //TODO Determine whether or not we need this.
        return null;
    }

    public Collection<APCModifier<InAndOutPlaceMaps>> getXDOutboundMapVisitors(
            APCXDMapManager xdMapMgr) {
        //TODO Determine whether or not we need this.
        return Collections.emptyList();
    }

    /**
     * A new executor comes from a new factory on every call.
     */
    public APCExecutor createAPCExecutor() {
        return new APCExecutorChangesFakeImpl.APCExecutorChangesFakeImplFactory().create();
    }

    public void ungetVVSensor() {
        //TODO Determine whether or not we actually use this.
    }

    public Collection<APCConstraintProvider> getAPCConstraintProviders() {
        return _constraintProviders;
    }

    public Collection<APCPlaceMapSubBuilder> getSubBuilders() {
        return _subBuilders;
    }

    /**
     * Returns the same collection as getSubBuilders.
     */
    public Collection<APCPlaceMapSubBuilder> getAPCSubBuilders() {
        return _subBuilders;
    }

    public Collection<APCPlaceMapSubBuilder> getTrailingAPCSubBuilders() {
        // no trailing sub builders
        return Collections.emptySet();
    }
}

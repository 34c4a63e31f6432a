package com.ibm.vrps.placement.adapter.impl.apc;

import com.ibm.apc.configuration.APCConfiguration;
import com.ibm.apc.configuration.APCConfigurationSimpleImpl;
import com.ibm.apc.configuration.APCConfigurationWrite;
import com.ibm.vespa.util.configs.VSPConfigOption;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Implementation of APCConfiguration that
 * <ul>
 * <li>Stores the configuration options required by APC that the VESPA adapter will require to run
 * <li>Reads the options from an external properties input stream if available
 * <li>Defaults options not specified in the input stream to their defaults
 * </ul>
 * To get the configuration, client must call {@link #getInstance(URL)}.
 * The singleton design pattern implemented ensures there is only one instance.
 * The URL passed to {@link #getInstance(URL)} is used to initialize the configuration the first
 * time the instance is created; afterwards it is only read again if {@code doReload} is true.
 */
public class APCAdapterAPCConfiguration extends APCConfigurationSimpleImpl implements APCConfiguration, APCConfigurationWrite
{

    protected static final Logger __logger = Logger.getLogger("vsilogger");
    
    /** Singleton instance */
    protected static APCAdapterAPCConfiguration __instance = null;

    /** Properties to default properties to if the input resource does not define values for some property. */
    protected Properties _defaultProperties;
    
    /**
     * Get the properly-initialized APC configuration object.
     * @param propURL URL to read configuration options from, if they don't exist already
     *                 (reading is done if the underlying instance does not yet exist)
     * @return The APC configuration read from the {@code propURL}
     */
    public static synchronized APCAdapterAPCConfiguration getInstance(URL propURL)
    {
        return getInstance(propURL, false/*doReload*/);
    }
    
    /**
     * Get the properly-initialized APC configuration object.
     * @param propURL URL to read configuration options from, if they don't exist already
     *                 (reading is done if the underlying instance does not yet exist)
     * @param doReload Reload configuration options from the URL if the instance already exists
     * @return The APC configuration read from the {@code propURL}
     */
    public static synchronized APCAdapterAPCConfiguration getInstance(URL propURL, boolean doReload)
    {
    	// The first call builds the instance from propURL. Later calls ignore propURL unless
    	// doReload is true.
    	if (__instance == null)
        {
    	    __instance = new APCAdapterAPCConfiguration(propURL);
        }
        else if (doReload)
        {
        	__instance.reloadFromURL(propURL);
        }                
        return __instance;
    }
    
    /**
     * Initialize a new APC configuration, reading non-default values from the given URL.
     * See also {@link #getInstance(URL)} for details on initializing the singleton instance.
     * @param propURL URL of properties file
     */
    protected APCAdapterAPCConfiguration(URL propURL)
    {
        __logger.finer("@@APC-Conf@@ Initializing");
       
        // Defaults must exist before loading, because loadPropertiesFromURL chains the loaded
        // properties onto _defaultProperties.
        buildDefaultProperties();
         
        reloadFromURL(propURL);
        
        __logger.finer("@@APC-Conf@@ Initialized");
    }
    
    /**
     * Load configuration from properties stored at the given location.
     * @param propURL URL of the properties file
     */
    public synchronized void reloadFromURL(URL propURL)
    {
        Properties props = loadPropertiesFromURL(propURL);
        
        loadOptionsFromProperties(props);
        
        // Subscribers are notified only after every option from the URL has been applied.
        notifySubscribers();
    }

    protected void buildDefaultProperties()
    {
        _defaultProperties = new Properties();
        // One default entry for each known option, stored in its string form.
        for (VSPConfigOption<?> o : configOptions.values())
        {
            _defaultProperties.setProperty(o.getName(), o.getDefaultAsString());
        }        
    }

    /**
     * Initialize the properties object to the defaults or to the properties read from a given URL.
     * @param propURL Set to null to force the defaults to be used
     * @return the loaded properties, backed by the defaults
     */
    protected Properties loadPropertiesFromURL(URL propURL)
    {
        // Pull from the URL, or fall back on defaults
        Properties props = new Properties(_defaultProperties);
        
        // If no URL to load, it was valid, but we use defaults
        if (propURL == null)
        {
            // A null URL is allowed. The returned properties then hold no entries of their own.
            __logger.finer("@@APC-Conf@@ NULL URL - setting defaults");
        }
        else
        {
            __logger.finer("@@APC-Conf@@ Loading from URL: "+propURL);
            try (InputStream is = propURL.openStream())
            {
                // Entries read here take precedence over the chained defaults when looked up with
                // getProperty.
                props.load(is);
            }
            catch (IOException ioe)
            {
            	// An IOException is rethrown unchecked, so a URL that cannot be read fails
            	// getInstance or reloadFromURL.
            	throw new RuntimeException("Got IO Exception opening URL: "+
                                                    propURL + "\nException is:"+ioe, ioe);
            }
        }
        return props;
    }

    protected void loadOptionsFromProperties(Properties props)
    {
        // Clearing first keeps miscellaneous properties from an earlier load from surviving a
        // reload.
        miscProperties.clear();

        // stringPropertyNames returns the entries read from the URL and the chained defaults, so
        // an option the URL omits goes back to its default.
        for (Object propKey : props.stringPropertyNames())
        {
            String propName = (String)propKey;
            String propVal  = props.getProperty(propName);
            
            setAPCConfigOption(propName, propVal);
        }
    }
    
    public void setAPCConfigOption(String propName, String propVal)
    {
        // Names matching a known option set that typed option. Any other name is kept as a raw
        // string in miscProperties.
        VSPConfigOption<?> conf = (VSPConfigOption<?>) configOptions.get(propName);
        if (conf != null)
        {
        	conf.setFromString(propVal);
            __logger.finer("@@APC-Conf@@ Setting APC option: "+conf.getName()+" == "+conf.get());
        }
        else
        {
            miscProperties.put(propName, propVal);
            __logger.finer("@@APC-Conf@@ Setting miscellaneous APC property: "+propName+" == "+propVal);
        }
    }
    
    public String getAPCConfigOption(String propName)
    {
        VSPConfigOption<?> conf = (VSPConfigOption<?>) configOptions.get(propName);
        if (conf != null)
        {
        	// A known option is reported through the string form of its current value.
        	String propVal = conf.get().toString();
            __logger.finer("@@APC-Conf@@ Reading APC option: "+conf.getName()+" == "+propVal);
            return propVal;
        }
        else
        {
        	// Names that are not known options are read from miscProperties.
        	// A name that is not stored either reads as null.
        	Object miscVal = miscProperties.get(propName);
        	String propVal = (miscVal == null) ? null : miscVal.toString();
            __logger.finer("@@APC-Conf@@ Getting miscellaneous APC property: "+propName+" == "+propVal);
            return propVal;
        }            
    }

}

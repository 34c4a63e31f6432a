package com.ibm.ensemble.common.control.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The service configuration: the properties file placementoptimizer.properties that ships at the
 * root of the class path, read once. A system property whose name starts with "vsi." overrides
 * the file's setting of the same name, so a start script or a test can point the service
 * elsewhere without another file.
 */
public class Configuration {

	/** Name of the configuration file on the class path. */
	public static final String SERVICE_CONFIG_FILE = "placementoptimizer.properties";

	private static final String OVERRIDE_PREFIX = "vsi.";

	private static Configuration _instance;

	private final Properties _fileProperties;

	private Configuration(Properties fileProperties) {
		_fileProperties = fileProperties;
	}

	/**
	 * @throws IllegalStateException when the configuration file is missing or unreadable
	 */
	public static synchronized Configuration getInstance() {
		if (_instance == null) {
			_instance = new Configuration(load());
		}
		return _instance;
	}

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(SERVICE_CONFIG_FILE)) {
			if (in == null) {
				throw new IllegalStateException(SERVICE_CONFIG_FILE + " is not on the class path");
			}
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SERVICE_CONFIG_FILE, e);
		}
		return props;
	}

	/**
	 * @return a new copy of the settings, with the system property overrides as they are now
	 */
	public Properties getServiceConfigProperties() {
		Properties props = new Properties();
		props.putAll(_fileProperties);
		Properties system = System.getProperties();
		for (String name : system.stringPropertyNames()) {
			if (name.startsWith(OVERRIDE_PREFIX)) {
				props.setProperty(name, system.getProperty(name));
			}
		}
		return props;
	}
}

package com.ibm.ensemble.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Writes named entries to the service's log, the "vsilogger" logger.
 */
public class LogUtilities {

	private static final Logger sLOGGER = Logger.getLogger("vsilogger");

	private LogUtilities() {
	}

	/**
	 * Logs "name=value" at INFO, with the calling thread's name, so that the records of one
	 * request can be found by the entry (for example the id of a new plan).
	 */
	public static void addLogEntry(String name, String value) {
		if (sLOGGER.isLoggable(Level.INFO)) {
			LogRecord record = new LogRecord(Level.INFO, "[{0}] {1}={2}");
			record.setParameters(new Object[] { Thread.currentThread().getName(), name, value });
			record.setLoggerName(sLOGGER.getName());
			record.setSourceClassName(LogUtilities.class.getName());
			record.setSourceMethodName("addLogEntry");
			sLOGGER.log(record);
		}
	}
}

/*
 * Routes messages to log4j loggers kept one per device ID, using the key "nta" when the ID is
 * null. Each logger is created on first use and cached. It writes to the shared output.log under
 * App.TestResultPath, to an output.log in the device's own folder when there is an ID, and to the
 * console. Write picks the log4j method by level, and Catching logs a throwable at fatal level.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class Logger {
	
	private final static String defaultLoggerKey = "nta";
	private static Hashtable<String,org.apache.log4j.Logger> DeviceLoggerMapping = new Hashtable<String,org.apache.log4j.Logger>();
	
	/**
	 * Synchronized so two threads cannot both add appenders for one key; log4j returns the same
	 * logger for a name, so creating it twice would duplicate every line.
	 */
	private static synchronized org.apache.log4j.Logger getLoggerByID(String deviceID)
	{
		String loggerKey = deviceID != null ? deviceID : defaultLoggerKey;
		// App.TestResultPath is read only when a key is first seen, so it must be set before the
		// first message for that key.
		String logFilePath = App.TestResultPath + File.separator + "output.log";	
		org.apache.log4j.Logger logger = null;
		
		if (DeviceLoggerMapping.containsKey(loggerKey) == false)
		{
			logger = org.apache.log4j.Logger.getLogger(loggerKey);
			Layout layout = new PatternLayout("%d{MMM/dd HH:mm:ss} [%p] %m%n");
			Appender appender = null;
			try {
				appender = new FileAppender(layout,logFilePath);
				logger.addAppender(appender);
			} catch (IOException e) {
				// If a file cannot be opened, the logger still gets its other appenders.
				e.printStackTrace();
			}
		
			if (deviceID != null)
			{			
				String deviceLogFilePath = App.TestResultPath + File.separator + deviceID  + File.separator + "output.log";
				Appender deviceAppender = null;
				try {
					deviceAppender = new FileAppender(layout, deviceLogFilePath);
					logger.addAppender(deviceAppender);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			Appender consoleAppender = new ConsoleAppender(layout);
			logger.addAppender(consoleAppender);
			DeviceLoggerMapping.put(loggerKey, logger);
		}
		else
		{
			logger = DeviceLoggerMapping.get(loggerKey);
		}
		
		return logger;
	}
	
	public static void Write(String message, String deviceID)
	{
		// Argument order differs from the three-argument overload: here the message comes first.
		Write(deviceID, message, Level.INFO);
	}
	
	public static void Write(String deviceID, String message, Level enuLevel)
	{		
		org.apache.log4j.Logger logger = getLoggerByID(deviceID);	
		
		try
		{
			// Levels are compared by identity; any level other than these six writes nothing.
			if (Level.FATAL == enuLevel)
			{
				logger.fatal(message);
			}
			else if (Level.ERROR == enuLevel)
			{
				logger.error(message);
			}
			else if (Level.WARN == enuLevel)
			{
				logger.warn(message);
			}
			else if (Level.INFO == enuLevel)
			{
				logger.info(message);
			}
			else if (Level.DEBUG == enuLevel)
			{
				logger.debug(message);
			}
			else if (Level.TRACE == enuLevel)
			{
				logger.trace(message);
			}
		}
		catch(Exception ex)
		{
			Catching(deviceID, ex);
		}
	}
	
	public static void Catching(String deviceID, Throwable t)
	{
		// Exceptions raised while logging are swallowed, so none reaches the caller.
		try
		{
			org.apache.log4j.Logger logger = getLoggerByID(deviceID);
			// The device ID is logged as the message text, followed by the throwable.
			logger.fatal(deviceID, t);
		}
		catch(Exception ex)
		{
		}
	}
}

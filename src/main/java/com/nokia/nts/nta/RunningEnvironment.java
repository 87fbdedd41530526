/*
 * Detects the host OS from os.name and caches the result in a static field.
 */
package com.nokia.nts.nta;

public class RunningEnvironment
{	
	private static OSTypeEnum enuOSType = OSTypeEnum.Unknown;
	
	public static OSTypeEnum GetOSType()
	{
		// Only a known result is cached, so on an unrecognised OS the property is read and logged
		// again on every call.
		if(enuOSType == OSTypeEnum.Unknown )
		{			
			String OSTypeString = System.getProperty("os.name");
			if(OSTypeString != null && OSTypeString != "")
			{
				
				// Case-insensitive substring match; Linux is checked before Windows.
				if(OSTypeString.toUpperCase().indexOf("LINUX") !=  -1)
				{
					enuOSType = OSTypeEnum.Linux;
				}
				else if(OSTypeString.toUpperCase().indexOf("WINDOWS") !=  -1)
				{
					enuOSType = OSTypeEnum.Windows;
				}
			}
			Logger.Write("Running environment: " + enuOSType, null);
		}
		return enuOSType;
	}
}

package com.nokia.nts.nta;

//Current Operating System.
public enum OSTypeEnum{	 
	/**
	 * Unknown makes both launcher path lookups return null.
	 */
	Unknown,
	Windows,
	Linux
}

package com.nokia.nts.nta;

/**
 * Run returns the started process, or null when none is started.
 */
public interface IExecutor {
	
	/**
	 * initialize the test case before run it
	 */
	void Init();
	
	/**
	 * @param deviceID
	 * @param parameters
	 * @param testcase
	 * @param refPhoneDeviceID
	 * @param usePOX
	 */
	Process Run(String deviceID, String parameters, TestCase testcase, String refPhoneDeviceID, Boolean usePOX);	
}

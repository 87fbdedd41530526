/*
 * Base executor. Run stores the POX flag, lets BeforeRunning register the case start with
 * TestResultManager, then calls Execute, which subclasses override to launch the case and return
 * its process; the base Execute returns null.
 */
package com.nokia.nts.nta;

public class Executor implements IExecutor {

	protected Boolean UsePOX = false;
	
	public void Init() {
		
	}

	@Override
	public Process Run(String deviceID, String parameters, TestCase testcase,
			String refPhoneDeviceID, Boolean usePOX) {
		
		Process resultProcess = null;
		// Stored in the field so that BeforeRunning and Execute overrides can read it.
		UsePOX = usePOX;
		BeforeRunning(deviceID, parameters, testcase, refPhoneDeviceID);		
		resultProcess = Execute(deviceID, parameters, testcase, refPhoneDeviceID);
		return resultProcess;
	}
	
	public void BeforeRunning(String deviceID, String parameters, TestCase testcase,
			String refPhoneDeviceID)
	{
		TestResultManager.StartTestCase(deviceID, parameters, testcase, refPhoneDeviceID);
	}
	
	/**
	 * Empty hook; Run does not call it.
	 */
	public void AfterRunning(String deviceID, String parameters, TestCase testcase,
			String refPhoneDeviceID)
	{
		
	}

	public Process Execute(String deviceID, String parameters, TestCase testcase,
			String refPhoneDeviceID)
	{
		// overridden by subclasses
		return null;
	}
}

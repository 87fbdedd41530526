/*
 * Runs a CalabashTestCase on a device after checking that its script file exists, and decides
 * whether the app must be reinstalled first. For each device it keeps an MD5 digest of the current
 * task's start time plus the target APK name and location. A device not seen before, or a changed
 * digest, sets the reinstall flag, so the app is reinstalled once per task and APK rather than for
 * every case.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.util.Hashtable;

public class CalabashExecutor extends Executor
{
	/**
	 * Device ID to the digest of the last case run there; Execute overwrites the entry on each
	 * run.
	 */
	public static Hashtable<String, String> DeviceTaskDigestMapping = new Hashtable<String, String>();
	
	/* verify */
	private Boolean Verify(String deviceID, CalabashTestCase calabashTestCase) {
		// True only when ScriptFile is set and exists on disk; otherwise the failure is logged and
		// false returned.
		Boolean result = false;

		if(calabashTestCase.ScriptFile != null && new File(calabashTestCase.ScriptFile).exists())
		{
			result = true;
		}
		else {
			Logger.Write((deviceID) + ":" + calabashTestCase.ScriptFile + " verification is failed!", deviceID);
		}
		
		return result;
	}
	
	@Override
	public void Init()
    {
    	
	}
    
    @Override
    public Process Execute(String deviceID, String parameters, TestCase testcase, String refPhoneDeviceID)
    {
    	if(testcase != null) {
    		
    		// The cast sits outside the try, so a TestCase of another type throws
    		// ClassCastException out of Execute.
    		CalabashTestCase calabashTestCase = (CalabashTestCase)testcase;
    		
    		if(this.Verify(deviceID, calabashTestCase)) {
    	    	try
        		{
        			// Expects TestResultManager to already hold a task for this device; a missing
        			// one throws here and is only logged.
        			ExTestTask newExTestTask = TestResultManager.DeviceCurrentExTestTaskMapping.get(deviceID);
        			String digest = DigestUtils.encodeMD5(newExTestTask.StartTime.toString() + calabashTestCase.TargetApk + calabashTestCase.TargetApkLocation);
        			// E.g. a second case of the same task with the same APK yields an equal
        			// digest, so the flag stays false.
        			Boolean isReinstallingApp = false;
        			if(!DeviceTaskDigestMapping.containsKey(deviceID)) {
        				isReinstallingApp = true;
        			}
        			else if(!DeviceTaskDigestMapping.get(deviceID).equals(digest)){
        				isReinstallingApp = true;
        			}
        			
        			DeviceTaskDigestMapping.put(deviceID, digest);
        			// RunFeatures returns null, so Execute returns null on every path.
        			return new CalabashCommand().RunFeatures(calabashTestCase.ScriptFile, deviceID, calabashTestCase.TargetApk, calabashTestCase.TargetApkLocation, isReinstallingApp);
        		} 
        		catch (Exception ex)
        		{
        			Logger.Write(calabashTestCase.ScriptFile + " couldn't be executed.", deviceID);
        		}
    		}
    	}
    	else {
    		Logger.Write("Current test case is null!", deviceID);
    	}
    	return null;
	}

}

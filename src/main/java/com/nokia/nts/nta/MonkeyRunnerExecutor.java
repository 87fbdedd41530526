package com.nokia.nts.nta;

import java.io.File;

/*
 * MonkeyRunner test cases executor.
 */
public class MonkeyRunnerExecutor extends Executor {

	//Verify the file is a effectual file.
	private Boolean Verify(String deviceID, MonkeyRunnerTestCase monkeyRunnerTestCase){
		// Passes when Location names an existing path. Only existence is checked, so a directory
		// passes too; a case without a location fails.
		Boolean result=false;
		if(monkeyRunnerTestCase.Location!=null && new File(monkeyRunnerTestCase.Location).exists())
			result=true;
		else
			Logger.Write(deviceID + ":" + monkeyRunnerTestCase.Location+" verification is failed!",deviceID);
		return result;
	}

	@Override
	public void Init() {
		
	}

	@Override
	public Process Execute(String deviceID, String parameters, TestCase testcase, String refPhoneDeviceID) {
		if(testcase!=null){
			// Assumes only MonkeyRunnerTestCase instances reach this executor; any other type
			// throws ClassCastException.
			MonkeyRunnerTestCase monkeyRunnerTestCase=(MonkeyRunnerTestCase) testcase;
			if(Verify(deviceID, monkeyRunnerTestCase)){
				try {
					MonkeyRunnerCommand MonkeyrunnerCmd=new MonkeyRunnerCommand();
					// Returns null even on success, because the script runs in the background.
					return MonkeyrunnerCmd.RunPythonProgramFile(monkeyRunnerTestCase.Location,deviceID,
							parameters,refPhoneDeviceID,UsePOX);
				} catch (Exception e) {
					Logger.Write(monkeyRunnerTestCase.Location + " couldn't be executed.",deviceID);
				}
			}
		}else{
			Logger.Write("Current test case is null!",deviceID);
		}
		return null;
	}
}

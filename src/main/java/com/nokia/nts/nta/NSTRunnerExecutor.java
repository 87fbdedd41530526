package com.nokia.nts.nta;

import java.io.File;

/*
 * NSTRunner test cases executor.
 */
public class NSTRunnerExecutor extends Executor {

	//Verify the file is a effectual file.
	private Boolean Verify(String deviceID, NSTRunnerTestCase nstRunnerTestCase){
		// Passes when Location names an existing path. A directory also passes; a case without a
		// location fails.
		Boolean result=false;
		if(nstRunnerTestCase.Location!=null && new File(nstRunnerTestCase.Location).exists())
			result=true;
		else
			Logger.Write(deviceID + ":" + nstRunnerTestCase.Location+" verification is failed!",deviceID);
		return result;
	}

	@Override
	public void Init() {
		
	}

	@Override
	public Process Execute(String deviceID, String parameters, TestCase testcase, String refPhoneDeviceID) {
		if(testcase!=null){
			// Assumes only NSTRunnerTestCase instances reach this executor; other types throw
			// ClassCastException.
			NSTRunnerTestCase nstRunnerTestCase=(NSTRunnerTestCase) testcase;
			if(Verify(deviceID, nstRunnerTestCase)){
				try {
					NSTRunnerCommand NSTRunnerCmd=new NSTRunnerCommand();
					// Returns null even on success, because the script runs in the background.
					return NSTRunnerCmd.RunPythonProgramFile(nstRunnerTestCase.Location,deviceID,
							parameters,refPhoneDeviceID,UsePOX);
				} catch (Exception e) {
					Logger.Write(nstRunnerTestCase.Location + " couldn't be executed.",deviceID);
				}
			}
		}else{
			Logger.Write("Current test case is null!",deviceID);
		}
		return null;
	}
}

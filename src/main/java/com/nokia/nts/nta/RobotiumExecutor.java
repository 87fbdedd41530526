/*
 * Handles Robotium test cases: the public Execute casts the case, checks that its Location names
 * an existing file and logs progress through Logger, and it returns null in every path.
 */
package com.nokia.nts.nta;

import java.io.File;

public class RobotiumExecutor extends Executor
{		
	/**
	 * Fails, and logs the location, when Location is null or no file exists at that path.
	 */
	private Boolean Verify(String deviceID, RobotiumTestCase robotiumTestCase)
	{
		Boolean result = false;		
		if(robotiumTestCase.Location != null && new File(robotiumTestCase.Location).exists())
		{								
			result = true;
		}
		else
		{
			Logger.Write(deviceID + ":" + robotiumTestCase.Location + " verification is failed!", deviceID);
		}				
		return result;
	}
	
	private void Execute(String testPackage)
	{
	}

	@Override
	public void Init()
	{
	}
	
	@Override
	public Process Execute(String deviceID, String parameters, TestCase testCase, String refPhoneDeviceID)
	{
			
		if(testCase != null)
		{						
			Logger.Write("Robotium test case has been finished." , deviceID);
			// The cast is outside the try, so a case of another type throws ClassCastException to
			// the caller.
			RobotiumTestCase robotiumTestCase = (RobotiumTestCase)testCase;
			
			
			if(Verify(deviceID, robotiumTestCase))
			{				
				try
				{
					
					Logger.Write(robotiumTestCase.PackageName + " has been intalled.", deviceID);
					
					Execute(robotiumTestCase.PackageName);					
				}
				catch(Exception ex)
				{					
					Logger.Write(robotiumTestCase.Location + " couldn't be executed.", deviceID);
				}				
			}						
		}
		else
		{
			Logger.Write("Current test case is null!", deviceID);
		}
		
		return null;
	}
}

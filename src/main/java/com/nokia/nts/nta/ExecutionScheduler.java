/*
 * Polls for connected devices every five seconds. For each device that the test plan selects and
 * that has not finished, it picks the next test case, chooses an executor by the case's class, and
 * runs it. GetNextTestCase walks the plan's task list for each device and keeps the last case it
 * handed out in a static map that all instances share. When no case is left, it marks the device
 * finished, and both methods skip finished devices from then on. Start leaves its endless loop
 * only through an exception thrown outside the inner catches, such as an interrupt during the
 * five-second pause.
 */
package com.nokia.nts.nta;

import java.util.ArrayList;
import java.util.Hashtable;

public class ExecutionScheduler {
	private TestPlan m_TestPlan = null;	
	
	public ExecutionScheduler(TestPlan testPlan)
	{
		m_TestPlan = testPlan;
	}
	
	// <DeviceID, TestCase> (The current TestCase instance map of device)
	private static Hashtable<String,TestCase> deviceCurrentTestCaseMapping = new Hashtable<String,TestCase>();
	
	/**
	 * Set to true once a device has no further case. It is static, so every scheduler sees the
	 * same flags.
	 */
	public static Hashtable<String,Boolean> deviceFinishStatus = new Hashtable<String,Boolean>();

	/**
	 * @param deviceID
	 * @return TestCase instance
	 */	
	private TestCase GetNextTestCase(String deviceID)
	{
		TestCase executionTestCase = null;
		
		// A finished device gets null at once, and the finish message is not logged again.
		if(ExecutionScheduler.deviceFinishStatus.containsKey(deviceID) && ExecutionScheduler.deviceFinishStatus.get(deviceID)==true)
		{
			return executionTestCase;
		}
		
		// First request for this device: take the head case of the first task that is assigned to
		// it and has any cases.
		if (deviceCurrentTestCaseMapping.containsKey(deviceID) == false)
		{			
			for(TestTask tt = m_TestPlan.TestTaskHead; tt != null; tt = (TestTask)tt.Next)
			{
				// A null or empty AssignTo means every device. Otherwise the device ID only has to
				// occur somewhere in the string, so "dev1" also matches "dev10,dev11".
				if(tt.AssignTo == null || tt.AssignTo.isEmpty() || tt.AssignTo.indexOf(deviceID) != -1)
				{			
					if(tt.TestCaseHead != null)
					{
						executionTestCase = tt.TestCaseHead;
						deviceCurrentTestCaseMapping.put(deviceID, executionTestCase);
						break;
					}
				}
			}
		}
		else
		{
			// check the current task is contain the next case or not, if not move into next task.		
			TestCase prevTestCase = deviceCurrentTestCaseMapping.get(deviceID);
			
			if(prevTestCase != null)
			{
				TestTask tt = (TestTask)prevTestCase.Parent;
				// Leave the current task in two cases. Either it has no timeout and its last case
				// was handed out, or it has a timeout and TestResultManager's valid time has
				// reached it. For example, Timeout 600 with 600 reported moves on even in the
				// middle of the list.
				if ((tt.Timeout == 0 && prevTestCase.Next == null) || (tt.Timeout > 0 && tt.Timeout <= TestResultManager.GetCurrentTaskValidTime(deviceID)))
				{
					// Search from the following task with the same assignment rule; if none fits,
					// executionTestCase stays null and the device is marked finished below.
					tt = (TestTask)tt.Next;
					while(tt != null)
					{
						if (tt.AssignTo == null || tt.AssignTo.isEmpty() || tt.AssignTo.indexOf(deviceID) != -1)
						{
							if(tt.TestCaseHead != null)
							{
								executionTestCase = tt.TestCaseHead;
								deviceCurrentTestCaseMapping.put(deviceID, executionTestCase);
								break;
							}					
						}
						tt = (TestTask)tt.Next;
					}
				}
				else if(tt.Timeout > 0 && tt.Timeout > TestResultManager.GetCurrentTaskValidTime(deviceID) && prevTestCase.Next == null)
				{	
					executionTestCase = (TestCase)prevTestCase.Head;
					deviceCurrentTestCaseMapping.put(deviceID, executionTestCase);
					tt.Loops ++;
					Logger.Write(String.format("The test cases of %s are not enough, the next test case will start at head. loops = %s", deviceID, tt.Loops), deviceID);
				}
				else if (prevTestCase.Next != null)
				{						
					executionTestCase = (TestCase)prevTestCase.Next;					
					deviceCurrentTestCaseMapping.put(deviceID, executionTestCase);
				}				
			}
		}
		
		// Null here means no assigned task with cases remains; the flag makes later calls and
		// Start skip this device.
		if (executionTestCase == null)
		{
			deviceFinishStatus.put(deviceID, true);
			Logger.Write(String.format("The tasks of %s are finished.", deviceID), deviceID);
		}
		
		return executionTestCase;
	}		
	
	public void Start() throws Exception
	{
		// With nothing to schedule, return without entering the loop.
		if (m_TestPlan == null || m_TestPlan.TestTaskHead == null)
		{
			Logger.Write("TestPlan is null or tast task size is zero.", null);
    		return;
		}
		
		Thread.sleep(5000);
    	
		Logger.Write("ExecutionScheduler is started.", null);
		
		while(true)
		{
			try
			{
				ArrayList<String> deveiceList = DeviceProcessManager.GetAvailableDeviceList();        	
	        	// The plan's selected devices come as one string and are checked below with
	        	// indexOf, which is a substring test.
	        	String deviceIDs = m_TestPlan.GetAvailableDeviceList();
	        	
	        	// get available device list
	        	if (deveiceList != null && deveiceList.size() > 0)
	        	{
	        		// loop devices
	        		for (String deviceID : deveiceList)
	        		{
	        			try
	        			{
		        			if (ExecutionScheduler.deviceFinishStatus.containsKey(deviceID) && ExecutionScheduler.deviceFinishStatus.get(deviceID)==true)
		        			{
		        				continue;
		        			}
		        			
		        			// check the device is selected or not of current TestPlan
		        			if ( deviceIDs.indexOf(deviceID) == -1)
		        			{
		        				continue;
		        			}
		        			
	        				// This already moves the device's position in the plan, even if the
	        				// case is then not run below.
	        				TestCase executionTestCase = GetNextTestCase(deviceID);
	        				
	        				if(executionTestCase == null)
	        				{
	        					continue;
	        				}
		        			
	        				IExecutor testCaseExecutor = null;
		        			String refDeviceID=null;
		        			
		        			// reference phone
		        			if (deviceID != null && executionTestCase.RefPhone == true)
		        			{
		        				String ref = m_TestPlan.GetRefDeviceID(deviceID);
		        				refDeviceID = RefDeviceManager.GetAvailableDevice(ref);		            				
		        				if(refDeviceID == null ||refDeviceID.trim().isEmpty())
		        				{		            					
		        					Logger.Write(String.format("There isn't a available ref device for %s", deviceID), deviceID);
		        				}
		        			}
	            			
		        			// A reference case runs only with a non-null reference ID. Otherwise
		        			// nothing runs this pass, and because the position already moved to
		        			// this case, the next pass continues after it.
		        			if ( (executionTestCase.RefPhone==true && refDeviceID != null) || executionTestCase.RefPhone==false )
		        			{
		        				// The executor is chosen by the case's runtime class; a case of
		        				// any other class leaves it null and is not run.
		        				if(executionTestCase instanceof MonkeyRunnerTestCase)
			        			{
			        				testCaseExecutor = new MonkeyRunnerExecutor();
			        			}        			
			        			else if(executionTestCase instanceof RobotiumTestCase)
			        			{
			        				testCaseExecutor = new RobotiumExecutor();
			        			}
			        			else if(executionTestCase instanceof CalabashTestCase)
			        			{
			        				testCaseExecutor = new CalabashExecutor();
			        			}
			        			else if(executionTestCase instanceof NSTRunnerTestCase)
			        			{
			        				testCaseExecutor = new NSTRunnerExecutor();
			        			}
			        			
			        			if (testCaseExecutor != null)
			        			{
			        				// Each case gets a fresh executor, run with null parameters
			        				// and the case's own UsePOX flag.
			        				testCaseExecutor.Init();
			        				testCaseExecutor.Run(deviceID, null, executionTestCase, refDeviceID, executionTestCase.UsePOX);
			        			}
		        			}	           			
		        			
           				 	// Two-second pause between devices within one pass.
           				 	Thread.sleep(2000);
	        			}
	        			catch(Exception ex)
	        			{
	        				Logger.Catching(null, ex);
	        			}
	        		}
	        	}				
			}
			catch (Exception ex)
			{
				// A failure fetching the device lists abandons only this pass.
				Logger.Catching(null, ex);
			}
			
			Thread.sleep(5000);
		}
	}			
}

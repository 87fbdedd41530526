/*
 * Tracks which attached Android devices are free to run a test. The run loop polls ADBCommand.Scan
 * every 5 seconds, refreshing each device's heartbeat and adding newly seen devices as finished,
 * that is idle. Push marks a device busy only if it is idle and was seen within the last 10
 * seconds, and Release marks it finished again. The query methods report devices that are both
 * idle and live. All state sits in one static map shared by every caller; run, Push and Release
 * update it under one static lock, while the query methods read it without the lock.
 */
package com.nokia.nts.nta;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceProcessManager extends Thread
{
	/**
	 * Makes Push's check-then-mark a single step, so two concurrent callers cannot both claim the
	 * same idle device.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Device ID to its record; this class adds entries but never removes them, so a disconnected
	 * device stays listed with an aging heartbeat.
	 */
	private static Hashtable< String, DeviceProcessEntity > DeviceProcessIDMapping = new Hashtable< String, DeviceProcessEntity >();
	
	@Override
	public void run()
	{
		// Runs for the life of the thread; a failing scan is logged and the next pass comes after
		// the sleep.
		while (true)
		{
			try
			{
				try
				{
					ArrayList<String> lstDeviceID = ADBCommand.Scan();
					
					for(String deviceID : lstDeviceID)
					{
						Boolean isDeviceProcessIDMappingLock = false;
						try
						{
							// The update waits while another thread holds the lock, and unlock is
							// called only when the lock was acquired.
							lock.lock();
							isDeviceProcessIDMappingLock = true;
							if (DeviceProcessIDMapping.containsKey(deviceID))
							{
								DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(deviceID);
								taskProcessEntity.DeviceHeartbeat = new Date();
							}
							else
							{
								DeviceProcessEntity taskProcessEntity = new DeviceProcessEntity();
								taskProcessEntity.DeviceID = deviceID;
								taskProcessEntity.DeviceHeartbeat = new Date();
								// A newly seen device starts as finished, so Push can claim it at
								// once.
								taskProcessEntity.IsFinished = true;
								DeviceProcessIDMapping.put(deviceID, taskProcessEntity);
							}
						}
						finally
						{
							if(isDeviceProcessIDMappingLock) {
								lock.unlock();
							}
						}
					}
					for (Map.Entry<String, DeviceProcessEntity> item : DeviceProcessIDMapping.entrySet())
					{
						if(item.getValue().SubProcess != null && item.getValue().IsFinished) {
							
						}
					}
					
				}
				catch (Exception ex)
				{
					Logger.Catching(null, ex);
				}
			}
			catch (Exception ex)
			{
				Logger.Catching(null, ex);
			}
			
			try 
			{
				// A 5-second period keeps a connected device inside isLive's 10-second window;
				// missing two scans in a row makes it unavailable.
				Thread.sleep(5000);
			} 
			catch (InterruptedException e) 
			{
				Logger.Catching(null, e);
			}
		}
	}
	
	/* Device Status Operation */
	
	public static void Push(String deviceID) throws Exception
	{
		// Throws an Exception with no message when the device is unknown, already busy, or its
		// heartbeat is over 10 s old; otherwise stamps the start time and marks it busy.
		Boolean isDeviceProcessIDMappingLock = false;
		
		try
		{
			lock.lock();
			isDeviceProcessIDMappingLock = true;
			
			if(!DeviceProcessIDMapping.containsKey(deviceID)) {
				throw new Exception();
			}
			
			DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(deviceID);
			
			if(!taskProcessEntity.IsFinished || !DeviceProcessManager.isLive(taskProcessEntity.DeviceHeartbeat)) {
				throw new Exception();
			}
			
			
			taskProcessEntity.StartTime = new Date();
			taskProcessEntity.IsFinished = false;
		}
		finally
		{
			if(isDeviceProcessIDMappingLock) {
				lock.unlock();
			}
		}
		
	}
	
	/**
	 * Marks the device, and the reference phone when one is given, busy for a process that has
	 * already started. If either is unknown, busy or silent, the process is ended and its case
	 * finished before the exception is rethrown.
	 */
	public static void Push(String deviceID, String refPhoneDeviceID, Process process, String resultID, String status) throws Exception
	{
		try
		{
			Push(deviceID);
			if(refPhoneDeviceID != null)
			{
				Logger.Write("Ref Device ID:" + refPhoneDeviceID, deviceID);
				RefDeviceManager.Push(refPhoneDeviceID);
			}
		}
		catch (Exception e)
		{
			process.destroy();
			TestResultManager.FinishTestCase(deviceID, resultID, status);
			throw e;
		}
	}
	
	public static void Release(String deviceID) throws Exception
	{
		// Marks the device finished and stamps the end time; an unknown ID throws
		// NullPointerException, which propagates after the finally has released the lock.
		Boolean isDeviceProcessIDMappingLock = false;
		
		try
		{
			lock.lock();
			isDeviceProcessIDMappingLock = true;
			
			DeviceProcessEntity removeTaskProcessEntity = DeviceProcessIDMapping.get(deviceID);
			removeTaskProcessEntity.EndTime = new Date();
			removeTaskProcessEntity.IsFinished = true;
		}
		finally
		{
			if(isDeviceProcessIDMappingLock) {
				lock.unlock();
			}
		}
    }
	
	public static ArrayList<String> GetAvailableDeviceList()
	{
		// Iterates over a copy of the keys so the scan thread can add devices meanwhile; returns
		// each device that is idle and seen within 10 s.
		ArrayList<String> result = new ArrayList<String>();
		
		for(String key : new ArrayList<String>(DeviceProcessIDMapping.keySet()))
		{
			DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(key);
			if(taskProcessEntity.IsFinished && DeviceProcessManager.isLive(taskProcessEntity.DeviceHeartbeat))
			{
				result.add(key);
			}
		}
		
		return result;
	}
	
	public static ArrayList<String> GetDeviceList()
	{
		// Every known device, whether busy, idle or no longer live.
		ArrayList<String> result = new ArrayList<String>();

		for(String key : new ArrayList<String>(DeviceProcessIDMapping.keySet()))
		{
			result.add(key);
		}
		
		return result;
	}
	
	public static String GetAvailableDevice(TargetDevice targetDevice)
	{
		// With a target ID, returns that ID only if the device is idle and live, and null
		// otherwise, never substituting another device. Without one, returns the first idle, live
		// device in Hashtable iteration order, which is unspecified, or null.
		String result = null;
		
		if (targetDevice != null && targetDevice.DeviceID != null) 
		{
			if (DeviceProcessIDMapping.containsKey(targetDevice.DeviceID)) 
			{
				DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(targetDevice.DeviceID);
				if (taskProcessEntity.IsFinished && DeviceProcessManager.isLive(taskProcessEntity.DeviceHeartbeat)) 
				{
					result = targetDevice.DeviceID;
				}
			}
		} 
		else 
		{
			for(String key : new ArrayList<String>(DeviceProcessIDMapping.keySet()))
			{
				DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(key);
				
				if (taskProcessEntity.IsFinished && DeviceProcessManager.isLive(taskProcessEntity.DeviceHeartbeat))
				{
					result = key;
					break;
				}
			}	
		}

		return result;
	}
	
	public static Boolean IsAvailableDevice(String deviceID)
	{
		// True only when the ID is known, idle and live; a null ID gives false.
		String result = null;

		if (deviceID != null) 
		{
			if (DeviceProcessIDMapping.containsKey(deviceID)) 
			{
				DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(deviceID);
				
				if (taskProcessEntity.IsFinished && DeviceProcessManager.isLive(taskProcessEntity.DeviceHeartbeat)) 
				{
					result = deviceID;
				}
			}
		}

		if(result != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static Date GetDeviceHeartbeat(String deviceID)
	{
		// Last scan time for the device, or null when the ID is null or unknown.
		Date result = null;

		if (deviceID != null) 
		{
			if (DeviceProcessIDMapping.containsKey(deviceID)) 
			{
				DeviceProcessEntity taskProcessEntity = DeviceProcessIDMapping.get(deviceID);
				
				result = taskProcessEntity.DeviceHeartbeat;
			}
		}

		return result;
	}
	
	/* Local Function */
	private static Boolean isLive(Date heartbeatDate)
	{
		// Live means the heartbeat is at most 10,000 ms old, e.g. seen 9 s ago is live and 11 s
		// ago is not; a heartbeat in the future gives a negative difference and also counts as
		// live.
		Boolean result = false;
		
		Date now = new Date();
		long timeoff = now.getTime() - heartbeatDate.getTime();
		
		if(timeoff <= 10000)
		{
			result = true;
		}
		
		return result;
	}
}

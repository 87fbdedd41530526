/*
 * Tracks reference phones in a shared map keyed by device ID. Each entry holds a heartbeat and an
 * IsFinished flag that marks it idle. The run loop polls ADBCommand.ScanRefPhone every five
 * seconds, refreshing heartbeats and adding newly seen phones as idle. Callers find an idle, live
 * phone with GetAvailableDevice, claim it with Push and return it with Release; a phone counts as
 * live only if it was scanned within the last ten seconds.
 */
package com.nokia.nts.nta;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference phone list management.
 */
public class RefDeviceManager extends Thread {
	
	/**
	 * One lock is shared by the scanner, Push and Release over DeviceProcessIDMapping. Each waits
	 * for it, and unlock is called only if it was acquired.
	 */
	private static Lock lock = new ReentrantLock();// Reentrant lock.
	
	@Override
	public void run() {
		while(true){
			try {
				// A failed scan or map update is logged and the loop goes on, so one bad pass does
				// not stop polling.
				try {
					ArrayList<String> lstDeviceID = ADBCommand.ScanRefPhone();
					for (String deviceID : lstDeviceID){
						Boolean isDeviceProcessIDMappingLock=false;
						try {
							RefDeviceManager.lock.lock();
							isDeviceProcessIDMappingLock=true;
							if(RefDeviceManager.DeviceProcessIDMapping.containsKey(deviceID)){
								DeviceProcessEntity taskProcessEntity=RefDeviceManager.DeviceProcessIDMapping.get(deviceID);
								taskProcessEntity.DeviceHeartbeat=new Date();
							}else{
								DeviceProcessEntity taskProcessEntity=new DeviceProcessEntity();
								taskProcessEntity.DeviceID=deviceID;
								taskProcessEntity.DeviceHeartbeat=new Date();
								taskProcessEntity.IsFinished=true;
								RefDeviceManager.DeviceProcessIDMapping.put(deviceID, taskProcessEntity);
							}
						} finally{
							if(isDeviceProcessIDMappingLock)RefDeviceManager.lock.unlock();
						}
					}
				} catch (Exception ex) {
					Logger.Catching(null, ex);
				}
			} catch (Exception ex) {
				Logger.Catching(null, ex);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.Catching(null, e);
			}
		}
	}
	
	// Device-Process mapping dictionary
	public static Hashtable<String,DeviceProcessEntity> DeviceProcessIDMapping=new Hashtable<String,DeviceProcessEntity>();
	
	/**
	 * Mark the reference device as busy.
	 */
	public static void Push(String deviceID) throws Exception{
		Boolean isDeviceProcessIDMappingLock=false;
		try {
			RefDeviceManager.lock.lock();
			isDeviceProcessIDMappingLock=true;
			// A claim succeeds only for a known, idle phone with a live heartbeat. An unknown ID,
			// a busy phone or a stale heartbeat each throws a plain Exception, and the finally
			// still unlocks.
			if(RefDeviceManager.DeviceProcessIDMapping.containsKey(deviceID)){
				DeviceProcessEntity taskProcessEntity=RefDeviceManager.DeviceProcessIDMapping.get(deviceID);
				if(taskProcessEntity.IsFinished){
					if(isLive(taskProcessEntity.DeviceHeartbeat)){
						taskProcessEntity.StartTime=new Date();
						taskProcessEntity.IsFinished=false;
					}else{
						throw new Exception();
					}
				}else{
					throw new Exception();
				}
			}else{
				throw new Exception();	
			}
		} finally{
			if(isDeviceProcessIDMappingLock)RefDeviceManager.lock.unlock();
		}
	}
	
	/**
	 * Release the device and process fields.
	 */
	public static void Release(String deviceID) throws Exception {
		Boolean isDeviceProcessIDMappingLock=false;
		try{
			RefDeviceManager.lock.lock();
			isDeviceProcessIDMappingLock=true;
			DeviceProcessEntity removeTaskProcessEntity=null;
			// For an unknown ID get returns null, so the field write throws; that is logged here
			// and callers see no exception.
			removeTaskProcessEntity=RefDeviceManager.DeviceProcessIDMapping.get(deviceID);
			removeTaskProcessEntity.SubProcess=null;
			removeTaskProcessEntity.EndTime=new Date();
			removeTaskProcessEntity.IsFinished=true;
		} catch (Exception ex) {
			Logger.Catching(null, ex);
		} finally{
			if(isDeviceProcessIDMappingLock)RefDeviceManager.lock.unlock();
		}
	}
	
	/**
	 * Get an idle device id.
	 */
	public static String GetAvailableDevice(){
		String result=null;
		// Keys are copied first so that entries the scanner adds during the loop do not break
		// iteration; the first idle, live key in Hashtable order wins.
		for (String key : new ArrayList<String>(RefDeviceManager.DeviceProcessIDMapping.keySet())) {
			DeviceProcessEntity taskProcessEntity=RefDeviceManager.DeviceProcessIDMapping.get(key);
			if(taskProcessEntity.IsFinished){
				if(isLive(taskProcessEntity.DeviceHeartbeat)){
					result=key;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Get an idle device id.If deviceID is not null, return the current deviceID if the current device is idle.
	 */
	public static String GetAvailableDevice(String deviceID){
		String result=null;
		// A null or blank ID falls back to any idle phone. Otherwise only that exact ID is
		// returned, and only when it is idle and live.
		if(deviceID==null||deviceID.trim().isEmpty()){
			result=GetAvailableDevice();
		}else{
			for (String key : new ArrayList<String>(RefDeviceManager.DeviceProcessIDMapping.keySet())) {
				DeviceProcessEntity taskProcessEntity=RefDeviceManager.DeviceProcessIDMapping.get(key);
				if(taskProcessEntity.IsFinished){
					if(isLive(taskProcessEntity.DeviceHeartbeat) && key.equals(deviceID)){
						result=key;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Judge the checking heartbeat date for the device is alive.
	 */
	private static Boolean isLive(Date heartbeatDate){
		Boolean result=false;
		Date now=new Date();
		// A heartbeat 7000 ms old is live and one 12000 ms old is not, so with a five-second scan
		// a phone found by consecutive scans normally stays live.
		long timeoff=now.getTime() - heartbeatDate.getTime();
		//Heartbeat is in 10s.
		if(timeoff<=1000*10){
			result=true;
		}
		return result;
	}
}

/*
 * Collects failure evidence from test devices over ADB. Each finding is recorded as an ErrorEntity
 * on a per-device DeviceEntity and, when known, on the running ExTestCase. As a thread, it checks
 * device heartbeats every 30 seconds and records a freeze when a device that has not finished
 * stays silent past the disconnect limit. SyncLog is the static entry point for one test case: it
 * builds a timestamped folder path, then runs the dropbox, ADB, dmesg, SD card, RAM dump and
 * optional out-of-memory collectors in turn, and each collector creates the folder only when it
 * has something to save. State shared between the polling thread and SyncLog callers lives in
 * static tables, and every addition to an error list is made while holding the one static lock.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;

public class MTBFResultAnalysing extends Thread {

	/**
	 * Held by every method that creates a DeviceEntity or appends an ErrorEntity, so the device
	 * list and the test case list receive each error under the same lock.
	 */
	private static Lock lock = new ReentrantLock();
	/**
	 * Time of the most recent error recorded from a synced log, keyed by device ID; the dropbox
	 * and SD card collectors write it.
	 */
	private static Hashtable<String, Date> deviceSyncLogTime = new Hashtable<String, Date>();
	/**
	 * One DeviceEntity per device ID, created on first use and kept for the life of the process,
	 * so its ErrorList accumulates errors across test cases.
	 */
	private static Hashtable<String, DeviceEntity> DeviceMapping = new Hashtable<String, DeviceEntity>();
	
	private static void setDeviceSyncLogTime(String deviceID, Date date) {
		deviceSyncLogTime.put(deviceID, date);
	}
	
	/**
	 * Returns the freeze threshold in minutes; run multiplies it by 60000, so 5 becomes 300000 ms.
	 */
	private static int GetMaxDisconnectedTime(){

		int maxDisconnectedTime = 5;		
		
		return maxDisconnectedTime;
	}
	
	/**
	 * Returns the cached entity, or creates one with status 0 and an empty CopyOnWriteArrayList of
	 * errors. Being static synchronized makes the containsKey check and the insert a single step
	 * for concurrent callers. The copy-on-write list lets run and SyncSDCardLog iterate errors
	 * while another thread adds to them, without a ConcurrentModificationException.
	 */
	private static synchronized DeviceEntity GetDeviceEntity(String deviceID) {
		
		DeviceEntity result = null;
		if (!DeviceMapping.containsKey(deviceID)) {
			
			Boolean isDeviceMappingLock = false;
			
			try {
				// Unlock in finally runs only once the lock is held, because unlocking a
				// ReentrantLock the thread does not hold throws IllegalMonitorStateException.
				lock.lock();
				isDeviceMappingLock = true;
				result = new DeviceEntity();
				result.ErrorList = new CopyOnWriteArrayList<ErrorEntity>();
				result.DeviceID = deviceID;
				result.Status = 0;
				DeviceMapping.put(deviceID, result);
			}
			finally {
				if (isDeviceMappingLock) {
					lock.unlock();
				}
			}
		}
		else {
			result = DeviceMapping.get(deviceID);
		}
		
		return result;
	}
	
	public void DetectUIFreeze(String deviceID, String picPath) {
		
	}
	
	@Override
	public void run() {
		
		try {
			
			// mkdir creates only the last path element, so the parent of TestResultPath must
			// already exist; a failure is logged and polling still starts.
			String mtbfResultPath = App.TestResultPath;
			
			try {
		        try {
		    		if (!new File(mtbfResultPath).exists()) {
		    			new File(mtbfResultPath).mkdir();
		    		}
		        }
		        catch(Exception ex) {
		        	Logger.Catching(null, ex);
		        }
			}
			catch (Exception ex)
			{
				Logger.Catching(null, ex);
			}
			
			// Runs for the life of the thread; each pass checks every listed device, then sleeps
			// 30 seconds.
			while (true) {
				
				// One try covers the whole pass, so an exception for one device, such as a null
				// heartbeat, skips the remaining devices until the next pass.
				try {
					
					ArrayList<String> deviceList = DeviceProcessManager.GetDeviceList();
					int maxDisconnectedTime = GetMaxDisconnectedTime();
					 
					Date now = new Date();
					for (String deviceID : deviceList) {
						
						Date heartbeat = DeviceProcessManager.GetDeviceHeartbeat(deviceID);						
						// Worked case: with the 5 minute limit the threshold is 300000 ms, so a
						// heartbeat 360000 ms old records a freeze and one 240000 ms old does not.
						long timeoff = now.getTime() - heartbeat.getTime();
						// Devices with no entry, or with false, in deviceFinishStatus are still
						// checked; a device marked true is never reported as frozen.
						if (!ExecutionScheduler.deviceFinishStatus.containsKey(deviceID) 
								|| 
								!ExecutionScheduler.deviceFinishStatus.get(deviceID)) {
							
							if (timeoff >= 1000*60*maxDisconnectedTime) {
								DeviceEntity deviceEntity = GetDeviceEntity(deviceID);
								
								Boolean isHandled = false;
								// Matches by identity: a freeze entry counts as handled only if
								// its StartTime is the same Date object as this heartbeat. Because
								// new entries store this heartbeat object, a later pass that gets
								// the same object back adds nothing.
								for (ErrorEntity mtbfError : deviceEntity.ErrorList) {
									if (mtbfError.ErrorType == ErrorTypeEnum.freeze &&
										mtbfError.StartTime == heartbeat) {
										isHandled = true;
									}
								}
								
								if (!isHandled) {
									
									Boolean isDeviceMappingLock = false;
									try {
										
										lock.lock();
										isDeviceMappingLock = true;
										
										// ResultID is empty and no log file is attached, because
										// the freeze is inferred from the heartbeat and not from a
										// pulled log.
										ErrorEntity mtbfError = new ErrorEntity();
										mtbfError.ResultID = "";
										mtbfError.ErrorType = ErrorTypeEnum.freeze;
										mtbfError.DetectedTime = new Date();
										// With no current test case, TestCaseNo stays unset and
										// Parent is null. The error is then added only to the
										// device list.
										ExTestCase currentExTestCase = TestResultManager.GetCurrentExTestCase(deviceEntity.DeviceID);
										mtbfError.StartTime = heartbeat;
										if(currentExTestCase != null){
											mtbfError.TestCaseNo = currentExTestCase.TestCaseInstance.No;
										}
										mtbfError.IsHandled = false;
										mtbfError.Parent = currentExTestCase;
										
										deviceEntity.ErrorList.add(mtbfError);
										
										if (currentExTestCase != null) {
											currentExTestCase.ErrorList.add(mtbfError);
										}
									}
									finally {
										
										if (isDeviceMappingLock) {
					    					lock.unlock();
					    				}
									}
								}
							}
						}
					}
				}
				catch (Exception ex) {
					Logger.Catching(null, ex);
				}
				
				try {
					Thread.sleep(1000*30);
				}
				catch (Exception ex1) {
					Logger.Catching(null, ex1);
				}
			}
		}
		catch (Exception ex2) {
			Logger.Catching(null, ex2);
		}
	}
	
	/**
	 * Returns the folder device.log/<yyyyMMddHHmmss>_<test case No> under the device result
	 * folder, or null when no collector created it. For example, case No 12 gives a name of
	 * fourteen digits, an underscore and 12.
	 */
	public static String SyncLog(String deviceID, ExTestCase exTestCase, String resultID) {
		
		// A local SimpleDateFormat is built per call because instances of that class must not be
		// shared across threads without synchronization.
		DateFormat format =new SimpleDateFormat("yyyyMMddHHmmss"); 
		String timeTicket = format.format(new Date());
		timeTicket = timeTicket + "_" + exTestCase.TestCaseInstance.No;
		
		String mtbfResultPath = App.TestResultPath + File.separator + deviceID;
		
		try {
	        
	        mtbfResultPath = mtbfResultPath + File.separator + "device.log";
	        
	        try {
	    		// Creates a directory named device.log; mkdir makes only this last element, so the
	    		// device folder must already exist.
	    		if(!new File(mtbfResultPath).exists()){
	    			new File(mtbfResultPath).mkdir();
	    		}
	        }
	        catch (Exception ex)
	        {
	        	Logger.Catching(deviceID, ex);
	        }
			
	        mtbfResultPath = Util.CombinePath(mtbfResultPath, timeTicket);
						
			// The collectors receive the timestamp path but do not require it to exist; each
			// creates it only on finding something, which the existence check below relies on.
			SyncDropboxLog(deviceID, exTestCase, resultID, mtbfResultPath);
			
			SyncADBLog(deviceID, exTestCase, resultID, mtbfResultPath);

			SyncDmesgLog(deviceID, exTestCase, resultID, mtbfResultPath);
			
			SyncSDCardLog(deviceID, exTestCase, resultID, mtbfResultPath);
			
			SyncRAMDumpLog(deviceID, exTestCase, resultID, mtbfResultPath);
			
			// Heap dumps are collected only when the current test plan enables them for this
			// device.
			if (App.CurrentTestPlan.SyncOOMEnable(deviceID)) {
				SyncOutofMemoryLog(deviceID, exTestCase, resultID, mtbfResultPath);
			}
			
			// A missing folder means nothing was collected, so callers receive null instead of a
			// path to nothing.
			if (!new File(mtbfResultPath).exists()) {
				mtbfResultPath = null;
			}
		}
		catch(Exception ex) {
			Logger.Catching(deviceID, ex);
		}
		
		return mtbfResultPath;
	}
	
	/**
	 * Lists /data/system/dropbox and classifies each entry by substring. For each recognized entry
	 * it pulls the entry into mtbfResultPath, deletes it from the device and records an error.
	 * Deleting keeps the same entry from being reported by the next sync.
	 */
	public static void SyncDropboxLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		
		DeviceEntity deviceEntity = GetDeviceEntity(deviceID);
		
        String dropboxFilePath = "/data/system/dropbox";
		
        try {
		    ArrayList<String> lstDropbox = ADBCommand.Ls(deviceID, dropboxFilePath);
		    if (lstDropbox != null && lstDropbox.size() > 0) {
		    	for (String log : lstDropbox) {
		    		
		    		try {
		    			// The first matching substring wins, and matching is case-sensitive; an
		    			// entry matching none stays unknown and is left on the device.
		    			ErrorTypeEnum errorType = ErrorTypeEnum.unknown;
		    			if (log.indexOf("SYSTEM_TOMBSTONE") != -1) {
		    				errorType = ErrorTypeEnum.SYSTEM_TOMBSTONE;
		    			}
		    			else if (log.indexOf("system_app_crash") != -1) {
		    				errorType = ErrorTypeEnum.system_app_crash;
		    			}
		    			else if (log.indexOf("system_app_anr") != -1) {
		    				errorType = ErrorTypeEnum.system_app_anr;
		    			}
		    			else if (log.indexOf("data_app_crash") != -1) {
		    				errorType = ErrorTypeEnum.data_app_crash;
		    			}
		    			else if (log.indexOf("data_app_anr") != -1) {
		    				errorType = ErrorTypeEnum.data_app_anr;
		    			}
		    			else if (log.indexOf("system_server_crash") != -1) {
		    				errorType = ErrorTypeEnum.system_server_crash;
		    			}
		    			else if (log.indexOf("system_server_watchdog") != -1) {
		    				errorType = ErrorTypeEnum.system_server_watchdog;
		    			}
		    			else if (log.indexOf("SYSTEM_RESTART") != -1) {
		    				errorType = ErrorTypeEnum.SYSTEM_RESTART;
		    			}
		    			else if (log.indexOf("system_server_lowmem") != -1) {
		    				errorType = ErrorTypeEnum.system_server_lowmem;
		    			}
		    			
		    			if (errorType != ErrorTypeEnum.unknown) {
		    				
		    				try {
		    		    		if(!new File(mtbfResultPath).exists()){
		    		    			new File(mtbfResultPath).mkdir();
		    		    		}
		    		        }
		    		        catch (Exception ex)
		    		        {
		    		        	Logger.Catching(deviceID, ex);
		    		        }
			    			
		    				Logger.Write(deviceID, "[" + deviceID + "][" + log + "].", Level.ERROR);
		    				
		    				// The entry is pulled straight into the timestamp folder, which is
		    				// also stored as the error's LocalLogPath.
		    				String logPath = mtbfResultPath;
		    				
		    				if(!new File(logPath).exists()){
		    	    			new File(logPath).mkdir();
		    	    		}
		    				
		    				ADBCommand.Pull(deviceID, dropboxFilePath + "/" + log, logPath);
		    				ADBCommand.RM(deviceID, dropboxFilePath + "/" + log);
		    				
		    				String tombstonesFilePath = "";
		    				// For tombstones, the whole /data/tombstones directory is pulled into
		    				// SYSTEM_TOMBSTONE/<entry>.tomb and then passed to ADBCommand.RM.
		    				if (errorType == ErrorTypeEnum.SYSTEM_TOMBSTONE) {
		    					tombstonesFilePath = "/data/tombstones";
		    					ArrayList<String> lstTombstones = ADBCommand.Ls(deviceID, tombstonesFilePath);
		    					if (lstTombstones != null && lstTombstones.size() > 0) {
			    					String localTombstonesPath = Util.CombinePath(mtbfResultPath, errorType.toString());
			    					localTombstonesPath = Util.CombinePath(localTombstonesPath, log + ".tomb");
			    					
			    					try {
			    						if (!new File(localTombstonesPath).exists()) {
			    							new File(localTombstonesPath).mkdir();
			    						}
			    					}
			    					catch (Exception ex) {
			    						Logger.Catching(deviceID, ex);
			    					}
			    					
			    					ADBCommand.Pull(deviceID, tombstonesFilePath, localTombstonesPath);
			    					ADBCommand.RM(deviceID, tombstonesFilePath);
		    					}
		    				}
		    				
		    				// ANR traces are pulled into <error type>/<entry>.trace; unlike
		    				// tombstones, they are not removed from the device here.
		    				if (errorType == ErrorTypeEnum.system_app_anr || errorType == ErrorTypeEnum.data_app_anr) {
		    					
		    					tombstonesFilePath = "/data/anr";
		    					ArrayList<String> lstTraces = ADBCommand.Ls(deviceID, tombstonesFilePath);
		    					
		    					if (lstTraces != null && lstTraces.size() > 0) {
			    					String localTracePath = Util.CombinePath(mtbfResultPath, errorType.toString());
			    					localTracePath = Util.CombinePath(localTracePath, log + ".trace");
			    					
			    					try {
			    						if(!new File(localTracePath).exists()){
			    							new File(localTracePath).mkdir();
			    			    		}
			    					}
			    					catch (Exception ex) {
			    						Logger.Catching(deviceID, ex);
			    					}
			    					
			    					ADBCommand.Pull(deviceID, tombstonesFilePath, localTracePath);
		    					}
		    				}
		    				
		    				Boolean isDeviceMappingLock = false;
		    				try {
		    					lock.lock();
		    					isDeviceMappingLock = true;
		    					// The error is tied to the test case being synced: StartTime is
		    					// that test case's start, not the time of the crash.
		    					ErrorEntity mtbfError = new ErrorEntity();
		    					mtbfError.LogFile = log;
		    					mtbfError.LocalLogPath = logPath;
		    					mtbfError.ResultID = resultID;
			    				mtbfError.ErrorType = errorType;
			    				mtbfError.DetectedTime = new Date();
			    				mtbfError.TestCaseNo = exTestCase.TestCaseInstance.No;
			    				mtbfError.StartTime = exTestCase.StartTime;
			    				mtbfError.IsHandled = false;
			    				setDeviceSyncLogTime(deviceID, new Date());
			    				mtbfError.Parent = exTestCase;
			    				
			    				deviceEntity.ErrorList.add(mtbfError);
				    			
			    				exTestCase.ErrorList.add(mtbfError);
		    				}
		    				finally {
		    					if (isDeviceMappingLock) {
			    					lock.unlock();
			    				}
		    				}
		    			}
		    			
		    		}
		    		catch (Exception ex2) {
		    			Logger.Catching(deviceID, ex2);
		    		}
		    	}
		    }
	    }
	    catch(Exception ex3) {
	    	Logger.Catching(deviceID, ex3);
	    }		
	}
	
	/**
	 * Pulls rotated adb logs from the SD card into an adb subfolder and deletes each one from the
	 * device. It records that folder on the test case and creates no ErrorEntity.
	 */
	public static void SyncADBLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		
        String adbLogFilePath = "/storage/sdcard1/logs/adb";
		
        try {
		    ArrayList<String> lstadblog = ADBCommand.Ls(deviceID, adbLogFilePath);
		    if (lstadblog != null && lstadblog.size() > 0) {
		    	for (String log : lstadblog) {
		    		
		    		try {
		    			if (log.indexOf("adb-events.log") != -1 ||
		    					log.indexOf("adb-main-system.log") != -1 ||
		    					log.indexOf("adb-radio.log") != -1) {
		    				
		    				// Only names with exactly three dots pass: splitting on the escaped
		    				// dot turns adb-events.log.a.b into four parts, while the live
		    				// adb-events.log gives two and is left in place.
		    				String[] arrString = log.split("\\.");
		    				if (arrString.length == 4)
		    				{
		    					try {
		    			    		if(!new File(mtbfResultPath).exists()){
		    			    			new File(mtbfResultPath).mkdir();
		    			    		}
		    			        }
		    			        catch (Exception ex)
		    			        {
		    			        	Logger.Catching(deviceID, ex);
		    			        }
		    					
		    					Logger.Write(deviceID, "[" + deviceID + "][" + log + "].", Level.ERROR);
		    					
		    					String logPath = Util.CombinePath(mtbfResultPath, "adb");
		    					if(!new File(logPath).exists()){
		    		    			new File(logPath).mkdir();
		    		    		}
		    					
		    					ADBCommand.Pull(deviceID, adbLogFilePath + "/" + log, logPath);
		    					
		    					ADBCommand.RM(deviceID, adbLogFilePath + "/" + log);
		    					
		    					// Assigned for each pulled file, but always to the same adb
		    					// subfolder, so it is set whenever at least one file was pulled.
		    					exTestCase.ADBLogPath = logPath;
		    				}
		    			}
		    		}
		    		catch (Exception ex2) {
		    			Logger.Catching(deviceID, ex2);
		    		}
		    	}
		    }
	    }
	    catch(Exception ex3) {
	    	Logger.Catching(deviceID, ex3);
	    }		
	}
	
	/**
	 * Same flow as SyncADBLog, for names containing dmesg that have four dot-separated parts;
	 * files go into a dmesg subfolder recorded as DmesgLogPath.
	 */
	public static void SyncDmesgLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		
        String dmesgLogFilePath = "/storage/sdcard1/logs/dmesg";
		
        try {
		    ArrayList<String> lstDmesgLog = ADBCommand.Ls(deviceID, dmesgLogFilePath);
		    if (lstDmesgLog != null && lstDmesgLog.size() > 0) {
		    	for (String log : lstDmesgLog) {
		    		
		    		try {
		    			if (log.indexOf("dmesg") != -1) {
		    				
		    				String[] arrString = log.split("\\.");
		    				if (arrString.length == 4)
		    				{
		    					try {
		    			    		if(!new File(mtbfResultPath).exists()){
		    			    			new File(mtbfResultPath).mkdir();
		    			    		}
		    			        }
		    			        catch (Exception ex)
		    			        {
		    			        	Logger.Catching(deviceID, ex);
		    			        }
		    					
		    					Logger.Write(deviceID, "[" + deviceID + "][" + log + "].", Level.ERROR);
		    					
		    					String logPath = Util.CombinePath(mtbfResultPath, "dmesg");
		    					if(!new File(logPath).exists()){
		    		    			new File(logPath).mkdir();
		    		    		}
		    					
		    					ADBCommand.Pull(deviceID, dmesgLogFilePath + "/" + log, logPath);
		    					
		    					ADBCommand.RM(deviceID, dmesgLogFilePath + "/" + log);
		    					
		    					exTestCase.DmesgLogPath = logPath;
		    				}
		    			}
		    		}
		    		catch (Exception ex2) {
		    			Logger.Catching(deviceID, ex2);
		    		}
		    	}
		    }
	    }
	    catch(Exception ex3) {
	    	Logger.Catching(deviceID, ex3);
	    }
	}
	
	/**
	 * Reports new SYSTEM_RESTART zip files from the SD card upload folder. These files are not
	 * deleted from the device, so names already recorded are used to skip them.
	 */
	public static void SyncSDCardLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		
		DeviceEntity deviceEntity = GetDeviceEntity(deviceID);
		
        String systemRestartFilePath = "/storage/sdcard1/logs/upload/SystemRestart";
		
        try {
        	
        	// Names already recorded as SYSTEM_RESTART for this device in earlier syncs, collected
        	// before the device folder is listed.
        	Hashtable<String, Boolean> logFile = new Hashtable<String, Boolean>();
        	
        	if (deviceEntity.ErrorList != null && deviceEntity.ErrorList.size() > 0) {
        		
        		for (ErrorEntity mtbfError : deviceEntity.ErrorList) {
        			
        			if (mtbfError.ErrorType == ErrorTypeEnum.SYSTEM_RESTART) {
        				logFile.put(mtbfError.LogFile, true);
        			}
        		}
        	}
        	
		    ArrayList<String> lstSystemRestartFile = ADBCommand.Ls(deviceID, systemRestartFilePath);
		    
		    String logPath = Util.CombinePath(mtbfResultPath, "sysRestart");
		    
		    if (lstSystemRestartFile != null && lstSystemRestartFile.size() > 0) {
		    	for (String log : lstSystemRestartFile) {
		    		
		    		try {
		    			// Pattern: log_, four digits, then two hyphen-separated groups of 1-2
		    			// digits, an underscore, three hyphen-separated groups of 1-2 digits, any
		    			// non-space text, then any one character before zip, since that dot is
		    			// unescaped.
		    			if (log.matches("log_\\d{4}-\\d{1,2}-\\d{1,2}_\\d{1,2}-\\d{1,2}-\\d{1,2}\\S*.zip") && !logFile.containsKey(log.trim())) {
		    				
		    				try {
		    		    		if (!new File(mtbfResultPath).exists()) {
		    		    			new File(mtbfResultPath).mkdir();
		    		    		}
		    		    		
		    		    		if (!new File(logPath).exists()) {
		    		    			new File(logPath).mkdir();
		    		    		}
		    		        }
		    		        catch(Exception ex) {
		    		        	Logger.Catching(deviceID, ex);
		    		        }
		    		        
		    				Logger.Write(deviceID, "The new error logs has been detected [" + deviceID + "][" + log + "].", Level.ERROR);
		    				
		    				// The whole SystemRestart folder is pulled into sysRestart, once for
		    				// each new matching file in the listing.
		    				ADBCommand.Pull(deviceID, systemRestartFilePath, logPath);
		    					    				
		    				Boolean isDeviceMappingLock = false;
		    				try {
		    					lock.lock();
		    					isDeviceMappingLock = true;
		    					ErrorEntity mtbfError = new ErrorEntity();
		    					
		    					mtbfError.LogFile = log;
		    					mtbfError.LocalLogPath = logPath;
		    					mtbfError.ResultID = resultID;
			    				mtbfError.ErrorType = ErrorTypeEnum.SYSTEM_RESTART;
			    				mtbfError.DetectedTime = new Date();
			    				mtbfError.TestCaseNo = exTestCase.TestCaseInstance.No;
			    				mtbfError.StartTime = exTestCase.StartTime;
			    				mtbfError.IsHandled = false;
			    				setDeviceSyncLogTime(deviceID, new Date());
			    				mtbfError.Parent = exTestCase;
			    				
			    				deviceEntity.ErrorList.add(mtbfError);
			    				
			    				exTestCase.ErrorList.add(mtbfError);
		    				}
		    				finally {
		    					if (isDeviceMappingLock) {
			    					lock.unlock();
			    				}
		    				}		    				
		    			}
		    		}
		    		catch (Exception ex2) {
		    			Logger.Catching(deviceID, ex2);
		    		}
		    	}
		    }
	    }
	    catch(Exception ex3) {
	    	Logger.Catching(deviceID, ex3);
	    }
	}
	
	/**
	 * Runs the external nst.ramdump.jar with the device ID and target folder, and reads a dump
	 * count from the first output line of the form ramdump folder:N. For example, ramdump folder:2
	 * splits into two parts and sets MemDumpLogPath. A missing line, an extra colon or a
	 * non-number leaves the count at 0 and the path unset.
	 */
	public static void SyncRAMDumpLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		try {			
			
	        List<String> result = RAMDumpExecute(new String[] { "java", "-jar", "nst.ramdump.jar", deviceID, mtbfResultPath });
	        int dumpFolder = 0;
	        // A parse failure is swallowed here, so dumpFolder keeps 0.
	        try {
		        if (result != null && result.size() > 0) {
	        		String[] results = result.get(0).split(":");
	        		if (results.length == 2) {
	        			dumpFolder = Integer.parseInt(results[1]);
	        		}
		        }
	        }
	        catch(Exception ex) {
	        
	        }
	        
	        if (dumpFolder > 0) {
	        	exTestCase.MemDumpLogPath = mtbfResultPath + File.separator + "memorydump";
	        }
		}
        catch(Exception ex1) {
        	Logger.Catching(deviceID, ex1);
        }
	}
	
	/**
	 * Returns only the output lines containing "ramdump folder:". The list is empty on any
	 * failure.
	 */
	public static List<String> RAMDumpExecute(String[] command) {
		List<String> lstOutput = new ArrayList<String>();
		try {
			// exec with an array starts the program without a shell, so each element is passed as
			// one argument.
			Process process = Runtime.getRuntime().exec(command);
			final InputStream errorStream = process.getErrorStream();
			final InputStream outputStream = process.getInputStream();
			
			// drains the error stream so the child process does not block on it
			Thread iHandleErrorStreamThread = new Thread() {
				@Override
				public void run() {
					try {
						// Waits 100 ms, then reads the error stream to its end.
						Thread.sleep(100);
					} 
					catch (InterruptedException e) {
						Logger.Catching(null, e);
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
					try {
						try
						{
							// Lines are read and discarded; only reaching the end of the stream
							// matters.
							while (true)
				            {
				                String line = reader.readLine();
				                if (line == null) {
				                	break;
				                }
				            }
						}
						catch (IOException e) {
						}
						finally {
							try {
								errorStream.close();
							} 
							catch (IOException e2) {
							}
						}
					} 
					catch (Exception ex) {
						Logger.Catching(null, ex);
					}
				}
			};
			iHandleErrorStreamThread.start();
			   			
			try {
				// Waits 100 ms, then reads standard output to its end.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {
				Logger.Catching(null, e);
			}
			
			// Reads until the child closes its output, keeping only lines with the ramdump marker.
			BufferedReader reader = new BufferedReader(new InputStreamReader(outputStream));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.indexOf("ramdump folder:") != -1) {
						lstOutput.add(line);
					}
				}
			} 
			catch (Exception ex) {
				Logger.Catching(null, ex);
			}
			finally {
				try {
					outputStream.close();
				} 
				catch (IOException e2) {
					Logger.Catching(null, e2);
				}
			}
			
			try {
				// The wait happens only after standard output has reached its end; an interrupted
				// wait is logged and destroy still runs.
				process.waitFor();
			} 
			catch (InterruptedException e) {
				Logger.Catching(null, e);
			}
			
			process.destroy();
		}
		catch (IOException ex) {
			Logger.Catching(null, ex);
		} 
		catch (Exception ex2) {
			Logger.Catching(null, ex2);
		}
		
		return lstOutput;
	}
	
	/**
	 * Pulls heap dumps through ADBCommand.PullOutofMemory into an OutOfMemory subfolder.
	 * OOMLogPath is set only when the first line containing outofmem: reports a positive count;
	 * for example, outofmem:3 gives 3.
	 */
	public static void SyncOutofMemoryLog(String deviceID, ExTestCase exTestCase, String resultID, String mtbfResultPath) {
		
		try {
			List<String> result = ADBCommand.PullOutofMemory(deviceID, "/data/misc/heap-dumps/", Util.CombinePath(mtbfResultPath, "OutOfMemory"));
			
			int outofmemFile = 0;
	        if (result != null && result.size() > 0) {
	        	
	        	String resultTemp = "";
	        	for (String r : result) {
	        		if (r.indexOf("outofmem:") != -1) {
	        			resultTemp = r;
	        			break;
	        		}
	        	}
	        	
        		// With no marker line, resultTemp stays empty and splits into one part, so the
        		// count stays 0; unlike SyncRAMDumpLog, a non-numeric count throws here and is
        		// logged by the outer catch.
        		String[] results = resultTemp.split(":");
        		if (results.length == 2) {
        			outofmemFile = Integer.parseInt(results[1]);
        		}
	        } 
	        
	        if (outofmemFile > 0) {
	        	exTestCase.OOMLogPath = mtbfResultPath + File.separator + "OutOfMemory";
	        }
		}
		catch (Exception ex) {
			Logger.Catching(deviceID, ex);
		}		
	}
}

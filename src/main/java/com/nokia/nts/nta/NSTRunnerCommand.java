/*
 * Runs a Python script under jython for one device on a background thread and records the result
 * the script reports. The worker builds the command with MonkeyRunnerCommand.ScriptArguments,
 * registers the process with DeviceProcessManager, drains stderr on a second thread and scans
 * stdout for the first result ID and case status, keeping them in this instance's fields. After
 * the process exits it releases the reference phone, reports to TestResultManager and, in a
 * finally block, releases the device.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class NSTRunnerCommand {
	//Test result fields.
	private String resultID;
	private String status;
	
	//Get the path of the related batch file or shell script.
	private static String GetJythonCommandPathFile(){
		if(RunningEnvironment.GetOSType()==OSTypeEnum.Windows){
			if(System.getenv("JYTHON_HOME")==null){
				return "C:\\jython2.5.3\\jython.bat";}
			else 
				return System.getenv("JYTHON_HOME")+"\\jython.bat";
		}else if(RunningEnvironment.GetOSType()==OSTypeEnum.Linux)
			return "jython";
		else
			return null;
	}
	
	/**
	 * Run the certain python program by jython.
	 */
	public Process RunPythonProgramFile(final String programFilePath, final String deviceID,
			String parameters, final String refPhoneDeviceID, final Boolean usePOX){
		try {
			// The caller returns at once and all process work, waiting included, happens on this
			// thread, so the method returns null and the process is reachable only through
			// DeviceProcessManager.
			Thread pt=new Thread() {
	    		public void run() {
	    			Runtime rt = Runtime.getRuntime();
	    				try {
		    				//Try to invoke the system command to run the program.
		    				List<String> arguments=MonkeyRunnerCommand.ScriptArguments(NSTRunnerCommand.GetJythonCommandPathFile(),
		    						programFilePath, deviceID, refPhoneDeviceID, usePOX);
		    				String command=String.join(" ", arguments);
		    				Logger.Write(command,deviceID);
		    				Process p = rt.exec(arguments.toArray(new String[0]));
		    				// On a fresh instance resultID and status are still null here, because
		    				// the scan below has not run yet.
		    				DeviceProcessManager.Push(deviceID, refPhoneDeviceID, p, resultID, status);
		    				final InputStream outputStream = p.getInputStream();
		    				final InputStream errorStream = p.getErrorStream();
		    				//Drain the error stream so the process doesn't block.
		    				Thread te=new Thread(){
		    		    		public void run() {
		    		    			BufferedReader errorReader=new BufferedReader(new InputStreamReader(errorStream));
		    		    	        String line=null;
		    		    	        try {
		    		    	            while ((line=errorReader.readLine()) != null) {
		    		    	            	
		    		    	            }
		    		    	        } catch (IOException e) {
		    		    	        	Logger.Catching(deviceID, e);
		    		    	        } finally {
		    		    	            try {
		    							errorReader.close();
		    							errorStream.close();
		    						} catch (IOException e) {
		    							Logger.Catching(deviceID, e);
		    						}
		    		    	        }
		    		    		}};
		    		    	te.start();
		    				// Stdout is read to end of stream on this thread before waitFor, so
		    				// the process cannot stall on a full output pipe.
		    				BufferedReader outputReader=new BufferedReader(new InputStreamReader(outputStream));
		    	            String line=null;
		    	            try {
		    	            	while ((line=outputReader.readLine()) != null) {
		    	            		if(line!=null){
				    	            	String resultIDKey="[RESULTID]";
				    	            	// Only the first match of each key is kept. The value
				    	            	// starts one character past the key, colons become spaces
				    	            	// and it is trimmed, so "[RESULTID]: 42" yields "42".
				    	            	if(resultID==null && line.indexOf(resultIDKey)!=-1)
				    	            		resultID=line.substring(line.indexOf(resultIDKey)+resultIDKey.length()+1).replace(':', ' ').trim();
				    	                String resultKey="[CASERESULT]";
				    	                if(status==null && line.indexOf(resultKey)!=-1){
				    	                	Logger.Write(line,deviceID);
				    	                    status=line.substring(line.indexOf(resultKey)+resultKey.length()+1).replace(':', ' ').trim();
				    	                }
		    	            		}
		    	            	}
		    	            } catch (IOException e) {
		    	            	Logger.Catching(deviceID, e);
		    	            } finally {
		    	            	try {
		    	            		outputReader.close();
		    	            		outputStream.close();
		    	            	} catch (IOException e) {
		    	            		Logger.Catching(deviceID, e);
		    	            	}
		    	            }
		    				// Each later step has its own try, so a failure in one still lets the
		    				// reference phone release and the result report run.
		    				try {
		    					p.waitFor();
		    					p.destroy();
		    					p=null;
		    				} catch (Exception ex) {
		    					Logger.Catching(deviceID, ex);
		    				}
		    				try {
			    				if(refPhoneDeviceID!=null)
			    					RefDeviceManager.Release(refPhoneDeviceID);
		    				} catch (Exception ex) {
		    					Logger.Catching(deviceID, ex);
		    				}
		    				try {
		    					TestResultManager.FinishTestCase(deviceID,resultID,status);
		    				} catch (Exception ex) {
		    					Logger.Catching(deviceID, ex);
		    				}
		    				Logger.Write(command + " is ending.",deviceID);
		    			} catch (IOException e){
		    				Logger.Catching(deviceID, e);
		    			} catch (InterruptedException e) {
		    				Logger.Catching(deviceID, e);
		    			} catch (Exception e) {
		    				Logger.Catching(deviceID, e);
		    			} finally{
		    				// This runs on every path out of the worker, a failed exec included,
		    				// so the device is released in each case.
		    				try {
		    					DeviceProcessManager.Release(deviceID);
		    				} catch (Exception ex) {
		    					Logger.Catching(deviceID, ex);
		    				}
		    			}
	    		}
	    	};
	    	pt.start();
		} catch (Exception e) {
			System.err.println("NSTRunnerLinuxCmd.RunPythonProgramFile.Error");
			Logger.Catching(deviceID, e);
		}
		return null;
	}
}

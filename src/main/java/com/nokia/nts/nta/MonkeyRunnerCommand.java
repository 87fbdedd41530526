package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonkeyRunnerCommand {
	//Test result fields.
	private String resultID;
	private String status;
	
	//Get the path of the related batch file or shell script.
	private static String GetMonkeyRunnerCommandPathFile(){
		// On Windows the batch file is found under ANDROID_HOME; on Linux the bare name must be on
		// the PATH. Unknown OS types give null.
		if(RunningEnvironment.GetOSType()==OSTypeEnum.Windows)
			return System.getenv("ANDROID_HOME")+"\\tools\\monkeyrunner.bat";
		else if(RunningEnvironment.GetOSType()==OSTypeEnum.Linux)
			return "monkeyrunner";
		else
			return null;
	}
	
	/**
	 * The launcher's arguments: the script, -d and the device, -r and the reference phone when there
	 * is one, and -o 1 for POX. NSTRunnerCommand passes the same arguments to jython.
	 */
	static List<String> ScriptArguments(String commandPathFile, String programFilePath, String deviceID,
			String refPhoneDeviceID, Boolean usePOX){
		List<String> arguments=new ArrayList<String>(Arrays.asList(commandPathFile, programFilePath, "-d", deviceID));
		// The parameters argument of RunPythonProgramFile does not appear in the command.
		if(refPhoneDeviceID!=null){
			arguments.addAll(Arrays.asList("-r", refPhoneDeviceID));
		}
		if(usePOX){
			arguments.addAll(Arrays.asList("-o", "1"));
		}
		return arguments;
	}
	
	/**
	 * Run the certain python program by monkey runner.
	 */
	public Process RunPythonProgramFile(final String programFilePath, final String deviceID,
			String parameters, final String refPhoneDeviceID, final Boolean usePOX){
		try {
			// All work runs on this background thread, so the method returns at once and always
			// returns null. Results reach TestResultManager instead.
			Thread pt=new Thread() {
	    		public void run() {
	    			Runtime rt = Runtime.getRuntime();
	    			try {
	    				//Try to invoke the system command to run the program.
	    				List<String> arguments=ScriptArguments(MonkeyRunnerCommand.GetMonkeyRunnerCommandPathFile(),
	    						programFilePath, deviceID, refPhoneDeviceID, usePOX);
	    				String command=String.join(" ", arguments);
	    				Logger.Write(command,deviceID);
	    				Process p = rt.exec(arguments.toArray(new String[0]));
	    				// The device is marked busy only after exec has started the process.
	    				DeviceProcessManager.Push(deviceID, refPhoneDeviceID, p, resultID, status);
	    				final InputStream outputStream = p.getInputStream();
	    				final InputStream errorStream = p.getErrorStream();
	    				// Stdout is read on its own thread. Only the first [RESULTID] and
	    				// [CASERESULT] lines count; later matches are ignored.
	    				Thread ts=new Thread(){
	    		    		public void run() {
	    		    			BufferedReader br=new BufferedReader(new InputStreamReader(outputStream));
	    		    	        String line=null;
	    		    	        try {
	    		    	            while ((line=br.readLine()) != null) {
	    		    	            	if(line!=null){
		    		    	            	String resultIDKey="[RESULTID]";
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
	    							outputStream.close();
	    						} catch (IOException e) {
	    							Logger.Catching(deviceID, e);
	    						}
	    		    	        }
	    		    		}};
	    		    	ts.start();
	    		    	
	    		    	//Drain the error stream so the process doesn't block.
	    		    	Thread te=new Thread(){
	    		    		public void run() {
	    		    			BufferedReader br=new BufferedReader(new InputStreamReader(errorStream));
	    		    	        String line=null;
	    		    	        try {
	    		    	            while ((line=br.readLine()) != null) {

	    		    	            }
	    		    	        } catch (IOException e) {
	    		    	        	Logger.Catching(deviceID, e);
	    		    	        } finally {
	    		    	            try {
	    							errorStream.close();
	    						} catch (IOException e) {
	    							Logger.Catching(deviceID, e);
	    						}
	    		    	        }
	    		    		}};
	    		    	te.start();
	    				// Blocks until the script exits and its output is read. The reference phone is
	    				// released and the result reported only after that.
	    				p.waitFor();
	    				ts.join();
	    				p.destroy();
	    				p=null;
	    				if(refPhoneDeviceID!=null)
	    					RefDeviceManager.Release(refPhoneDeviceID);
	    				// resultID and status stay null if the script printed no matching line.
	    				TestResultManager.FinishTestCase(deviceID,resultID,status);
	    				Logger.Write(command + " is ending.",deviceID);
	    				DeviceProcessManager.Release(deviceID);
	    			} catch (IOException e){
	    				Logger.Catching(deviceID, e);
	    			} catch (InterruptedException e) {
	    				Logger.Catching(deviceID, e);
	    			} catch (Exception e) {
	    				Logger.Catching(deviceID, e);
	    			}
	    		}
	    	};
	    	pt.start();
		} catch (Exception e) {
			System.err.println("MonkeyRunnerLinuxCmd.RunPythonProgramFile.Error");
			Logger.Catching(deviceID, e);
		}
		return null;
	}
}

/*
 * Captures a device's logcat output in a file on its own thread. run starts adb logcat with
 * standard output appended to the log file. A helper thread relays adb's error output line by line
 * to the device log. run then waits for logcat to exit and destroys the process, so it blocks
 * until adb ends, the thread is interrupted, or starting fails.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogcatTracker extends Thread
{
	private String command = null;
	private String deviceID = null;
	private String logFile = null;
	
	public LogcatTracker(String devID, String logFile)
	{
		this.deviceID = devID;
		this.logFile = logFile;
		// Used only as the text written to the log; the redirection itself is done by
		// ProcessBuilder in run.
		this.command = "adb -s " + this.deviceID + " logcat >>" + logFile;
	}
	
	public void run()
	{
		try
		{
			// logcat's output is appended to the log file, as the logged command shows.
			Process process = new ProcessBuilder("adb", "-s", this.deviceID, "logcat")
					.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(this.logFile))).start();
			Logger.Write(this.command, this.deviceID);
			// The error stream is read on a separate thread so this thread can go on to drain
			// output and wait for the process.
			final InputStream errorStream = process.getErrorStream();
			final InputStream outputStream = process.getInputStream();
			
			// After 100 ms the error stream is relayed to the log until logcat closes it.
			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						Logger.Catching(deviceID, e);
					}
					
					// The loop ends when logcat closes its error stream, normally at process exit.
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
					try
					{
						try
						{
							String line = null;
							while((line = errorReader.readLine()) != null)
							{
								Logger.Write(line, deviceID);
							}
						}
						catch(IOException e)
						{
							Logger.Catching(deviceID, e);
						}
						finally
						{
							try
							{
								errorStream.close();
							}
							catch(IOException e)
							{
								Logger.Catching(deviceID, e);
							}
						}
					}
					catch(Exception e)
					{
						Logger.Catching(deviceID, e);
					}
				}
			}.start();
			
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				Logger.Catching(deviceID, e);
			}
			
			// standard output goes to the log file, so this read ends at once
			BufferedReader outputReader = new BufferedReader(new InputStreamReader(outputStream));
			try
			{
				while(outputReader.readLine() != null)
				{
				}
			}
			catch(IOException e)
			{
				Logger.Catching(deviceID, e);
			}
			catch (Exception e)
			{
				Logger.Catching(deviceID, e);
			}
			finally
			{
				try
				{
					outputStream.close();
				}
				catch(IOException e)
				{
					Logger.Catching(deviceID, e);
				}
			}
			
			try
			{
				// Blocks for the life of logcat; an interrupt is logged and the process is
				// destroyed anyway.
				process.waitFor();
			}
			catch(InterruptedException e)
			{
				Logger.Catching(deviceID, e);
			}
			
			process.destroy();
		}
		catch (IOException e)
		{
			// A failure to start adb, for example when adb is not on the path, is logged and the
			// thread ends.
			Logger.Catching(deviceID, e);
		}
		catch (Exception e1)
		{
			Logger.Catching(deviceID, e1);
		}
	}
	
}

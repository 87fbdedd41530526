package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs one adb logcat process for a device and logs its error output; the thread ends when logcat
 * exits.
 */
public class LogcatTracker extends Thread
{
	private String command = null;
	private String deviceID = null;
	
	public LogcatTracker(String devID, String logFile)
	{
		this.deviceID = devID;
		this.command = "adb -s " + this.deviceID + " logcat >>" + logFile;
	}
	
	public void run()
	{
		try
		{
			Process process = Runtime.getRuntime().exec(this.command);
			Logger.Write(this.command, this.deviceID);
			final InputStream is1 = process.getErrorStream();
			final InputStream is2 = process.getInputStream();
			
			// The error stream is relayed only if data is already waiting after 100 ms; otherwise
			// this thread ends without reading.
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
					
					BufferedReader br1 = new BufferedReader(new InputStreamReader(is1));
					try
					{
						if(br1.ready())
						{
							try
							{
								String line1 = null;
								while((line1 = br1.readLine()) != null)
								{
									Logger.Write(line1, deviceID);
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
									is1.close();
								}
								catch(IOException e)
								{
									Logger.Catching(deviceID, e);
								}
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
			
			// drain the standard output so the process doesn't block
			BufferedReader br2 = new BufferedReader(new InputStreamReader(is2));
			try
			{
				while(br2.readLine() != null)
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
					is2.close();
				}
				catch(IOException e)
				{
					Logger.Catching(deviceID, e);
				}
			}
			
			try
			{
				// Reached only after stdout hits end of stream; destroy then releases the exited
				// process.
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
			Logger.Catching(deviceID, e);
		}
		catch (Exception e1)
		{
			Logger.Catching(deviceID, e1);
		}
	}
	
}

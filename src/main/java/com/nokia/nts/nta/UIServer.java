/*
 * Starts a separate Java process running the UI jar with the port as its only argument, then talks
 * to it over a loopback TCP socket by sending short UTF-8 text commands. Stopping the server and
 * checking it is alive both go through SendCommand, whose true result means only that the
 * connection opened and the bytes were written.
 */
package com.nokia.nts.nta;

import java.io.OutputStream;
import java.net.Socket;

public class UIServer {

	public static void StartUIServer(int serverPort)
	{
		// When NST_HOME is unset, the jar path starts with the text "null".
		String uiFullPathName = System.getenv("NST_HOME") + "/uiserver/nst.ui.jar";
		try
		{
			Runtime rt = Runtime.getRuntime();
			
			// Any failure to launch, such as no java on the PATH, is ignored, so the caller gets
			// no signal here and has to poll ServerAlive to find out.
			rt.exec(new String[] { "java", "-jar", uiFullPathName, String.valueOf(serverPort) });
		}
		catch(Exception ex)
		{
		}
	}
	public static boolean StopUIServer(int serverPort)
	{
		return SendCommand("server close", serverPort);
	}
	public static boolean ServerAlive(int serverPort)
	{
		return SendCommand("server hello", serverPort);
	}
	
	private static boolean SendCommand(String command, int serverPort)
	{
		boolean ret = false;
		Socket socket = null;
		try {
			// A refused connection throws here and leaves ret false, which is how ServerAlive
			// reports a server that is not listening.
			socket = new Socket("127.0.0.1", serverPort);

			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(command.getBytes("UTF-8"));
			outputStream.flush();
			ret = true;
		} catch (Exception ex) {
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
				}
			}
		}
		return ret;
	}
}

package com.nokia.nts.nta;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The heartbeat socket tells NTA instances on one machine apart: only the first one binds it.
 */
public class HeartbeatSocket {

	private static final int HeartbeatPort = 8081;
	private static ServerSocket serverSocket = null;
	private static String ticketNo = null;

	/**
	 * True once this process holds the heartbeat socket.
	 */
	public static boolean isRunning = false;

	/**
	 * Returns a ticket number new to this run. The bind fails when another NTA holds the port.
	 */
	public static String ApplyTicketNo() {
		ticketNo = String.valueOf(System.currentTimeMillis());
		try {
			serverSocket = new ServerSocket(HeartbeatPort, 50, InetAddress.getByName("127.0.0.1"));
			isRunning = true;
		} catch (Exception ex) {
			Logger.Write("Another NTA holds the heartbeat socket: " + ex.getMessage(), null);
		}
		return ticketNo;
	}

	/**
	 * Answers each connection with the ticket number; does nothing unless this process holds the
	 * socket.
	 */
	public static void Heartbeat() {
		if (!isRunning) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try (Socket socket = serverSocket.accept()) {
						OutputStream outputStream = socket.getOutputStream();
						outputStream.write((ticketNo + "\n").getBytes("UTF-8"));
						outputStream.flush();
					} catch (Exception ex) {
						Logger.Catching(null, ex);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}

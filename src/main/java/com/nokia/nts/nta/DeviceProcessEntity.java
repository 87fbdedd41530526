/*
 * Per-device state stored by DeviceProcessManager: heartbeat, run start and end times, and the
 * finished flag.
 */
package com.nokia.nts.nta;

import java.util.Date;

public class DeviceProcessEntity
{
	public String DeviceID;
	public Date DeviceHeartbeat;
	public Process SubProcess;
	public Date StartTime;
	public Date EndTime;
	public Boolean IsFinished;
	public String NextTask;
}

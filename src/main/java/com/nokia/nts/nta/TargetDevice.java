/*
 * Plain holder for device and reference-device identifiers and versions; SyncOOMLog is a string
 * flag.
 */
package com.nokia.nts.nta;

public class TargetDevice
{
	public String HWVersion;
	public String OSVersion;
	public String DeviceID;
	public String DeviceType;
	public String Ref1;
	public String Ref1Type;
	public String Ref2;
	public String Ref2Type;
	public String SyncOOMLog = "false";
}

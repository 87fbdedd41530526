/*
 * Plain holder for a device ID, a numeric status and its detected errors.
 */
package com.nokia.nts.nta;

import java.util.List;

public class DeviceEntity
{
	public String DeviceID = null;
	public short Status  = 0;
	public List<ErrorEntity> ErrorList = null;
}

/*
 * Kinds of device error an ErrorEntity can record; unknown is the default.
 */
package com.nokia.nts.nta;

public enum ErrorTypeEnum
{
	unknown,
	SYSTEM_TOMBSTONE,
	system_app_crash,
	system_app_anr,
	data_app_crash,
	data_app_anr,
	system_server_crash,
	system_server_watchdog,
	SYSTEM_RESTART,
	system_server_lowmem,
	freeze
}

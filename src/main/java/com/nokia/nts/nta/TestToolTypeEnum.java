/*
 * Lists the test tools a task or case can name in its "type" attribute.
 */
package com.nokia.nts.nta;

public enum TestToolTypeEnum {

	/**
	 * Values must match the XML text exactly, because they are read through Enum.valueOf.
	 */
	robotium, monkeyrunner, uiautomator, calabash, nstrunner
}

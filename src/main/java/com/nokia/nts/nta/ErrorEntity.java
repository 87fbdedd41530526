/*
 * Describes one error found during a test case: its log file and local copy, the log and detection
 * times, its type, the owning case and result ID, and whether it has been handled.
 */
package com.nokia.nts.nta;

import java.util.Date;

public class ErrorEntity
{
	public String LogFile = null;
	public ExTestCase Parent = null;
	public String LocalLogPath = null;
	public Date LogTime = null;
	public Date DetectedTime = null;
	public ErrorTypeEnum ErrorType = ErrorTypeEnum.unknown;
	public String TestCaseNo = null;
	public Date StartTime = null;
	public String ResultID = null;
	public Boolean IsHandled = false;
}

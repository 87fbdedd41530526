/*
 * Run-time record of one test case within a task: the case definition, reference device, result
 * ID, result and log URLs, detected errors, and paths of collected logs.
 */
package com.nokia.nts.nta;

import java.util.ArrayList;
import java.util.List;

public class ExTestCase extends ExElement
{
	public TestCase TestCaseInstance;
	
	public String RefDeviceID;
	
	public String ResultID;
	
	/**
	 * Starts as "UNKNOWN" before any result is recorded.
	 */
	public String Status = "UNKNOWN";
	
	public String ResultUrl;
	
	public String LogUrl;
	
	public List<ErrorEntity> ErrorList = new ArrayList<ErrorEntity>();
	
	public ExTestTask Parent;
	
	public String ADBLogPath = null;
	
	public String DmesgLogPath = null;
	
	public String MemDumpLogPath = null;
	
	public String OOMLogPath = null;
}

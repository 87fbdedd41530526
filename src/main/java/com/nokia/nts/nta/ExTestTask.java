/*
 * Pairs a TestTask with its current ExTestCase, its loop count, and its restart, crash and
 * tombstone counters.
 */
package com.nokia.nts.nta;

public class ExTestTask extends ExElement
{
	public TestTask TestTaskInstance;
	public int Loops = 0;
	public ExTestCase CurrentExTestCase;
	public int SysRestartCount = 0;
	public int AppCrashCount = 0;
	public int SysTombstoneCount = 0;
}

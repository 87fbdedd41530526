/*
 * Tracks test execution per device in two static maps. The first holds the device's current
 * ExTestTask, which links to the ExTestCase now running. The second holds a ReportListener2 that
 * writes the device's result XML and HTML. StartTestCase must come first for a device: it creates
 * or extends the execution chains and opens the case in the report. FinishTestCase then closes the
 * current case: it fills in the status, the result and log locations and the elapsed seconds, and
 * regenerates the HTML. The two getters read the current state and return zero or null for devices
 * that have not started.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class TestResultManager {
	/**
	 * The stored value is always the newest ExTestTask for the device; earlier ones stay reachable
	 * only through Head and Next.
	 */
	public static Hashtable<String, ExTestTask> DeviceCurrentExTestTaskMapping = new Hashtable<String, ExTestTask>();
	public static Hashtable<String, ReportListener2> DeviceReportListenerMapping = new Hashtable<String, ReportListener2>();

	public static void StartTestCase(String deviceID, String parameters, TestCase testcase, String refPhoneDeviceID) {
		ExTestCase etc = null;
		if (DeviceCurrentExTestTaskMapping.containsKey(deviceID)) {
			ExTestTask ett = DeviceCurrentExTestTaskMapping.get(deviceID);
			// The case continues the current task only when it belongs to the same TestTask
			// instance; otherwise a new task node is appended after the current one and becomes
			// current.
			if (ett.TestTaskInstance == testcase.Parent) {
				etc = new ExTestCase();
				etc.Parent = ett;
				etc.TestCaseInstance = testcase;
				etc.Head = ett.CurrentExTestCase.Head;
				etc.Next = null;
				etc.IsFinish = false;
				etc.StartTime = new Date();
				etc.ValidTime = 0;
				etc.FinishTime = null;
				etc.Status = "ONGOING";

				ett.CurrentExTestCase.Next = etc;
				ett.CurrentExTestCase = etc;
			} else {
				ExTestTask newExTestTask = new ExTestTask();
				newExTestTask.TestTaskInstance = (TestTask) testcase.Parent;
				// Copying Head keeps every task node of the device pointing at the first one.
				newExTestTask.Head = ett.Head;
				newExTestTask.IsFinish = false;
				newExTestTask.StartTime = new Date();
				newExTestTask.ValidTime = 0;
				newExTestTask.FinishTime = null;

				etc = new ExTestCase();
				etc.Parent = newExTestTask;
				etc.TestCaseInstance = testcase;
				// The first case of a task is its own Head, so the case chain restarts with each
				// task node.
				etc.Head = etc;
				etc.Next = null;
				etc.IsFinish = false;
				etc.StartTime = new Date();
				etc.ValidTime = 0;
				etc.FinishTime = null;
				etc.Status = "ONGOING";
				newExTestTask.CurrentExTestCase = etc;

				ett.Next = newExTestTask;

				DeviceCurrentExTestTaskMapping.put(deviceID, newExTestTask);
			}
		} else {
			// This is the device's first case, so a fresh task node heads its own chain.
			ExTestTask ett = new ExTestTask();
			ett.TestTaskInstance = (TestTask) testcase.Parent;
			ett.Head = ett;
			ett.Next = null;
			ett.IsFinish = false;
			ett.StartTime = new Date();
			ett.ValidTime = 0;
			ett.FinishTime = null;

			etc = new ExTestCase();
			etc.Parent = ett;
			etc.TestCaseInstance = testcase;
			etc.Head = etc;
			etc.Next = null;
			etc.IsFinish = false;
			etc.StartTime = new Date();
			etc.ValidTime = 0;
			etc.FinishTime = null;
			etc.Status = "ONGOING";
			ett.CurrentExTestCase = etc;

			DeviceCurrentExTestTaskMapping.put(deviceID, ett);
		}

		ReportListener2 report = null;
		// The listener and the folder App.TestResultPath/deviceID are created on the device's
		// first case only and reused afterwards.
		if (!DeviceReportListenerMapping.containsKey(deviceID)) {
			String resultPath = App.TestResultPath + File.separator + deviceID;
			try {
				if (!(new File(resultPath).exists())) {
					new File(resultPath).mkdir();
				}
			} catch (Exception ex) {
				Logger.Catching(deviceID, ex);
			}
			report = new ReportListener2(deviceID, deviceID + ".result.xml", resultPath, false);
			DeviceReportListenerMapping.put(deviceID, report);
		} else {
			report = DeviceReportListenerMapping.get(deviceID);
		}
		if (etc != null) {
			report.startTest(etc);
		}

	}

	/**
	 * Acts on whatever case is current for the device; if StartTestCase never ran for it, only the
	 * log line is written.
	 */
	public static void FinishTestCase(String deviceID, String resultID, String status) {
		Logger.Write(deviceID + " execution is finished.", deviceID);
		if (DeviceCurrentExTestTaskMapping.containsKey(deviceID)) {
			ExTestTask ett = DeviceCurrentExTestTaskMapping.get(deviceID);

			if (ett != null && ett.CurrentExTestCase != null) {
				ExTestCase etc = ett.CurrentExTestCase;

				try {
					etc.IsFinish = true;
					etc.ResultID = resultID;
					etc.ResultUrl = Util.CombinePath(".", "nstrunner.testresult");
					etc.ResultUrl = Util.CombinePath(etc.ResultUrl, etc.ResultID);
					try {
						// The last 14 characters of the result ID name the HTML page; a shorter ID
						// throws here, and the URL is then left without the page name.
						String resultIDDate = etc.ResultID.substring(etc.ResultID.length() - 14);
						etc.ResultUrl = Util.CombinePath(etc.ResultUrl, resultIDDate + ".html");
					} catch (Exception ex) {
					}

					if (status != null && status.trim() != "") {
						// "TRUE" is tested first, so a status containing both words counts as
						// SUCCESS; a status with neither keeps "ONGOING".
						if (status.trim().toUpperCase().indexOf("TRUE") != -1) {
							etc.Status = "SUCCESS";
						} else if (status.trim().toUpperCase().indexOf("FALSE") != -1) {
							etc.Status = "UNSUCCESS";
						}
					}

				} catch (Exception ex) {
					Logger.Catching(deviceID, ex);
				}
				try {
					// Logs are synced when the plan, the task or the case sets SyncQRDLog; the
					// returned path is then made relative to the device's result folder.
					if (ett.TestTaskInstance.Parent.SyncQRDLog || ett.TestTaskInstance.SyncQRDLog
							|| etc.TestCaseInstance.SyncQRDLog) {
						etc.LogUrl = MTBFResultAnalysing.SyncLog(deviceID, etc, resultID);
						if (etc.LogUrl != null) {
							etc.LogUrl = etc.LogUrl.replace(App.TestResultPath + File.separator + deviceID, ".");
						}
						Logger.Write(deviceID + " SyncLog is finished.", deviceID);
					}
				} catch (Exception ex) {
					Logger.Catching(deviceID, ex);
				}
				ReportListener2 report = DeviceReportListenerMapping.get(deviceID);
				try {
					if (etc != null && etc.ErrorList != null && etc.ErrorList.size() > 0) {
						for (ErrorEntity error : etc.ErrorList) {
							report.addProblem(error.ErrorType.toString(), error);
						}
					}

					etc.FinishTime = new Date();
					// Elapsed time is in whole seconds: a start at 1000 ms and a finish at 151000
					// ms give 150, which is added to the task's running total.
					etc.ValidTime = (etc.FinishTime.getTime() - etc.StartTime.getTime()) / 1000;

					ett.ValidTime += etc.ValidTime;
				} catch (Exception ex) {
					Logger.Catching(deviceID, ex);
				} finally {
					// Runs even when recording errors or timing fails, so the report always closes
					// the case it opened.
					report.endTest(etc);
				}
				try {
					report.generateHTML();
					Logger.Write(deviceID + "report.generateHTML() is finished.", deviceID);
				} catch (IOException e) {
					Logger.Catching(deviceID, e);
				} catch (InterruptedException e) {
					Logger.Catching(deviceID, e);
				}

				// task valid time is kept in seconds; dividing by 3600 gives hours
				Logger.Write(deviceID + " valid time is " + (int) ett.ValidTime / 3600 + " hours, "
						+ etc.TestCaseInstance.No + " valid time is " + etc.ValidTime + " seconds", deviceID);
			}
		}
	}

	/**
	 * Reads the task that is current now, so the total restarts whenever a new task node begins;
	 * an unknown device gives 0.
	 */
	public static float GetCurrentTaskValidTime(String deviceID) {
		float result = 0;
		if (DeviceCurrentExTestTaskMapping.containsKey(deviceID)) {
			ExTestTask currentExTestTask = DeviceCurrentExTestTaskMapping.get(deviceID);
			result = currentExTestTask.ValidTime;
		}
		// The cast applies before the division, so this returns whole hours: 5400 seconds gives
		// 1.0.
		return (int) result / 3600;
	}

	public static ExTestCase GetCurrentExTestCase(String deviceID) {
		ExTestCase result = null;
		if (DeviceCurrentExTestTaskMapping.containsKey(deviceID)) {
			ExTestTask currentExTestTask = DeviceCurrentExTestTaskMapping.get(deviceID);
			result = currentExTestTask.CurrentExTestCase;
		}
		return result;
	}
}

/*
 * Builds a test plan from an XML file: the root's "testtask" children become a singly linked chain
 * of TestTask objects, and its "target-device" children become TargetDevice records kept in a map
 * keyed by device ID. Everything is parsed once in the constructor. The query methods then read
 * that map, the run-data directory App.rtdataPath, or a device listing from ADBCommand. The
 * constructor creates marker files in App.rtdataPath, and GetAvailableDeviceList later looks for
 * those same file names.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TestPlan extends TestElement {
	/**
	 * Holds only devices registered by the constructor, keyed by DeviceID; devices skipped during
	 * registration are absent, so lookups for them find nothing.
	 */
	private Hashtable<String, TargetDevice> TargetDeviceMapping = new Hashtable<String, TargetDevice>();
	public TestTask TestTaskHead = null;

	/**
	 * Parse or read errors are logged and swallowed, so the object can come back partly built, for
	 * example with TestTaskHead still null.
	 */
	public TestPlan(String testPlanPath) {
		SAXBuilder builder = new SAXBuilder();
		Document doc;
		try {
			doc = builder.build(new File(testPlanPath));
			Element rootEl = doc.getRootElement();

			Logger.Write("Test plan is initilizing.", null);
			Init(rootEl);
			List<Element> list = rootEl.getChildren();
			TestTask testTask = null;
			TestTask prevTestTask = null;

			// Children are handled in document order; elements with any other name are ignored.
			for (Element el : list) {
				if (el.getName().equals("testtask")) {
					testTask = new TestTask(el);
					if (TestTaskHead == null) {
						TestTaskHead = testTask;
					}
					// Every task shares the first task as Head, and each new task is appended
					// through the previous task's Next.
					testTask.Head = TestTaskHead;
					testTask.Parent = this;
					if (prevTestTask != null) {
						prevTestTask.Next = testTask;
					}
					prevTestTask = testTask;
				} else if (el.getName().equals("target-device")) {
					TargetDevice targetDevice = new TargetDevice();
					// Each attribute is copied only when it is present and not blank; otherwise
					// the field keeps whatever value TargetDevice starts with.
					if (el.getAttributeValue("hwversion") != null
							&& el.getAttributeValue("hwversion").trim().length() > 0) {
						targetDevice.HWVersion = el.getAttributeValue("hwversion");
					}
					if (el.getAttributeValue("osversion") != null
							&& el.getAttributeValue("osversion").trim().length() > 0) {
						targetDevice.OSVersion = el.getAttributeValue("osversion");
					}
					if (el.getAttributeValue("deviceid") != null
							&& el.getAttributeValue("deviceid").trim().length() > 0) {
						targetDevice.DeviceID = el.getAttributeValue("deviceid");
					}
					if (el.getAttributeValue("outofmemory-flag") != null
							&& el.getAttributeValue("outofmemory-flag").trim().length() > 0) {
						targetDevice.SyncOOMLog = el.getAttributeValue("outofmemory-flag");
					}
					if (el.getAttributeValue("device-type") != null
							&& el.getAttributeValue("device-type").trim().length() > 0) {
						targetDevice.DeviceType = el.getAttributeValue("device-type");
					}
					if (el.getAttributeValue("ref-deviceid") != null
							&& el.getAttributeValue("ref-deviceid").trim().length() > 0) {
						targetDevice.Ref1 = el.getAttributeValue("ref-deviceid");
					}
					if (el.getAttributeValue("ref-device-type") != null
							&& el.getAttributeValue("ref-device-type").trim().length() > 0) {
						targetDevice.Ref1Type = el.getAttributeValue("ref-device-type");
					}
					if (el.getAttributeValue("ref2-deviceid") != null
							&& el.getAttributeValue("ref2-deviceid").trim().length() > 0) {
						targetDevice.Ref2 = el.getAttributeValue("ref2-deviceid");
					}
					if (el.getAttributeValue("ref2-device-type") != null
							&& el.getAttributeValue("ref2-device-type").trim().length() > 0) {
						targetDevice.Ref2Type = el.getAttributeValue("ref2-device-type");
					}
					// Registration happens only when Util.searchFileBypart reports no match for
					// this DeviceID in App.rtdataPath. The device then gets a marker file named
					// DeviceID.TestPlanName.CurrentTicketNo, a map entry, and a touch config; its
					// first reference device also gets a touch config when both its ID and its
					// type are set.
					if (!Util.searchFileBypart(App.rtdataPath, targetDevice.DeviceID)) {
						Logger.Write(targetDevice.DeviceID + "--->" + targetDevice.Ref1, null);
						Util.createFile(App.rtdataPath + File.separator + targetDevice.DeviceID + "."
								+ App.TestPlanName + "." + App.CurrentTicketNo);
						TargetDeviceMapping.put(targetDevice.DeviceID, targetDevice);
						Logger.Write("targetDevice.DeviceID is:" + targetDevice.DeviceID, null);
						Logger.Write("targetDevice.DeviceType is:" + targetDevice.DeviceType, null);
						TouchConfigBuild.Build(targetDevice.DeviceID, targetDevice.DeviceType);
						if (targetDevice.Ref1 != null) {
							if (targetDevice.Ref1Type != null) {
								TouchConfigBuild.Build(targetDevice.Ref1, targetDevice.Ref1Type);
							}
						}
					}
				}
			}
			Logger.Write("Test plan has been initilized.", null);
		} catch (JDOMException e) {
			Logger.Catching(null, e);
		} catch (IOException e) {
			Logger.Catching(null, e);
		}
	}

	/**
	 * Returns the first reference device ID, or null when the device is unmapped or has no
	 * reference.
	 */
	public String GetRefDeviceID(String deviceID) {
		String result = null;
		if (TargetDeviceMapping.containsKey(deviceID)) {
			result = TargetDeviceMapping.get(deviceID).Ref1;
		}

		return result;
	}

	/**
	 * Returns null when the map is empty; otherwise each Ref1 is followed by ';', a missing one
	 * shows as "null", and the order follows Hashtable iteration rather than file order.
	 */
	public String GetAllRefDeviceID() {
		String result = null;

		for (Map.Entry<String, TargetDevice> item : TargetDeviceMapping.entrySet()) {
			result = (result == null ? "" : result) + item.getValue().Ref1 + ";";
		}

		return result;
	}

	/**
	 * Returns null when the directory is missing and "" when nothing matches. For DeviceID "D1",
	 * TestPlanName "P" and CurrentTicketNo "7", a file named exactly "D1.P.7" yields "D1;".
	 */
	public String GetAvailableDeviceList() {
		String result = "";
		Hashtable<String, String> filseMapping = new Hashtable<String, String>();
		File dirFile = new File(App.rtdataPath);

		if (dirFile.exists() && dirFile.isDirectory()) {
			File[] files = dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				// This is a coarse filter; the exact marker name is checked against the map below.
				if (fileName.indexOf("." + App.CurrentTicketNo) != -1) {
					filseMapping.put(fileName, fileName);
				}
			}
			for (Map.Entry<String, TargetDevice> item : TargetDeviceMapping.entrySet()) {
				if (filseMapping.containsKey(
						item.getValue().DeviceID + "." + App.TestPlanName + "." + App.CurrentTicketNo)) {
					result += item.getValue().DeviceID + ";";
				}
			}

			return result;
		} else {
			Logger.Write("The directory is not existed.", null);

			return null;
		}

	}

	/**
	 * Reports true when the first line of the listing lacks "No such file or directory"; an empty
	 * or null listing, or any exception, gives false.
	 */
	public boolean CookieIsExist(String deviceID, String filePath) {
		boolean isExist = false;

		try {
			ArrayList<String> arrList = ADBCommand.Ls(deviceID, filePath);
			if (arrList != null && arrList.size() > 0) {
				String lsReturnData = arrList.get(0);
				if (lsReturnData.indexOf("No such file or directory") != -1) {
					isExist = false;
				} else {
					isExist = true;
				}
			}
		} catch (Exception ex) {
			isExist = false;
		}

		return isExist;
	}

	/**
	 * An unknown device or an unset flag throws inside the try and is reported as false; only a
	 * flag equal to "true" in any letter case enables it.
	 */
	public boolean SyncOOMEnable(String deviceID) {
		boolean isEnable = false;
		try {
			isEnable = TargetDeviceMapping.get(deviceID).SyncOOMLog.equalsIgnoreCase("true");
		} catch (Exception e) {
			isEnable = false;
		}

		return isEnable;
	}
}

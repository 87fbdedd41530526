/*
 * Tests device discovery against device folders under $ADB_DEVICES. The plain scan keeps the
 * plan's ref-deviceid serial out of the test devices, and the reference scan returns only that
 * serial. The logcat tracker appends a device's main log to an existing file. The device process
 * manager reports a device available only while it is idle and was seen within the last ten
 * seconds. Class setup points App's static result path, rtdata path and plan at one temp folder
 * before any test runs, and each test first recreates the TRACKDEV and TRACKREF folders empty.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.write;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device scans through the adb stand-in, over the device folders in $ADB_DEVICES.
 */
public class DeviceTrackingTest {

	/**
	 * Runs once, and every test shares the App fields it sets, so TRACKREF is already known as a
	 * reference phone when any scan runs.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		File tmp = java.nio.file.Files.createTempDirectory("tracking").toFile();
		App.TestResultPath = tmp.getPath();
		App.rtdataPath = tmp.getPath() + File.separator + "rtdata" + File.separator;
		App.TestPlanName = "tracking";
		App.CurrentTicketNo = "1";
		App.CurrentTestPlan = new TestPlan(write(new File(tmp, "tracking.testplan"),
				"<testplan><target-device deviceid='TRACKDEV' ref-deviceid='TRACKREF'/></testplan>").getPath());
	}

	@Before
	public void connect() throws Exception {
		NtaHome.device("TRACKDEV");
		NtaHome.device("TRACKREF");
	}

	@Test
	public void referencePhonesAreKeptOutOfTheTestDevices() throws Exception {
		assertTrue(ADBCommand.Scan().contains("TRACKDEV"));
		assertFalse(ADBCommand.Scan().contains("TRACKREF"));
		assertEquals(Arrays.asList("TRACKREF"), ADBCommand.ScanRefPhone());
	}

	@Test
	public void logcatTrackerAppendsTheDeviceLogToItsFile() throws Exception {
		// The tracker is expected to append this file's text after the existing "earlier" line,
		// without replacing it.
		write(new File(NtaHome.device("LOGDEV"), "dev/log/main"), "E/AndroidRuntime: FATAL EXCEPTION\n");
		File log = write(new File(App.TestResultPath, "logcat.txt"), "earlier\n");
		LogcatTracker tracker = new LogcatTracker("LOGDEV", log.getPath());
		tracker.start();
		tracker.join(10000);
		assertEquals("earlier\nE/AndroidRuntime: FATAL EXCEPTION\n", NtaHome.read(log));
	}

	@Test
	public void deviceIsAvailableWhenIdleAndSeenInTheLastTenSeconds() throws Exception {
		new DeviceProcessManager().start();
		NtaHome.waitFor("the first scan", 10, () -> DeviceProcessManager.GetAvailableDeviceList().contains("TRACKDEV"));
		assertFalse(DeviceProcessManager.GetDeviceList().contains("TRACKREF"));

		// Push marks the device busy, and pushing a busy device again must throw.
		DeviceProcessManager.Push("TRACKDEV");
		assertFalse(DeviceProcessManager.IsAvailableDevice("TRACKDEV"));
		try {
			DeviceProcessManager.Push("TRACKDEV");
			fail("a busy device is pushed again");
		} catch (Exception expected) {
		}
		DeviceProcessManager.Release("TRACKDEV");
		assertTrue(DeviceProcessManager.IsAvailableDevice("TRACKDEV"));

		// Deleting the folder stops new sightings; back-dating the last heartbeat by 11 seconds
		// puts it past the ten-second window, so the device must leave the available list.
		NtaHome.device("TRACKDEV").delete();
		Thread.sleep(1000);
		DeviceProcessManager.GetDeviceHeartbeat("TRACKDEV").setTime(System.currentTimeMillis() - 11000);
		assertFalse(DeviceProcessManager.GetAvailableDeviceList().contains("TRACKDEV"));
	}
}

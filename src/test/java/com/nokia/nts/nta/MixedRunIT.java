/*
 * Runs the packaged program as its own process from a copied home folder whose name holds a space.
 * The plan has one monkeyrunner case that uses a reference phone and log sync, then two calabash
 * cases of one task. Setup fills the MIXDEV folder with a dropbox crash, a dropbox tombstone, a
 * tombstone file, an adb log, a SystemRestart zip, a ramdump and a heap dump. It then waits up to
 * two minutes for the device's tasks to finish. The tests only inspect the output log, the XML and
 * HTML reports, the synced folders and the arguments the script wrote. The process and its
 * descendants are killed after all tests.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program from a home folder whose path holds a space, on a monkeyrunner case with a
 * reference phone and log sync, then two calabash cases of one task, on a device that holds logs
 * and dumps of every kind.
 */
public class MixedRunIT {
	/**
	 * Set once in setup and read by every test: the home, its work folder, the device folder, the
	 * file the monkey script writes its arguments to, and the device's result folder.
	 */
	private static File home, work, device, args, result;
	private static Process nta;

	@BeforeClass
	public static void run() throws Exception {
		home = copyHome("mixed home");
		work = Files.createTempDirectory(home.toPath(), "mixed").toFile();
		File devices = new File(work, "devices");
		device = new File(devices, "MIXDEV");
		new File(devices, "MIXREF").mkdirs();
		for (String path : new String[] { "data/system/dropbox/data_app_crash@1.txt", "data/system/dropbox/SYSTEM_TOMBSTONE@2.txt",
				"data/tombstones/tombstone_00", "storage/sdcard1/logs/adb/adb-main-system.log.1.txt",
				"storage/sdcard1/logs/upload/SystemRestart/log_2026-12-16_10-20-30.zip", "data/ramdump/ram.bin",
				"data/misc/heap-dumps/app.hprof" }) {
			// Each file holds its own path as text, so every log kind exists as a non-empty file.
			write(new File(device, path), path);
		}
		args = new File(work, "monkey.args");
		// The script writes its arguments joined by spaces, then prints the result id and verdict
		// lines that the run reads.
		File script = write(new File(work, "monkey.py"), "import sys\nopen(r'" + args + "', 'w').write(' '.join(sys.argv[1:]))\n"
				+ "print('[RESULTID]: monkey20261216120000')\nprint('[CASERESULT]: TRUE')\n");
		// login has two scenarios and logout has one; a later test looks for the second login
		// scenario in its HTML.
		write(new File(work, "features/login.feature"), "Feature: Login\n  Scenario: good password\n  Scenario: bad password\n");
		write(new File(work, "features/logout.feature"), "Feature: Logout\n  Scenario: logout\n");
		String calabash = "target-apk='app.apk' target-apk-location='" + work + "/apk'";
		// A time suffix gives each run a new result folder; the result path below uses the
		// lowercased name, matching the folder the program writes.
		String planName = "Mixed" + System.currentTimeMillis();
		File plan = write(new File(work, planName + ".testplan"), "<testplan>"
				+ "<target-device deviceid='MIXDEV' outofmemory-flag='true' ref-deviceid='MIXREF'/>"
				+ "<testtask name='monkey' type='monkeyrunner'><testcase no='1' name='monkey' location='" + script
				+ "' refPhone='true' usePOX='true' syncQRDLog='true'/></testtask>"
				+ "<testtask name='cala' type='calabash'>"
				+ "<testcase no='2' name='login' script-file='" + work + "/features/login.feature' " + calabash + "/>"
				+ "<testcase no='3' name='logout' script-file='" + work + "/features/logout.feature' " + calabash + "/>"
				+ "</testtask></testplan>");
		// Results for the target device sit in a folder named after it, inside the plan's folder.
		result = new File(home, "testresult/" + planName.toLowerCase() + "/MIXDEV");
		nta = start(home, devices, new File(work, "nta.out"), plan.getPath());
		waitFor("three runs", 120, () -> read(new File(result, "output.log")).contains("The tasks of MIXDEV are finished."));
	}

	@AfterClass
	public static void stopAll() throws Exception {
		if (nta != null) {
			stop(nta);
		}
	}

	private static String report() throws Exception {
		return read(new File(result, "MIXDEV.result.xml"));
	}

	@Test
	public void uiServerAnswersWhileNtaRunsAndEndsOnClose() throws Exception {
		// Port 8080 must answer while the program runs; stopping it must report success, and the
		// server must stop answering within ten seconds.
		assertTrue(UIServer.ServerAlive(8080));
		assertTrue(UIServer.StopUIServer(8080));
		waitFor("the UI server to end", 10, () -> !UIServer.ServerAlive(8080));
	}

	@Test
	public void outOfMemoryDumpsAreEnabledOnAFlaggedDevice() {
		// outofmemory-flag='true' on the target device is expected to leave this marker file in
		// the device folder.
		assertTrue(new File(device, "data/local/tmp/outofmemory.enabled").exists());
	}

	@Test
	public void monkeyrunnerCaseRunsItsScriptAndReportsItsResult() throws Exception {
		assertTrue(read(new File(result, "output.log")).contains("monkeyrunner " + work + "/monkey.py -d MIXDEV"));
		assertTrue(report().matches("(?s).*<testcase no=\"1\" name=\"monkey\"[^>]*status=\"SUCCESS\".*"));
		assertTrue(read(new File(result, "MIXDEV.result.html")).contains("Device MIXDEV"));
	}

	@Test
	public void calabashCasesWriteTheirHtmlInTheDeviceFolderReinstallingOnlyFirst() throws Exception {
		String login = null, logout = null;
		for (File f : result.listFiles()) {
			if (f.getName().endsWith("login.feature.html")) {
				login = read(f);
			} else if (f.getName().endsWith("logout.feature.html")) {
				logout = read(f);
			}
		}
		// The first case of the task reinstalls the app, and the second, with the same apk, does
		// not; the apk path joins the location and target-apk.
		assertTrue(login.contains("reinstalled: 1") && login.contains("Scenario: bad password"));
		assertTrue(logout.contains("reinstalled: 0") && logout.contains("apk: " + work + "/apk/app.apk"));
	}

	@Test
	public void referencePhoneCaseRunsWithTheIdleRefPhone() throws Exception {
		// The script's arguments: the device, then the idle reference phone MIXREF, then -o 1.
		assertEquals("-d MIXDEV -r MIXREF -o 1", read(args));
	}

	@Test
	public void logsAreSyncedIntoTheCaseFolderAndOntoTheReport() throws Exception {
		String xml = report();
		for (String link : new String[] { "logUrl=\"./device.log/", "adbLogUrl=", "memdumpLogUrl=", "outofmemLogUrl=" }) {
			assertTrue(link, xml.contains(link));
		}
		// Each synced error kind appears as an element and is counted once on the case.
		assertTrue(xml.contains("<SYSTEM_TOMBSTONE ") && xml.contains("<data_app_crash ") && xml.contains("<SYSTEM_RESTART "));
		assertTrue(xml.contains("systemTombstone=\"1\"") && xml.contains("dataAppCrash=\"1\"") && xml.contains("systemRestart=\"1\""));
		File[] folders = new File(result, "device.log").listFiles();
		// Only the monkeyrunner case syncs logs, so device.log holds a single case folder.
		assertEquals(1, folders.length);
		for (String path : new String[] { "data_app_crash@1.txt", "SYSTEM_TOMBSTONE/SYSTEM_TOMBSTONE@2.txt.tomb/tombstone_00",
				"adb/adb-main-system.log.1.txt", "sysRestart/SystemRestart/log_2026-12-16_10-20-30.zip", "memorydump/ram.bin",
				"OutOfMemory/app.hprof" }) {
			assertTrue(path, new File(folders[0], path).isFile());
		}
		// Synced dropbox entries and the whole tombstones folder are expected to be removed from
		// the device.
		assertFalse(new File(device, "data/system/dropbox/data_app_crash@1.txt").exists());
		assertFalse(new File(device, "data/tombstones").exists());
	}
}

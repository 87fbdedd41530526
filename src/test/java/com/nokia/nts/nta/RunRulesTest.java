/*
 * Runs executors, the scheduler and the freeze check in this process against device folders under
 * $ADB_DEVICES, on one plan written to a temp folder whose name holds a space. The shared case
 * script appends its arguments to a file named after the device's -d value, so tests learn which
 * cases ran on which device from those files. Class setup sets App's static paths and plan,
 * creates the device folders, starts the device and reference-device managers and waits for their
 * first scans. Tests share this state, so devices pushed or silenced by one test stay that way for
 * the rest.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that case runs, calabash, reference phone and freeze handling rest on, in this process,
 * with the stand-ins over $ADB_DEVICES and scripts in a folder whose path holds a space.
 */
public class RunRulesTest {
	private static File tmp;
	private static TestPlan plan;

	@BeforeClass
	public static void setUp() throws Exception {
		tmp = Files.createTempDirectory("run rules").toFile();
		App.TestResultPath = tmp.getPath();
		App.rtdataPath = tmp.getPath() + File.separator + "rtdata" + File.separator;
		App.TestPlanName = "runrules";
		App.CurrentTicketNo = "1";
		// The -d value names the .runs file, so each device's runs go to a file of its own.
		File script = write(new File(tmp, "case.py"), "import sys\n"
				+ "open(r'" + tmp + "/' + sys.argv[sys.argv.index('-d') + 1] + '.runs', 'a').write(' '.join(sys.argv[1:]) + '\\n')\n"
				+ "print('[CASERESULT]: TRUE')\n");
		write(new File(tmp, "features/a.feature"), "Feature: A\n  Scenario: one\n");
		// All calabash cases share this apk location and feature file; only b2 names a different
		// apk.
		String apk = "target-apk-location='" + tmp + "' script-file='" + tmp + "/features/a.feature'";
		plan = new TestPlan(write(new File(tmp, "runrules.testplan"), "<testplan>"
				+ "<target-device deviceid='REFBUSYDEV' ref-deviceid='BUSYREF'/>"
				+ "<target-device deviceid='REFGONEDEV' ref-deviceid='GONEREF'/>"
				+ "<testtask name='ref' type='monkeyrunner' assignTo='REFBUSYDEV;REFGONEDEV'>"
				+ "<testcase no='1' location='" + script + "' refPhone='true'/><testcase no='2' location='" + script + "'/></testtask>"
				+ "<testtask name='a' type='calabash' assignTo='CALADEV'><testcase no='a1' target-apk='app.apk' " + apk + "/>"
				+ "<testcase no='a2' target-apk='app.apk' " + apk + "/></testtask>"
				+ "<testtask name='b' type='calabash' assignTo='CALADEV'><testcase no='b1' target-apk='app.apk' " + apk + "/>"
				+ "<testcase no='b2' target-apk='other.apk' " + apk + "/></testtask>"
				+ "<testtask name='robo' type='robotium' assignTo='ROBODEV'><testcase no='r1' location='" + script
				+ "' package='com.example.app'/></testtask>"
				+ "<testtask name='noscript' type='nstrunner' assignTo='NOSCRIPTDEV'><testcase no='n1'/><testcase no='n2' type='monkeyrunner'/>"
				+ "<testcase no='n3' type='robotium'/><testcase no='n4' type='calabash'/></testtask>"
				+ "<testtask name='busy' type='calabash' assignTo='BUSYDEV'><testcase no='u1' target-apk='app.apk' " + apk + "/>"
				+ "<testcase no='u2' type='monkeyrunner' location='" + script + "'/><testcase no='u3' type='nstrunner' location='" + script
				+ "'/></testtask></testplan>").getPath());
		App.CurrentTestPlan = plan;
		// GONEREF, CALADEV, ROBODEV and NOSCRIPTDEV get no folder, so the scans never see them.
		for (String serial : new String[] { "REFBUSYDEV", "REFGONEDEV", "BUSYREF", "FREEZEDEV", "SILENTDEV", "IDLEDEV", "BUSYDEV" }) {
			device(serial);
		}
		new DeviceProcessManager().start();
		new RefDeviceManager().start();
		// Waits until the device scan has seen three devices and the reference manager offers
		// BUSYREF, so tests start with both lists filled.
		waitFor("the first scans", 10, () -> DeviceProcessManager.GetDeviceList().containsAll(Arrays.asList("SILENTDEV", "IDLEDEV", "BUSYDEV"))
				&& RefDeviceManager.GetAvailableDevice("BUSYREF") != null);
	}

	/**
	 * Searches every task's case list by number and returns the first match, or null if none
	 * matches.
	 */
	private static TestCase testCase(String no) {
		for (TestTask task = plan.TestTaskHead; task != null; task = (TestTask) task.Next) {
			for (TestCase c : task.TestCaseList) {
				if (c.No.equals(no)) {
					return c;
				}
			}
		}
		return null;
	}

	@Test
	public void appIsReinstalledOnATasksFirstCaseAndWhenTaskOrApkChanges() throws Exception {
		File log = new File(tmp, "CALADEV/output.log");
		for (String no : new String[] { "a1", "a2", "b1", "b2" }) {
			if (no.equals("b1")) {
				Thread.sleep(1100);
			}
			// Counts the reinstall flags already in the log and waits for one more, so each
			// command is logged before the next case runs.
			int before = count(read(log), "REINSTALLING_APP_ARG=");
			new CalabashExecutor().Run("CALADEV", null, testCase(no), null, false);
			waitFor("the calabash command", 10, () -> count(read(log), "REINSTALLING_APP_ARG=") > before);
		}
		Matcher m = Pattern.compile("calabash-android run .* REINSTALLING_APP_ARG=(\\d)").matcher(read(log));
		StringBuilder flags = new StringBuilder();
		while (m.find()) {
			flags.append(m.group(1));
		}
		// Reinstalls on a1 (first case of its task), not on a2 (same task and apk), on b1 (new
		// task) and on b2 (different apk).
		assertEquals("1011", flags.toString());
	}

	@Test
	public void robotiumCaseLocationIsVerifiedAndLoggedWithNoProcess() throws Exception {
		// A robotium run returns no process; the package is logged as installed and the script
		// never runs, so ROBODEV.runs reads as empty.
		assertNull(new RobotiumExecutor().Run("ROBODEV", null, testCase("r1"), null, false));
		assertTrue(read(new File(tmp, "ROBODEV/output.log")).contains("com.example.app has been intalled."));
		assertEquals("", read(new File(tmp, "ROBODEV.runs")));
	}

	@Test
	public void aCaseWithoutItsScriptFailsVerificationOfEachKind() throws Exception {
		// Executor i runs case n(i+1), whose type matches it, and none of these cases has a
		// script.
		Executor[] executors = { new NSTRunnerExecutor(), new MonkeyRunnerExecutor(), new RobotiumExecutor(), new CalabashExecutor() };
		for (int i = 0; i < executors.length; i++) {
			assertNull(executors[i].Run("NOSCRIPTDEV", null, testCase("n" + (i + 1)), null, false));
		}
		// Each of the four logs the same failure line, with null in place of the script.
		assertEquals(4, count(read(new File(tmp, "NOSCRIPTDEV/output.log")), "NOSCRIPTDEV:null verification is failed!"));
	}

	@Test
	public void aRunWhoseDeviceIsBusyIsEndedAndItsCaseFinished() throws Exception {
		// BUSYDEV is pushed busy, so each run below must end and finish its case without running
		// the script.
		DeviceProcessManager.Push("BUSYDEV");
		Executor[] executors = { new CalabashExecutor(), new MonkeyRunnerExecutor(), new NSTRunnerExecutor() };
		for (int i = 0; i < executors.length; i++) {
			executors[i].Run("BUSYDEV", null, testCase("u" + (i + 1)), null, false);
			ExTestCase current = TestResultManager.GetCurrentExTestCase("BUSYDEV");
			waitFor("the case to finish", 10, () -> current.IsFinish);
		}
		// The extra wait gives a late run time to write its .runs file, which must never appear.
		Thread.sleep(3000);
		assertFalse(new File(tmp, "BUSYDEV.runs").exists());
	}

	@Test
	public void refPhoneCaseIsSkippedWhenItsPhoneIsBusyOrAbsent() throws Exception {
		// BUSYREF is held busy and GONEREF has no folder, so neither device has a reference phone
		// for case 1.
		RefDeviceManager.Push("BUSYREF");
		Thread scheduler = new Thread() {
			public void run() {
				try {
					new ExecutionScheduler(plan).Start();
				} catch (Exception ex) {
				}
			}
		};
		scheduler.setDaemon(true);
		scheduler.start();
		// The scheduler runs on a daemon thread that is never stopped; the test waits only until
		// both devices are marked finished.
		waitFor("both devices to finish", 90, () -> ExecutionScheduler.deviceFinishStatus.containsKey("REFBUSYDEV")
				&& ExecutionScheduler.deviceFinishStatus.containsKey("REFGONEDEV"));
		// Each device ran only case 2, so the refPhone case was skipped on both.
		assertEquals("-d REFBUSYDEV\n", read(new File(tmp, "REFBUSYDEV.runs")));
		assertEquals("-d REFGONEDEV\n", read(new File(tmp, "REFGONEDEV.runs")));
		assertTrue(read(new File(tmp, "REFGONEDEV/output.log")).contains("There isn't a available ref device for REFGONEDEV"));
	}

	/**
	 * Deletes the device folder, waits a second, moves its last heartbeat to five minutes and one
	 * second ago, then starts a freeze check and returns the device's current case once an error
	 * is recorded on it.
	 */
	private static ExTestCase silence(String serial) throws Exception {
		device(serial).delete();
		Thread.sleep(1000);
		DeviceProcessManager.GetDeviceHeartbeat(serial).setTime(System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		ExTestCase current = TestResultManager.GetCurrentExTestCase(serial);
		new MTBFResultAnalysing().start();
		waitFor("the freeze check", 10, () -> !current.ErrorList.isEmpty());
		return current;
	}

	@Test
	public void deviceSilentForFiveMinutesGetsAFreezeOnItsCaseAndTheReportCountsIt() throws Exception {
		// After a freeze, finishing with no result id or line must still write the freeze count
		// and element into the report.
		TestResultManager.StartTestCase("FREEZEDEV", null, testCase("2"), null);
		ExTestCase current = silence("FREEZEDEV");
		assertEquals(ErrorTypeEnum.freeze, current.ErrorList.get(0).ErrorType);
		TestResultManager.FinishTestCase("FREEZEDEV", null, null);
		String xml = read(new File(tmp, "FREEZEDEV/FREEZEDEV.result.xml"));
		assertTrue(xml.contains("freeze=\"1\"") && xml.contains("<freeze "));
	}

	@Test
	public void freezeIsRecordedOncePerSilenceWithOrWithoutACase() throws Exception {
		// IDLEDEV is silenced with no case started, so its freeze can only go onto its device
		// entity.
		device("IDLEDEV").delete();
		Thread.sleep(1000);
		DeviceProcessManager.GetDeviceHeartbeat("IDLEDEV").setTime(System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		TestResultManager.StartTestCase("SILENTDEV", null, testCase("2"), null);
		ExTestCase current = silence("SILENTDEV");
		// A second check in the same silence must not add another freeze to the case.
		new MTBFResultAnalysing().start();
		Thread.sleep(1000);
		assertEquals(1, current.ErrorList.size());
		// GetDeviceEntity is private and static, so it is called through reflection with a null
		// target.
		Method entity = MTBFResultAnalysing.class.getDeclaredMethod("GetDeviceEntity", String.class);
		entity.setAccessible(true);
		assertEquals(1, ((DeviceEntity) entity.invoke(null, "IDLEDEV")).ErrorList.size());

		// A recreated folder gives a new heartbeat object, compared here by identity, which ends
		// the silence; the next silence must add a second freeze to the same case.
		device("SILENTDEV");
		Date first = DeviceProcessManager.GetDeviceHeartbeat("SILENTDEV");
		waitFor("a new heartbeat", 10, () -> DeviceProcessManager.GetDeviceHeartbeat("SILENTDEV") != first);
		silence("SILENTDEV");
		waitFor("a second freeze", 10, () -> current.ErrorList.size() == 2);
	}
}

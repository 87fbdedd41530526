/*
 * Starts the packaged program in target/ on a plan of two nstrunner cases, the second looping
 * twice. After the first instance logs its plan load and ticket, a second instance starts on its
 * own plan for the same device. Setup also seeds a stale rtdata file, a hardware feature file with
 * a phone-x section and an rdcookie with a fixed modification time. It then waits for the first
 * instance to finish NSTDEV and for the second to load its plan. The tests read the output logs,
 * rtdata, the result XML and HTML and the argument lines the scripts append. Afterwards both
 * processes are killed and the feature file is deleted.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program on a plan of nstrunner cases (one passing, one failing with loops="2") while a
 * second instance starts beside it on the same device.
 */
public class NstRunnerRunIT {
	private static File work, device, args, plan, result, secondResult, rtdata, config;
	private static String planName, ticket;
	private static Process first, second;

	/**
	 * Each run appends one line of its arguments, so the line count gives the number of runs; the
	 * verdict appears in both the result id and the CASERESULT line.
	 */
	private static String script(String verdict) {
		return "import sys\nopen(r'" + args + "', 'a').write(' '.join(sys.argv[1:]) + '\\n')\n"
				+ "print('[RESULTID]: " + verdict + "20261216120000')\nprint('[CASERESULT]: " + verdict + "')\n";
	}

	/**
	 * Both instances get the same cases and device under different plan names, so their result
	 * folders differ.
	 */
	private static File plan(String name) throws Exception {
		return write(new File(work, name + ".testplan"), "<testplan>"
				+ "<target-device deviceid='NSTDEV' device-type='phone-x'/>"
				+ "<testtask name='smoke' type='nstrunner'>"
				+ "<testcase no='1' name='pass' location='" + write(new File(work, "pass.py"), script("TRUE")) + "'/>"
				+ "<testcase no='2' name='fail' location='" + write(new File(work, "fail.py"), script("FALSE")) + "' loops='2'/>"
				+ "</testtask></testplan>");
	}

	@BeforeClass
	public static void run() throws Exception {
		work = Files.createTempDirectory(HOME.toPath(), "nst runner").toFile();
		File devices = new File(work, "devices");
		device = new File(devices, "NSTDEV");
		// The fixed modification time lets a test check that an existing cookie is left untouched.
		write(new File(device, "storage/sdcard1/rdcookie.txt"), "").setLastModified(1000000000000L);
		args = new File(work, "args.txt");
		rtdata = new File(HOME, "rtdata");
		// The first instance is expected to delete this stale file.
		write(new File(rtdata, "STALE.old.1"), "");
		// Sections end with #; the device's type, phone-x, must pick touch=5 from its own section,
		// not touch=1 from the other one.
		config = write(new File(HOME, "config/hw_features.data"), "[other]\ntouch=1\n#\n[phone-x]\ntouch=5\n#\n");
		planName = "NstRun" + System.currentTimeMillis();
		plan = plan(planName);
		result = new File(HOME, "testresult/" + planName.toLowerCase());
		first = start(HOME, devices, new File(work, "first.out"), plan.getPath());
		waitFor("the plan load", 30, () -> read(new File(result, "output.log")).contains("Test plan has been initilized."));
		// The first instance logs its ticket number; the rtdata marker name is built from the
		// device, the lowercased plan name and this ticket.
		Matcher m = Pattern.compile("CurrentTicketNo:(\\d+)").matcher(read(new File(result, "output.log")));
		assertTrue(m.find());
		ticket = m.group(1);

		String secondName = "second" + System.currentTimeMillis();
		secondResult = new File(HOME, "testresult/" + secondName);
		// It starts only after the first has loaded, so the device is already claimed when it
		// looks.
		second = start(HOME, devices, new File(work, "second.out"), plan(secondName).getPath());
		waitFor("three runs", 120, () -> read(new File(result, "NSTDEV/output.log")).contains("The tasks of NSTDEV are finished."));
		// The second instance's plan load is awaited so that its log is complete before tests read
		// it.
		waitFor("the second plan load", 30, () -> read(new File(secondResult, "output.log")).contains("Test plan has been initilized."));
	}

	@AfterClass
	public static void stopAll() throws Exception {
		for (Process p : new Process[] { first, second }) {
			if (p != null) {
				stop(p);
			}
		}
		// The feature file sits in the shared target/ home, so it is removed after the tests.
		config.delete();
	}

	@Test
	public void startLogsIntoTheLowercasedResultFolder() throws Exception {
		assertTrue(read(new File(result, "output.log")).contains("The test plan file: " + plan.getPath()));
		assertTrue(read(new File(result, "NSTDEV/output.log")).contains("jython"));
	}

	@Test
	public void firstInstanceClearsStaleTicketsSecondKeepsThemAndClaimsNoDevice() throws Exception {
		assertFalse(new File(rtdata, "STALE.old.1").exists());
		assertTrue(new File(rtdata, "NSTDEV." + planName.toLowerCase() + "." + ticket).exists());
		String secondLog = read(new File(secondResult, "output.log"));
		assertFalse(secondLog.contains("targetDevice.DeviceID is:NSTDEV"));
		assertFalse(new File(secondResult, "NSTDEV").exists());
	}

	@Test
	public void planRegistersTheDeviceAndBuildsItsTouchConfig() throws Exception {
		assertEquals("touch=5", read(new File(rtdata, "NSTDEV.cfg")));
		assertTrue(read(new File(result, "output.log")).contains("targetDevice.DeviceType is:phone-x"));
	}

	@Test
	public void missingCookiesAreTouchedExistingOnesLeft() {
		assertTrue(new File(device, "storage/sdcard1/rtcookie.txt").isFile());
		assertEquals(1000000000000L, new File(device, "storage/sdcard1/rdcookie.txt").lastModified());
	}

	@Test
	public void casesRunInPlanOrderAndAFinishedDeviceGetsNoMore() throws Exception {
		// Waits past the finish, so a case handed out late would show in the report or the
		// arguments file.
		Thread.sleep(8000);
		String xml = read(new File(result, "NSTDEV/NSTDEV.result.xml"));
		Matcher m = Pattern.compile("<testcase no=\"(\\d)\"").matcher(xml);
		StringBuilder order = new StringBuilder();
		while (m.find()) {
			order.append(m.group(1));
		}
		// Case 1 runs once, then case 2 once per loop: three script runs in all.
		assertEquals("122", order.toString());
		assertEquals(3, count(read(args), "\n"));
	}

	@Test
	public void nstrunnerCaseRunsThroughJythonAndItsResultLineDecides() throws Exception {
		assertEquals("-d NSTDEV\n-d NSTDEV\n-d NSTDEV\n", read(args));
		String xml = read(new File(result, "NSTDEV/NSTDEV.result.xml"));
		// The verdict line alone decides each status: TRUE gives SUCCESS, FALSE gives UNSUCCESS
		// for both runs of case 2.
		assertTrue(xml.matches("(?s).*status=\"SUCCESS\".*status=\"UNSUCCESS\".*status=\"UNSUCCESS\".*"));
	}

	@Test
	public void reportCountsTheSuiteAndIsRenderedToHtml() throws Exception {
		String xml = read(new File(result, "NSTDEV/NSTDEV.result.xml"));
		assertTrue(xml.contains("<testsuite name=\"smoke\""));
		// The smoke suite counts three runs, with the two runs of case 2 as failures.
		assertTrue(xml.contains("tests=\"3\" failures=\"2\""));
		String html = read(new File(result, "NSTDEV/NSTDEV.result.html"));
		assertTrue(html.contains("Device NSTDEV"));
		// The HTML must show one table cell per run with its status.
		assertEquals(2, count(html, "<td>UNSUCCESS</td>"));
		assertEquals(1, count(html, "<td>SUCCESS</td>"));
	}
}

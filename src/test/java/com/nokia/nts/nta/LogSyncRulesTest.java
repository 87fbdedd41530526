/*
 * Tests the log-sync steps of MTBFResultAnalysing against device folders under $ADB_DEVICES.
 * Dropbox entries become typed errors on an ExTestCase, adb and dmesg logs are picked by file
 * name, and each SystemRestart zip is reported once. A command that writes much error output late
 * must still yield its standard output lines. Each test gets a fresh temp folder as
 * App.TestResultPath and a case numbered 7 that starts now, and reads the recorded errors back as
 * type names.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.write;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which device logs the log sync takes, through the adb stand-in over $ADB_DEVICES.
 */
public class LogSyncRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The case that the sync methods record errors and log paths on; JUnit makes a new instance
	 * per test, so this starts empty each time.
	 */
	private ExTestCase exTestCase = new ExTestCase();

	@Before
	public void setUp() {
		App.TestResultPath = tmp.getRoot().getPath();
		exTestCase.TestCaseInstance = new TestCase();
		exTestCase.TestCaseInstance.No = "7";
		exTestCase.StartTime = new Date();
	}

	/**
	 * Turns the recorded errors into their enum names, in the order they were added.
	 */
	private List<String> errors() {
		List<String> result = new ArrayList<String>();
		for (ErrorEntity error : exTestCase.ErrorList) {
			result.add(error.ErrorType.toString());
		}
		return result;
	}

	@Test
	public void eachDropboxKindIsCountedUnderItsOwnNameAndAnUnknownEntryStays() throws Exception {
		File device = NtaHome.device("DROPDEV");
		List<String> kinds = new ArrayList<String>();
		for (ErrorTypeEnum kind : ErrorTypeEnum.values()) {
			// unknown and freeze are skipped because no dropbox file is written for them; every
			// other kind gets one file named after it.
			if (kind != ErrorTypeEnum.unknown && kind != ErrorTypeEnum.freeze) {
				kinds.add(kind.toString());
				write(new File(device, "data/system/dropbox/" + kind + "@1.txt"), "");
			}
		}
		// keymaster matches no error type, so it must be the only file left in the dropbox folder
		// after the typed ones are moved off.
		write(new File(device, "data/system/dropbox/keymaster@1.txt"), "");
		// The traces file is expected to be copied under the ANR entry's .trace folder and still
		// left on the device, and the tombstone under the tombstone entry's .tomb folder.
		write(new File(device, "data/anr/traces.txt"), "");
		write(new File(device, "data/tombstones/tombstone_01"), "");
		File folder = new File(tmp.getRoot(), "sync");

		MTBFResultAnalysing.SyncDropboxLog("DROPDEV", exTestCase, "r1", folder.getPath());

		List<String> found = errors();
		java.util.Collections.sort(found);
		java.util.Collections.sort(kinds);
		assertEquals(kinds, found);
		assertEquals(Arrays.asList("keymaster@1.txt"), Arrays.asList(new File(device, "data/system/dropbox").list()));
		assertTrue(new File(folder, "data_app_anr/data_app_anr@1.txt.trace/traces.txt").isFile());
		assertTrue(new File(folder, "SYSTEM_TOMBSTONE/SYSTEM_TOMBSTONE@1.txt.tomb/tombstone_01").isFile());
		assertTrue(new File(device, "data/anr/traces.txt").isFile());
	}

	@Test(timeout = 30000)
	public void toolsThatWriteMuchErrorOutputLateAreReadToTheirEnd() throws Exception {
		// The command waits one second, writes a million bytes to stderr, then prints one stdout
		// line; the 30-second timeout fails a reader that stalls on that error output.
		String[] late = { "sh", "-c", "sleep 1; head -c 1000000 /dev/zero >&2; echo ramdump folder:1" };
		assertEquals(Arrays.asList("ramdump folder:1"), MTBFResultAnalysing.RAMDumpExecute(late));
		// Runs the same command through the general executor, which must also return within the
		// timeout.
		Util.ExecuteCommand("LATEDEV", late);
	}

	@Test
	public void logNamesWithFourDotPartsAreTakenAndEachSystemRestartZipOnce() throws Exception {
		File device = NtaHome.device("NAMEDEV");
		// Only adb-events.log.1.txt and adb-radio.log.2.gz are expected to be taken;
		// adb-events.log has two dot parts, adb-main-system.log.1.2.gz has five, and
		// kernel.log.1.txt has four but is left.
		for (String name : new String[] { "adb-events.log.1.txt", "adb-radio.log.2.gz", "adb-events.log", "adb-main-system.log.1.2.gz",
				"kernel.log.1.txt" }) {
			write(new File(device, "storage/sdcard1/logs/adb/" + name), "");
		}
		write(new File(device, "storage/sdcard1/logs/dmesg/dmesg.log.1.txt"), "");
		write(new File(device, "storage/sdcard1/logs/dmesg/dmesg.txt"), "");
		// notes.txt is not a zip, so only the zip should count as a SYSTEM_RESTART.
		write(new File(device, "storage/sdcard1/logs/upload/SystemRestart/log_2026-12-16_10-20-30.zip"), "");
		write(new File(device, "storage/sdcard1/logs/upload/SystemRestart/notes.txt"), "");
		File folder = new File(tmp.getRoot(), "first");

		MTBFResultAnalysing.SyncADBLog("NAMEDEV", exTestCase, "r1", folder.getPath());
		MTBFResultAnalysing.SyncDmesgLog("NAMEDEV", exTestCase, "r1", folder.getPath());
		MTBFResultAnalysing.SyncSDCardLog("NAMEDEV", exTestCase, "r1", folder.getPath());
		// A second sync finds no new zip, so it must not create its target folder.
		MTBFResultAnalysing.SyncSDCardLog("NAMEDEV", exTestCase, "r1", new File(tmp.getRoot(), "second").getPath());
		// A zip added after the earlier syncs must give exactly one more SYSTEM_RESTART.
		write(new File(device, "storage/sdcard1/logs/upload/SystemRestart/log_2026-12-16_11-00-00.zip"), "");
		MTBFResultAnalysing.SyncSDCardLog("NAMEDEV", exTestCase, "r1", new File(tmp.getRoot(), "third").getPath());

		List<String> taken = Arrays.asList(new File(folder, "adb").list());
		java.util.Collections.sort(taken);
		assertEquals(Arrays.asList("adb-events.log.1.txt", "adb-radio.log.2.gz"), taken);
		// Three of the five adb files stay on the device, so the two that are taken are moved, not
		// copied.
		assertEquals(3, new File(device, "storage/sdcard1/logs/adb").list().length);
		assertEquals(Arrays.asList("dmesg.log.1.txt"), Arrays.asList(new File(folder, "dmesg").list()));
		assertEquals(Arrays.asList("SYSTEM_RESTART", "SYSTEM_RESTART"), errors());
		assertFalse(new File(tmp.getRoot(), "second").exists());
		// The case remembers the adb folder that the first sync wrote to.
		assertEquals(new File(folder, "adb").getPath(), exTestCase.ADBLogPath);
	}
}

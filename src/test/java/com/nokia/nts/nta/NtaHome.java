/*
 * Helpers that the tests share to launch the built program, wait on conditions and read and write
 * files. start runs nta.jar in a given home with the stubs folder first on PATH, NST_HOME set to
 * that home and ADB_DEVICES set to a devices folder, sending stdout and stderr into one file.
 * copyHome copies target/'s build outputs into a subfolder, stop kills a process and its
 * descendants, and device recreates an empty device folder under this process's own ADB_DEVICES.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Starts the built program in a home folder, target/ or a copy of it, with the stand-ins of stubs/.
 */
public class NtaHome {
	/**
	 * Both are absolute, so they stay valid when a child process runs in another folder.
	 */
	public static final File HOME = new File("target").getAbsoluteFile();
	public static final File STUBS = new File("stubs").getAbsoluteFile();

	public static Process start(File home, File devices, File output, String... args) throws IOException {
		// Three slots for java -jar nta.jar, then the caller's arguments in order.
		String[] command = new String[args.length + 3];
		command[0] = "java";
		command[1] = "-jar";
		command[2] = "nta.jar";
		System.arraycopy(args, 0, command, 3, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
				.redirectOutput(output);
		// The stubs folder comes before the inherited PATH, so its commands are found first.
		builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("NST_HOME", home.getPath());
		builder.environment().put("ADB_DEVICES", devices.getPath());
		return builder.start();
	}

	/** A home folder named name beside target/'s own, laid out as the build lays out target/. */
	public static File copyHome(String name) throws Exception {
		File home = new File(HOME, name);
		home.mkdirs();
		String[] command = { "cp", "-r", "nta.jar", "lib", "xalan-2.7.1.jar", "serializer-2.7.1.jar", "reporting", "nst.outofmemory.jar",
				"nst.ramdump.jar", "uiserver", home.getPath() };
		// Runs in target/ so the relative names resolve there, and waits for the copy to end
		// before returning.
		new ProcessBuilder(command).directory(HOME).inheritIO().start().waitFor();
		return home;
	}

	public static void stop(Process process) throws InterruptedException {
		// Children are killed first, while they can still be reached through the parent.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly().waitFor();
	}

	public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so one that is already true returns at
		// once; otherwise it is polled every half second, and an exception from it ends the wait.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(500);
		}
	}

	public static String read(File file) throws IOException {
		// A missing file reads as empty text, so waits can poll for files that are not yet
		// written.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static File write(File file, String text) throws IOException {
		// Creates the parent folders first; the file must have a parent folder in its path.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A fresh, empty device folder in the stand-in's $ADB_DEVICES. */
	public static File device(String serial) throws IOException {
		File device = new File(System.getenv("ADB_DEVICES"), serial);
		if (device.exists()) {
			// Deepest paths come first, so each folder is empty by the time it is deleted.
			Files.walk(device.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		device.mkdirs();
		return device;
	}

	public static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so the count is pieces minus one: "a,b,"
		// split on "," gives three pieces, so the count is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}

// Part of the stand-ins for NTA's outside tools (nst.outofmemory.jar, nst.ramdump.jar): runs adb,
// found on the PATH, and returns what it prints.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Adb {
	public static List<String> run(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("adb");
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		return process.waitFor() == 0 ? lines : new ArrayList<String>();
	}

	/** Pulls each entry of the device's folder into the local folder; returns how many. */
	public static int pullEntries(String serial, String remote, String local) throws Exception {
		int count = 0;
		for (String entry : run("-s", serial, "shell", "su", "-c", "ls", remote)) {
			new java.io.File(local).mkdirs();
			if (!run("-s", serial, "pull", remote.replaceAll("/*$", "/") + entry, local).isEmpty()) {
				count++;
			}
		}
		return count;
	}
}

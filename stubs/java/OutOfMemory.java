// Stand-in for nst.outofmemory.jar, the tool that turns a device's out-of-memory heap dumps on and
// off and pulls them:
//   <serial> enable <path>   marks dumps enabled on the device (/data/local/tmp/outofmemory.enabled)
//   <serial> disable         removes that mark
//   <serial> pull <phonepath> <pcpath>   copies the dumps under phonepath, prints outofmem:<count>
public class OutOfMemory {
	private static final String MARK = "/data/local/tmp/outofmemory.enabled";

	public static void main(String[] args) throws Exception {
		String command = args.length > 1 ? args[1] : "";
		if (command.equals("enable") && args.length == 3) {
			Adb.run("-s", args[0], "shell", "su", "-c", "touch", MARK);
			System.out.println("outofmemory enabled:" + args[2]);
		} else if (command.equals("disable") && args.length == 2) {
			Adb.run("-s", args[0], "shell", "su", "-c", "rm", "-rf", MARK);
			System.out.println("outofmemory disabled");
		} else if (command.equals("pull") && args.length == 4) {
			System.out.println("outofmem:" + Adb.pullEntries(args[0], args[2], args[3]));
		} else {
			System.err.println("usage: <serial> enable <path> | <serial> disable | <serial> pull <phonepath> <pcpath>");
			System.exit(1);
		}
	}
}

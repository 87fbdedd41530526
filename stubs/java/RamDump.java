// Stand-in for nst.ramdump.jar, the tool that saves a device's RAM dumps:
//   <serial> <folder>   copies the entries of /data/ramdump into <folder>/memorydump and prints
//                       ramdump folder:<count>
public class RamDump {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: <serial> <folder>");
			System.exit(1);
		}
		System.out.println("ramdump folder:" + Adb.pullEntries(args[0], "/data/ramdump", args[1] + "/memorydump"));
	}
}

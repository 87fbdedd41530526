/*
 * Runs calabash-android feature files against one Android device on a background thread, and also
 * holds small file-copy helpers. RunFeatures builds the command line and starts the process in the
 * script's directory. It then marks the device busy through DeviceProcessManager.Push and drains
 * the process output into the device log. After the process exits it releases the device and
 * reports the outcome to TestResultManager. The resultID and status fields are written by that
 * background thread and passed to the result calls; CalabashExecutor creates a fresh instance for
 * each run.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalabashCommand {

	/**
	 * Set by the run thread to a yyyyMMddHHmmss timestamp followed by the script's file name; it
	 * also names the HTML report.
	 */
	private String resultID = null;
	/**
	 * Still null when handed to Push on a fresh instance; becomes "TRUE" or "FALSE" only once the
	 * process exits.
	 */
	private String status = null;
	
	/* get calabash command */
	private String GetCommandPathFile() {
		// Picks the launcher by OS: a fixed batch-file path on Windows, the bare name on Linux
		// (which exec looks up on PATH), and null for any other OS.
		if (RunningEnvironment.GetOSType() == OSTypeEnum.Windows)
			return "C:/Ruby193/bin/calabash-android.bat";
		else if (RunningEnvironment.GetOSType() == OSTypeEnum.Linux)
			return "calabash-android";
		else
			return null;
	}

	/**
	 * Recursively copies the files of inputname into outputname, logging each subdirectory before
	 * recursing into it with a "//"-joined path. The output directory is created with mkdir only
	 * when a regular file is about to be copied into it.
	 */
	public static void copyDir(String inputname, String outputname)
			throws IOException {
		InputStream input = null;

		// If inputname is not a directory, listFiles gives null and reading file.length throws
		// NullPointerException.
		File[] file = (new File(inputname)).listFiles();
		for (int i = 0; i < file.length; i++) {
			if (file[i].isFile()) {
				input = new FileInputStream(file[i]);

				// Check that the output directory exists
				File outtest = new File(outputname);
				if (!outtest.exists())
					outtest.mkdir();
				// Open the output file
				FileOutputStream output = new FileOutputStream(outputname + "/"
						+ file[i].getName().toString());
				// Transfer bytes from in to out
				byte[] b = new byte[5 * 1024];
				int len;

				// Copies in 5 KB chunks and writes only the len bytes read on each pass, so the
				// last partial chunk is not padded.
				while ((len = input.read(b)) != -1) {
					output.write(b, 0, len);
				}
				output.flush();
				output.close();
				input.close();
			} else if (file[i].isDirectory()) {
				Logger.Write(file[i].toString() + "," + outputname + "//" + file[i].getName(), null);
				copyDir(file[i].toString(), outputname + "//"
						+ file[i].getName());
			}
		}
	}

	/**
	 * Deletes only regular files directly inside dir and leaves subdirectories alone. Returns
	 * false if dir is missing or not a directory, or if any regular file could not be deleted; an
	 * empty directory gives true.
	 */
	public boolean deleteAllFileInDirectory(String dir) {
		// java.io.File drops a trailing separator, so appending one changes only the path printed
		// on failure.
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			System.out.println("To delete is failed  " + dir
					+ " the directory is not exist.");
			return false;
		}
		boolean flag = true;
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				File file = new File(files[i].getAbsolutePath());
				if (file.isFile() && file.exists()) {
					// delete() is called before the && so every file is still attempted after an
					// earlier failure, while flag stays false once any delete fails.
					flag = file.delete() && flag;
				} else {
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * Copies one file when oldPath exists and does nothing otherwise; newPath is created or
	 * overwritten, the running byte total is printed after each chunk, and any exception is only
	 * logged.
	 */
	public void Copy(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath); // read
																		// source
																		// file
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			Logger.Catching(null, e);
		}
	}
	
	/**
	 * Starts the run on a new thread and returns null at once, so callers get no Process handle;
	 * results arrive through TestResultManager when that thread ends.
	 */
	public Process RunFeatures(final String scriptFile, final String deviceID, final String targetApk, final String targetAPKLocation, final Boolean isReinstallingApp) {
		
		try {

			Thread th = new Thread() {
				public void run() {
					Runtime rt = Runtime.getRuntime();
					Process p = null;
					// The directory part of scriptFile becomes the working directory, e.g.
					// "/t/a/login.feature" gives "/t/a"; a path with no '/' makes lastIndexOf
					// return -1 and substring throw.
					try {
						// get work directory
						String runningDirectory = scriptFile.substring(0,
								scriptFile.lastIndexOf("/"));
						Logger.Write(runningDirectory, deviceID);
						
						// get result file id
						String testResultFile = App.TestResultPath
								+ File.separator + deviceID;
						// Reports go under App.TestResultPath/<deviceID>; mkdir creates only that
						// last level.
						if (!(new File(testResultFile)).exists()) {
							(new File(testResultFile)).mkdir();
						}

						DateFormat df1 = new SimpleDateFormat(
								"yyyyMMddHHmmss");// 设置日期格式
						String timeKey = df1.format(new Date());// new Date()为获取当前系统时间

						// Two runs of the same script started within the same second get the same
						// resultID and the same report file.
						resultID = timeKey
								+ scriptFile.substring(scriptFile
										.lastIndexOf("/") + 1);
						testResultFile = testResultFile + File.separator + resultID + ".html";
						Logger.Write(testResultFile, deviceID);

						// A separator is added when the location lacks one, e.g. "/apks" and
						// "app.apk" give "/apks/app.apk"; with a null location this value is
						// unused.
						String targetAPKFilePath = targetAPKLocation + targetApk;
						
						if(targetAPKLocation != null) {
							if(!targetAPKLocation.endsWith(File.separator)) {
								targetAPKFilePath = targetAPKLocation + File.separator + targetApk;
							}
						}

						String exeCommand = null;
						String[] exeArguments = null;
						// With no location, the bare APK name is passed with
						// APP_TYPE=PRODUCT_SIGNED; otherwise the full path is passed without it.
						// REINSTALLING_APP_ARG is "1" or "0" from the caller's flag, and "-f html
						// -o" writes the report to testResultFile.
						if(targetAPKLocation == null || targetAPKLocation.equals("")){
							exeArguments = new String[] { GetCommandPathFile(), "run", targetApk, scriptFile, "ADB_DEVICE_ARG=" + deviceID,
									"APP_TYPE=PRODUCT_SIGNED", "REINSTALLING_APP_ARG=" + (isReinstallingApp ? "1" : "0"), "-f", "html", "-o", testResultFile };
						}
						else {
							exeArguments = new String[] { GetCommandPathFile(), "run", targetAPKFilePath, scriptFile, "ADB_DEVICE_ARG=" + deviceID,
									"REINSTALLING_APP_ARG=" + (isReinstallingApp ? "1" : "0"), "-f", "html", "-o", testResultFile };
						}
						
						// The joined string is only for logging; exec receives the array, so
						// arguments containing spaces stay whole.
						exeCommand = String.join(" ", exeArguments);
						Logger.Write(exeCommand, deviceID);
						p = rt.exec(exeArguments, null, new File(runningDirectory));
						// Push throws if the device is unknown, busy or silent for over 10 s. The
						// process is already running by then, so it is ended and the case finished
						// before the outer catch logs the exception.
						DeviceProcessManager.Push(deviceID, null, p, resultID, status);

						// Each output stream is read on its own thread so the child is not blocked
						// by a full pipe before waitFor returns; stdout lines go to the device
						// log.
						final InputStream outputStream = p.getInputStream();
						final InputStream errorStream = p.getErrorStream();
						new Thread() {
							public void run() {
								BufferedReader outputReader = new BufferedReader(
										new InputStreamReader(outputStream));
								try {
									String line = null;
									while ((line = outputReader.readLine()) != null) {
										if (line != null) {
											Logger.Write(line, deviceID);
										}
									}
								} catch (IOException e) {
									Logger.Catching(deviceID, e);
								} finally {
									try {
										outputStream.close();
									} catch (IOException e) {
										Logger.Catching(deviceID, e);
									}
								}
							}
						}.start();

						new Thread() {
							public void run() {
								BufferedReader errorReader = new BufferedReader(
										new InputStreamReader(errorStream));
								try {
									String line = null;
									// Error lines are read and dropped only to keep that pipe
									// drained.
									while ((line = errorReader.readLine()) != null)
										;
								} catch (IOException e) {
									Logger.Catching(deviceID, e);
								} finally {
									try {
										errorStream.close();
									} catch (IOException e) {
										Logger.Catching(deviceID, e);
									}
								}
							}
						}.start();

						// Blocks this run thread until calabash-android exits; the device stays
						// marked busy in DeviceProcessManager until Release.
						int exitCode = p.waitFor();
						DeviceProcessManager.Release(deviceID);
						// "TRUE" when calabash-android exits with 0, else "FALSE".
						status = exitCode == 0 ? "TRUE" : "FALSE";
						TestResultManager.FinishTestCase(deviceID, resultID, status);
						Logger.Write(exeCommand + " is ending.", deviceID);
						p.destroy();
					} catch (IOException e) {
						Logger.Catching(deviceID, e);
					} catch (InterruptedException e) {
						Logger.Catching(deviceID, e);
					} catch (Exception e) {
						Logger.Catching(deviceID, e);
					}
				}
			};
			// start returns immediately, so the outer catch sees only failures in creating or
			// starting the thread.
			th.start();
		} catch (Exception ex) {
			Logger.Catching(deviceID, ex);
		}
		return null;
	}

}

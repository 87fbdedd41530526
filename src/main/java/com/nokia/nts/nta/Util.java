/*
 * Helpers for building paths, running external commands and working with the files directly inside
 * one directory. ExecuteCommand reads the child's stdout and stderr to the end, with stderr on a
 * second thread, and only then waits for the child to exit. The file helpers report problems
 * through Logger.Write and return false or return early.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {

	/**
	 * Picks the separator from RunningEnvironment.GetOSType(): "C:\data" with "logs" gives
	 * "C:\data\logs" on Windows, and "/data" with "logs" gives "/data/logs" on Linux; for any
	 * other OS type the result is null.
	 */
	public static String CombinePath(String source, String subDirectory) {

		String ret = null;
		if(RunningEnvironment.GetOSType() == OSTypeEnum.Windows)
		{
			ret = source + "\\" + subDirectory;
		}
		else if(RunningEnvironment.GetOSType() == OSTypeEnum.Linux)
		{
			ret = source + "/" + subDirectory;
		}
		
		return ret;
	}
	
    /**
     * The output itself is thrown away, and deviceID is used only to tag logged exceptions.
     */
    public static void ExecuteCommand(final String deviceID, String[] command)
    		throws IOException, InterruptedException {
		Process p = Runtime.getRuntime().exec(command);
		Thread.sleep(100);
		final InputStream stream = p.getInputStream();
		final InputStream errStream = p.getErrorStream();
		// Both pipes are read at once, one per thread, because a child that fills an unread pipe
		// blocks, and then it would never reach end of stream or exit.
		Thread t = new Thread() {
			@Override
			public void run() {
				String line = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(errStream));
				try {
					// drain the error stream
					while ((line = reader.readLine()) != null)
					{
					}
				} catch (IOException ex) {
					Logger.Catching(deviceID, ex);
				}
				finally
				{
					try {
						errStream.close();
					} catch (IOException ex) {
						Logger.Catching(deviceID, ex);
					}
				}
			}
		};
		t.start();
		String line = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		
		try {
			// drain the output stream
			while ((line = reader.readLine()) != null)
			{
			}
		} catch (IOException ex) {
			Logger.Catching(deviceID, ex);
		}
		finally
		{
			try {
				stream.close();
			} catch (IOException ex) {
				Logger.Catching(deviceID, ex);
			}
		}
		// This is reached only after stdout reaches end of stream; waitFor then blocks until the
		// child exits, and its exit value is not checked.
		p.waitFor();
		p.destroy();
    }

    /**
     * delete all the files contained in some specified directory.
     * 
     * @param dir
     *            the directory
     */
    public static void deleteFilesInDirectory(String dir) {
            // Makes sure dir ends with File.separator, so "/tmp/x" becomes "/tmp/x/".
            if (dir.endsWith(File.separator)) {
                    // do Nothing
            } else {
                    dir += File.separator;
            }

            File dirFile = new File(dir);
            // A path that is missing or is a regular file is logged, and nothing is deleted.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                    Logger.Write("The directory is not existed.", null);
                    return;
            }

            File[] files = dirFile.listFiles();

            // Only regular files directly inside dir are deleted; subdirectories and their
            // contents are left in place.
            for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                            if (files[i].isFile() && files[i].exists()) {
                                    files[i].delete();
                            } else {
                                    Logger.Write("To delete '"
                                                    + files[i].getAbsolutePath() + "' is failed.", null);
                            }
                    }

            }
    }
    
    /**
     * Create a file.
     * 
     * @param destFileName
     * @return true if the file was created
     */
    public static boolean createFile(String destFileName) {
            File file = new File(destFileName);
            // Fails without touching the disk when the path already exists, whether as a file or a
            // directory.
            if (file.exists()) {
                    Logger.Write("To create file is failed, the file('" + destFileName + "') is existed.", null);
                    return false;
            }
            // A trailing separator marks a directory path, so "out/logs/" is rejected.
            if (destFileName.endsWith(File.separator)) {
                    Logger.Write("To create file is failed, the target('" + destFileName + "') cann't be a directory.", null);
                    return false;
            }
            // If the target file's directory doesn't exist, create it.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    // mkdirs creates every missing ancestor, so for "a/b/c.txt" with no "a" it
                    // creates both "a" and "a/b".
                    if (!file.getParentFile().mkdirs()) {
                            Logger.Write("To create directory is failed.", null);
                            return false;
                    }
            }

            // create target file.
            try {
                    // createNewFile returns false if the file appeared after the exists check
                    // above, and that case is logged as a failure.
                    if (file.createNewFile()) {
                            return true;
                    } else {
                            Logger.Write("To create file is failed.", null);
                            return false;
                    }
            } catch (IOException e) {
                    e.printStackTrace();
                    Logger.Write("To create file is failed, " + e.getMessage(), null );
                    return false;
            }
    }
    
	/**
	 * Does a case-sensitive substring match on the names of all entries directly in dir, files and
	 * subdirectories alike; for example, "log" matches both "app.log" and "catalog". It returns
	 * false when dir is missing or is not a directory.
	 */
	public static Boolean searchFileBypart( String dir, String partFileName) {
		if (dir.endsWith(File.separator)) {
			// do Nothing
		} else {
			dir += File.separator;
		}

		File dirFile = new File(dir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			Logger.Write("The directory is not existed.", null);
			return false;
		} else {
			boolean found = false;
			File[] files = dirFile.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().indexOf(partFileName) != -1) {
					found = true;
					// Stops at the first match, since only whether any entry matches is returned.
					break;
				}
			}
			return found;
		}
	}
}

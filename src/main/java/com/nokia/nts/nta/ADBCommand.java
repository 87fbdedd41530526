/*
 * Wraps the adb command-line tool and a helper jar run through java, launching each as a child
 * process with Runtime.exec and collecting its standard output. AdbCommandPathFile chooses the adb
 * executable for the host OS. Execute is the shared runner for the argument-array commands (Touch,
 * RM, Ls, Pull and the three OutofMemory calls). Init, Scan, ScanRefPhone and GetDeviceList run
 * "adb devices" themselves and parse its listing. Scan and ScanRefPhone read reference device IDs
 * from App.CurrentTestPlan, so they need a loaded test plan. Execute and GetDeviceList log
 * failures instead of throwing, while Init, Scan and ScanRefPhone let exec and waitFor exceptions
 * propagate.
 */
package com.nokia.nts.nta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ADBCommand
{
    /**
     * On Windows the path is built from the ANDROID_HOME environment variable, e.g.
     * ANDROID_HOME=C:\sdk gives C:\sdk\platform-tools\adb.exe. On Linux the bare name "adb" is
     * resolved from PATH when the process starts. Any other OS type yields null, which callers
     * then place into their command.
     */
    private static String AdbCommandPathFile()
    {
        if (RunningEnvironment.GetOSType() == OSTypeEnum.Windows)
        {
            return System.getenv("ANDROID_HOME") + "\\platform-tools\\adb.exe";
        }
        else if (RunningEnvironment.GetOSType() == OSTypeEnum.Linux)
        {
            return "adb";
        }
        return null;
    }

    /**
     * Runs "adb devices" once, discards its output and waits for it to exit; App.main calls this
     * before any other adb use.
     */
    public static void Init() throws IOException, InterruptedException
    {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(AdbCommandPathFile() + " " + "devices");

        // waitFor blocks until adb exits, and destroy then releases the process.
        p.waitFor();
        p.destroy();
    }

    /**
     * The command runs through "su -c" on the device, so the device must allow root. The device
     * shell splits the command on whitespace, so the path must not contain spaces.
     */
    public static void Touch(String deviceID, String path)
    {
        String[] command = { AdbCommandPathFile(), "-s", deviceID, "shell", "su", "-c", "touch", path };
        Logger.Write(String.join(" ", command), deviceID);
        Execute(deviceID, command);
    }

    /**
     * Runs the helper jar by a relative name, so it is looked up in the working directory; java
     * comes from PATH. The jar receives the device ID, "enable" and the device path. Execute
     * collects its output, which is then discarded.
     */
    public static void EnableOutofMemory(String deviceID, String path)
    {
        // java -jar nst.outofmemory.jar <deviceID> enable <path>
        Execute(deviceID, new String[] { "java", "-jar", "nst.outofmemory.jar", deviceID, "enable", path });
    }

    public static void DisableOutofMemory(String deviceID) throws IOException, InterruptedException
    {
        // java -jar nst.outofmemory.jar <deviceID> disable
        Execute(deviceID, new String[] { "java", "-jar", "nst.outofmemory.jar", deviceID, "disable" });
    }

    /**
     * Returns the helper jar's standard output with one list entry per line; the list is empty if
     * the launch failed.
     */
    public static ArrayList<String> PullOutofMemory(String deviceID, String phonePath, String pcPath)
    {
        // java -jar nst.outofmemory.jar <deviceID> pull <phonepath> <pcpath>
        return Execute(deviceID, new String[] { "java", "-jar", "nst.outofmemory.jar", deviceID, "pull", phonePath, pcPath });
    }

    /**
     * Lists the devices from "adb devices" that are not reference devices. Each ID is looked up in
     * the string from GetAllRefDeviceID and kept only if it is absent there. When that string is
     * null no ID is added, so the result is empty.
     */
    public static ArrayList<String> Scan() throws IOException, InterruptedException
    {
        String deviceID = null;
        ArrayList<String> lstDevices = new ArrayList<String>();
        String command = AdbCommandPathFile() + " " + "devices";

        Process process = Runtime.getRuntime().exec(command);

        final InputStream outputStream = process.getInputStream();
        final InputStream errorStream = process.getErrorStream();

        // drain the error stream so the process cannot block on it
        new Thread()
        {
            public void run()
            {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                try
                {
                    String line = null;
                    while ((line = errorReader.readLine()) != null)
                    {
                    }
                }
                catch (IOException e)
                {
                    Logger.Catching(null, e);
                }
                finally
                {
                    try
                    {
                        errorStream.close();
                    }
                    catch (IOException e)
                    {
                        Logger.Catching(null, e);
                    }
                }
            }
        }.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(outputStream));
        // Requires App.CurrentTestPlan to be set. The reference IDs come back as one string, and
        // membership below is a substring search on it; e.g. with refPhone "AB12;CD34", the ID
        // "CD34" is excluded.
        String refPhone = App.CurrentTestPlan.GetAllRefDeviceID();

        try
        {
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // adb prints a header containing "devices", then one "<id>\t<state>" line per
                // device. For "emulator-5554\tdevice", indexOf("device") is 14 and the trimmed
                // prefix is "emulator-5554". Lines with another state, such as "offline", contain
                // no "device" and are skipped.
                if (!line.isEmpty() && line.indexOf("device") != -1 && line.indexOf("devices") == -1)
                {
                    deviceID = line.substring(0, line.indexOf("device")).trim();
                    if (refPhone != null)
                    {
                        if (refPhone.indexOf(deviceID) == -1)
                        {
                            lstDevices.add(deviceID);
                        }
                    }
                }
                else if (line.isEmpty())
                {
                    // The listing ends with a blank line, so reading stops at the first empty
                    // line.
                    break;
                }
            }
        }
        catch (IOException e)
        {
            Logger.Catching(null, e);
        }
        finally
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                Logger.Catching(null, e);
            }
        }

        // Runs only after stdout has been read and closed, so adb is not left blocked writing
        // output while this thread waits.
        process.waitFor();
        process.destroy();

        return lstDevices;
    }

    /**
     * Works like Scan with the test inverted: it keeps only the IDs found in the reference string.
     * Together the two methods split the devices in state "device" into reference and
     * non-reference sets, and both are empty when the reference string is null.
     */
    public static ArrayList<String> ScanRefPhone() throws IOException, InterruptedException
    {
        String deviceID = null;
        ArrayList<String> lstDevices = new ArrayList<String>();
        String command = AdbCommandPathFile() + " " + "devices";

        Process process = Runtime.getRuntime().exec(command);

        final InputStream outputStream = process.getInputStream();
        final InputStream errorStream = process.getErrorStream();

        // drain the error stream so the process cannot block on it
        new Thread()
        {
            public void run()
            {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                try
                {
                    String line = null;
                    while ((line = errorReader.readLine()) != null)
                    {
                    }
                }
                catch (IOException e)
                {
                    Logger.Catching(null, e);
                }
                finally
                {
                    try
                    {
                        errorStream.close();
                    }
                    catch (IOException e)
                    {
                        Logger.Catching(null, e);
                    }
                }
            }
        }.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(outputStream));
        String refPhone = App.CurrentTestPlan.GetAllRefDeviceID();

        try
        {
            String line = null;
            while ((line = br.readLine()) != null)
            {
                if (!line.isEmpty() && line.indexOf("device") != -1 && line.indexOf("devices") == -1)
                {
                    deviceID = line.substring(0, line.indexOf("device")).trim();
                    if (refPhone != null)
                    {
                        if (refPhone.indexOf(deviceID) != -1)
                        {
                            lstDevices.add(deviceID);
                        }
                    }
                }
                else if (line.isEmpty())
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            Logger.Catching(null, e);
        }
        finally
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                Logger.Catching(null, e);
            }
        }

        process.waitFor();
        process.destroy();

        return lstDevices;
    }

    /**
     * Returns every connected device in state "device", with no reference filtering and no test
     * plan needed. Each entry is the text before "device", taken without trim; for
     * "emulator-5554\tdevice" the entry is "emulator-5554\t".
     */
    public static ArrayList<String> GetDeviceList()
    {
        ArrayList<String> lstDevices = new ArrayList<String>();

        try
        {
            String line;
            String command = AdbCommandPathFile() + " " + "devices";
            Logger.Write(command, null);
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            while ((line = br.readLine()) != null)
            {
                if (!line.isEmpty() && line.indexOf("device") != -1 && line.indexOf("devices") == -1)
                {
                    lstDevices.add(line.substring(0, line.indexOf("device")));
                    Logger.Write(line, null);
                }
            }

            // stderr is read on this same thread only after stdout reaches end of stream, and each
            // stderr line is logged.
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errorReader.readLine()) != null)
            {
                Logger.Write(line, null);
            }

            process.waitFor();
            process.destroy();
        }
        catch (Exception ex)
        {
            // Any failure, including exec or read errors, is logged, and the IDs gathered so far
            // are returned.
            Logger.Catching(null, ex);
        }

        return lstDevices;
    }

    /**
     * Copies a device path to a local path with adb pull on the chosen device; the output is
     * discarded.
     */
    public static void Pull(String deviceID, String remote, String local)
    {
        Execute(deviceID, new String[] { AdbCommandPathFile(), "-s", deviceID, "pull", remote, local });
    }

    /**
     * Deletes the path recursively and forcibly as root through su -c, under the same root and
     * path rules as Touch.
     */
    public static void RM(String deviceID, String remote)
    {
        String[] command = { AdbCommandPathFile(), "-s", deviceID, "shell", "su", "-c", "rm", "-rf", remote };
        Logger.Write(String.join(" ", command), deviceID);
        Execute(deviceID, command);
    }

    /**
     * Returns the root ls listing of filePath as output lines. An empty list can mean an empty
     * directory or a failed launch, since Execute logs failures instead of throwing.
     */
    public static ArrayList<String> Ls(String deviceID, String filePath)
    {
        String[] command = { AdbCommandPathFile(), "-s", deviceID, "shell", "su", "-c", "ls", filePath };
        Logger.Write(String.join(" ", command), deviceID);
        return Execute(deviceID, command);
    }

    /**
     * Launches the argument array directly, without a shell, so each element reaches the program
     * as one argument. A separate thread drains stderr while this thread collects stdout line by
     * line. Once stdout ends, it waits for the exit and destroys the process. Every exception is
     * logged with deviceID, and the lines gathered so far are returned, or an empty list if exec
     * itself failed.
     */
    public static ArrayList<String> Execute(final String deviceID, String[] command)
    {
        ArrayList<String> lstOutput = new ArrayList<String>();
        try
        {
            Process process = Runtime.getRuntime().exec(command);
            final InputStream errorStream = process.getErrorStream();
            final InputStream outputStream = process.getInputStream();

            // drain the error stream so the process cannot block on it
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        // This waits 100 ms before reading stderr to its end.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e1)
                    {
                        Logger.Catching(deviceID, e1);
                    }
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                    try
                    {
                        try
                        {
                            String line = null;
                            while ((line = errorReader.readLine()) != null)
                            {
                            }
                        }
                        catch (IOException e)
                        {
                            // read errors are ignored; the stream is closed below
                        }
                        finally
                        {
                            try
                            {
                                errorStream.close();
                            }
                            catch (IOException e)
                            {
                                Logger.Catching(deviceID, e);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.Catching(deviceID, ex);
                    }
                }
            }.start();
            try
            {
                // This thread also pauses 100 ms before reading stdout; anything the process
                // writes meanwhile waits in the pipe.
                Thread.sleep(100);
            }
            catch (InterruptedException e1)
            {
                Logger.Catching(deviceID, e1);
            }
            BufferedReader outputReader = new BufferedReader(new InputStreamReader(outputStream));

            try
            {
                String line = null;
                while ((line = outputReader.readLine()) != null)
                {
                    lstOutput.add(line);
                }
            }
            catch (IOException e)
            {
                Logger.Catching(deviceID, e);
            }
            finally
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    Logger.Catching(deviceID, e);
                }
            }

            try
            {
                // An interruption while waiting is logged, and the process is still destroyed.
                process.waitFor();
            }
            catch (InterruptedException e)
            {
                Logger.Catching(deviceID, e);
            }
            process.destroy();
        }
        catch (IOException e1)
        {
            Logger.Catching(deviceID, e1);
        }
        catch (Exception ex)
        {
            Logger.Catching(deviceID, ex);
        }
        return lstOutput;
    }
}

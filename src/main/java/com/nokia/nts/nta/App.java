/*
 * Starts the program. It launches a UI server, parses the arguments into a test plan name and
 * path, and creates testresult/<plan name> under the working directory. It then initialises adb,
 * obtains a number from HeartbeatSocket, starts the heartbeat and loads the test plan. For each
 * listed device it creates two cookie files when missing and enables the out-of-memory helper if
 * the plan asks for it. It then starts the managers and runs the ExecutionScheduler.
 */
package com.nokia.nts.nta;

import java.io.File;

public class App
{
    /**
     * Stays null until main loads the plan file; ADBCommand.Scan and ScanRefPhone dereference it,
     * so they must run after that point.
     */
    public static TestPlan CurrentTestPlan = null;
    public static String CurrentTicketNo = null;
    /**
     * Computed once at class load from the working directory and ends with a separator, e.g.
     * /home/u/run gives /home/u/run/rtdata/.
     */
    public static String rtdataPath = System.getProperty("user.dir") + File.separator + "rtdata" + File.separator;
    public static String TestPlanName = "default";
    public static String TestResultPath = null;

    public static void main(String[] args) throws Exception
    {
        try
        {
            // start ui server
            System.out.print("start ui server");
            // Started first, on the fixed port 8080; a failure is only logged and startup
            // continues without it.
            UIServer.StartUIServer(8080);
        }
        catch (Exception ex)
        {
            Logger.Catching(null, ex);
        }

        // -- parse command lines parameters --
        CommandParameters commandParameters = new CommandParameters(args);
        App.TestPlanName = commandParameters.TestPlanName;

        // -- create result folders if they don't exist.
        String testResultRootPath = System.getProperty("user.dir") + File.separator + "testresult";
        TestResultPath = testResultRootPath + File.separator + commandParameters.TestPlanName;
        Logger.Write("The test result path: " + TestResultPath, null);
        try
        {
            // mkdir creates a single level, so the root folder is made before the plan folder;
            // both boolean results are ignored.
            if (!new File(testResultRootPath).exists())
            {
                new File(testResultRootPath).mkdir();
            }
            if (!new File(TestResultPath).exists())
            {
                new File(TestResultPath).mkdir();
            }
        }
        catch (Exception ex)
        {
            Logger.Catching(null, ex);
        }
        Logger.Write("The test plan file: " + commandParameters.TestPlanPath, null);

        // 1. adb
        ADBCommand.Init();

        Thread.sleep(5000);

        // 2. ticket no.
        CurrentTicketNo = HeartbeatSocket.ApplyTicketNo();

        // When HeartbeatSocket reports it is running, the files under rtdataPath are removed
        // before the heartbeat starts.
        if (HeartbeatSocket.isRunning)
        {
            Logger.Write("Device tickets are deleting('" + rtdataPath + "')...", null);
            Util.deleteFilesInDirectory(rtdataPath);
        }

        Logger.Write("CurrentTicketNo:" + CurrentTicketNo, null);

        // 3. heartbeat socket
        HeartbeatSocket.Heartbeat();

        // 4. load the test plan file
        File testPlanFile = new File(commandParameters.TestPlanPath);
        if (testPlanFile.exists())
        {
            CurrentTestPlan = new TestPlan(commandParameters.TestPlanPath);
            if (CurrentTestPlan.GetAvailableDeviceList() != null)
            {
                // The device list is semicolon-separated and entries that are blank after trimming
                // are skipped; e.g. "A1; ;B2" yields "A1", " " and "B2", and only " " is passed
                // over.
                for (String deviceID : CurrentTestPlan.GetAvailableDeviceList().split(";"))
                {
                    if (!deviceID.trim().equalsIgnoreCase(""))
                    {
                        // Each cookie file is created with Touch only when CookieIsExist reports
                        // it missing.
                        if (!CurrentTestPlan.CookieIsExist(deviceID, "/storage/sdcard1/rtcookie.txt"))
                        {
                            ADBCommand.Touch(deviceID, "/storage/sdcard1/rtcookie.txt");
                        }
                        if (!CurrentTestPlan.CookieIsExist(deviceID, "/storage/sdcard1/rdcookie.txt"))
                        {
                            ADBCommand.Touch(deviceID, "/storage/sdcard1/rdcookie.txt");
                        }
                        if (CurrentTestPlan.SyncOOMEnable(deviceID))
                        {
                            ADBCommand.EnableOutofMemory(deviceID, "/data/misc/heap-dumps/");
                        }
                    }
                }
            }

            // The device, reference-device and result-analysing managers are started before the
            // scheduler runs.
            DeviceProcessManager tpm = new DeviceProcessManager();
            tpm.start();

            RefDeviceManager rdm = new RefDeviceManager();
            rdm.start();

            new MTBFResultAnalysing().start();

            // 5. launch scheduler.
            new ExecutionScheduler(CurrentTestPlan).Start();

            // Reached once ExecutionScheduler.Start returns; System.exit(0) then ends the JVM,
            // including any threads still running.
            Logger.Write("The tasks are finished.", null);

            System.exit(0);
            return;
        }

        // Without the plan file, main only logs this message and returns.
        Logger.Write(commandParameters.TestPlanPath + " file is not existed.", null);
    }
}

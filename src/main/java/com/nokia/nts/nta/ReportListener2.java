/*
 * Builds a JDOM XML test report with one testsuites root, a testsuite element for each run of
 * consecutive cases sharing a parent name, and a testcase element for each case. It writes the
 * report to disk and then runs the Xalan XSLT processor in a child java process to turn it into
 * HTML. For each case, callers invoke startTest, then addProblem any number of times, then
 * endTest; generateHTML comes last. The per-case calls share mCurrentTestCaseElement, so problems
 * and results always land on the case started most recently. Per-suite counters build up across
 * those calls and are written onto the suite element when the next suite opens or when save runs.
 */
package com.nokia.nts.nta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class ReportListener2
{
	/**
	 * Element and attribute names written into the XML report.
	 */
	private static final String TAG_SUITES = "testsuites";
    private static final String TAG_SUITE = "testsuite";
    private static final String TAG_CASE = "testcase";
    private static final String ATTRIBUTE_TESTS = "tests";
    private static final String ATTRIBUTE_FAILURES = "failures";
    private static final String ATTRIBUTE_NO = "no";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_TIME = "time";
    private static final String ATTRIBUTE_STARTTIME = "startTime";
    private static final String ATTRIBUTE_LOCATION = "location";
    private static final String ATTRIBUTE_STATUS = "status";
    private static final String ATTRIBUTE_RESULTURL = "resultUrl";
    private static final String ATTRIBUTE_LOGURL = "logUrl";
    private static final String ATTRIBUTE_TESTCASELOGURL = "testcaseLogUrl";
    private static final String ATTRIBUTE_ADBLOGURL = "adbLogUrl";
    private static final String ATTRIBUTE_DMESGLOGURL = "dmesgLogUrl";
    private static final String ATTRIBUTE_MEMDUMPLOGURL = "memdumpLogUrl";
    private static final String ATTRIBUTE_OUTOFMEMLOGURL = "outofmemLogUrl";
    private static final String ATTRIBUTE_TYPE = "type";
    
    /**
     * Attribute names for the per-suite problem counters, one for each tag that addProblem counts.
     */
    private static final String ATTRIBUTE_SYSTOMBSTONECOUNT = "systemTombstone";
    private static final String ATTRIBUTE_SYSAPPCRASHCOUNT = "systemAppCrash";
    private static final String ATTRIBUTE_SYSAPPANRCOUNT = "systemAppAnr";
    private static final String ATTRIBUTE_DATAAPPCRASHCOUNT = "dataAppCrash";
    private static final String ATTRIBUTE_DATAAPPANRCOUNT = "dataAppAnr";
    private static final String ATTRIBUTE_SYSSERVERCRASHCOUNT = "systemServerCrash";
    private static final String ATTRIBUTE_SYSSERVERWATCHDOGCOUNT = "systemServerWatchdog";
    private static final String ATTRIBUTE_SYSRESTARTCOUNT = "systemRestart";
    private static final String ATTRIBUTE_SYSSERVERLOWMEMCOUNT = "systemServerLowmem";
    private static final String ATTRIBUTE_FREEZECOUNT = "freeze";
    
    private static final String ATTRIBUTE_DEVICEID = "deviceID";

    /**
     * Output file name and directory; save and generateHTML join them with the platform separator.
     */
    private String mReportFile;    
    private String mReportDir;
    
    /**
     * The root is created with the first suite; mDocument wraps it on the first save and is then
     * reused, so each later save writes the whole tree again.
     */
    private Element mRootElement;
    private Element mCurrentSuiteElement;
    private Element mCurrentTestCaseElement;
    private Document mDocument;
    
    /**
     * Totals for the current suite only: addProblem and endTest raise them, checkForNewSuite
     * writes them onto the outgoing suite and zeroes them, and save writes them for the last
     * suite.
     */
    private int systemTombstoneCount = 0;
    private int systemAppCrashCount = 0;
    private int systemAppAnrCount = 0;
    private int dataAppCrashCount = 0;
    private int dataAppAnrCount = 0;
    private int systemServerCrashCount = 0;
    private int systemServerWatchdogCount = 0;
    private int systemRestartCount = 0;
    private int systemServerLowmemCount = 0;
    private int freezeCount = 0;
    private int time = 0;
    private int tests = 0;
    private int failures = 0;
    
    private String mDeviceID;
    
    /**
     * Opens a new suite when none exists yet or when the current suite's name attribute differs
     * from the case's parent name. For parent names A, A, B this gives two suites. A suite left
     * without a name attribute makes the condition false, so every later case joins that suite
     * whatever its parent name.
     */
    private void checkForNewSuite(ExTestCase test) throws IOException
    {
    	String suiteName = test.TestCaseInstance.Parent.Name;
        if (mCurrentSuiteElement == null || (mCurrentSuiteElement.getAttributeValue(ATTRIBUTE_NAME) != null && !mCurrentSuiteElement.getAttributeValue(ATTRIBUTE_NAME).equals(suiteName)))
        {
        	// The outgoing suite's totals must be written before they are zeroed, or that suite
        	// would carry no counts, time, tests or failures.
        	if(mCurrentSuiteElement != null)
        	{
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSTOMBSTONECOUNT, String.valueOf(this.systemTombstoneCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSAPPCRASHCOUNT, String.valueOf(this.systemAppCrashCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSAPPANRCOUNT, String.valueOf(this.systemAppAnrCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_DATAAPPCRASHCOUNT, String.valueOf(this.dataAppCrashCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_DATAAPPANRCOUNT, String.valueOf(this.dataAppAnrCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERCRASHCOUNT, String.valueOf(this.systemServerCrashCount));        		
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERWATCHDOGCOUNT, String.valueOf(this.systemServerWatchdogCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSRESTARTCOUNT, String.valueOf(this.systemRestartCount));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERLOWMEMCOUNT, String.valueOf(this.systemServerLowmemCount));        		
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_FREEZECOUNT, String.valueOf(this.freezeCount));
        		
        		
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_TIME, String.valueOf(this.time));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_TESTS, String.valueOf(this.tests));
        		mCurrentSuiteElement.setAttribute(ATTRIBUTE_FAILURES, String.valueOf(this.failures));        		
        		
        		
        		
        		systemTombstoneCount = 0;
        		systemAppCrashCount = 0;
        		systemAppAnrCount = 0;
        		dataAppCrashCount = 0;
        		dataAppAnrCount = 0;
        		systemServerCrashCount = 0;
        		systemServerWatchdogCount = 0;
        		systemRestartCount = 0;
        		systemServerLowmemCount = 0;
        		freezeCount = 0;
        		time = 0;
        		tests = 0;
        		failures = 0;
        	}
        	            
            openIfRequired(suiteName);
            // A null or blank parent name leaves the new suite unnamed, which keeps all following
            // cases in it (see the condition above).
            if(suiteName != null && suiteName.trim().length() > 0)
            {
            	mCurrentSuiteElement.setAttribute(ATTRIBUTE_NAME, suiteName);
            }
        }
    }
    
    /**
     * Creates the root, tagged with the device ID, only on the first call; every call appends a
     * fresh suite element and makes it current. Exceptions are logged and swallowed.
     */
    private void openIfRequired(String suiteName)
    {
        try
        {
        	if(mRootElement == null)
        	{
        		mRootElement = new Element(TAG_SUITES);
        		mRootElement.setAttribute(ATTRIBUTE_DEVICEID, mDeviceID);
        	}
        	
        	mCurrentSuiteElement = new Element(TAG_SUITE);
        	mRootElement.addContent(mCurrentSuiteElement);
        }
        catch(Exception e)
        {
        	Logger.Catching(mDeviceID, e);
        }
    }

    /**
     * Creates the whole path only when it is not already a directory; a failed mkdirs is logged
     * and raised as IOException.
     */
    private void ensureDirectoryExists(String path) throws IOException
    {
        File dir = new File(path);
        if (!dir.isDirectory())
        {
            if (!dir.mkdirs())
            {
            	String message = "Cannot create directory '" + path + "'";
            	Logger.Write(message, null);
                throw new IOException(message);
            }
        }
    }
    
    /**
     * A directory that cannot be created is only logged, so construction still succeeds and the
     * later write in save fails and is logged instead.
     */
    public ReportListener2(String deviceID, String reportFile, String reportDir, boolean filterTraces)
    {
        mReportFile = reportFile;        
        mReportDir = reportDir;
        mDeviceID = deviceID;
        
        try
        {
            ensureDirectoryExists(reportDir);
        }
        catch (IOException e)
        {
        	Logger.Catching(mDeviceID, e);
        }
        
    }

    public void startTest(ExTestCase test)
    {
        try
        {
        	// Suite selection must come first so that the new case is appended to the right suite.
        	checkForNewSuite(test);
            
        	mCurrentTestCaseElement = new Element(TAG_CASE);
            mCurrentTestCaseElement.setAttribute(ATTRIBUTE_NO, test.TestCaseInstance.No);
            
            if(test.TestCaseInstance.Name != null && test.TestCaseInstance.Name.trim().length() > 0)
            {
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_NAME, test.TestCaseInstance.Name);
            }
            
            // Only MonkeyRunner and NSTRunner cases supply a location here; other case types leave
            // it null.
            String location = null;
            if(test.TestCaseInstance instanceof MonkeyRunnerTestCase)
            {
            	location = ((MonkeyRunnerTestCase)test.TestCaseInstance).Location;
            }
            else if(test.TestCaseInstance instanceof NSTRunnerTestCase)
            {
            	location = ((NSTRunnerTestCase)test.TestCaseInstance).Location;
            }
            // Resolves a "./"-relative location against the JVM working directory, e.g. user.dir
            // "/home/u" and "./cases/a.py" give "/home/u/cases/a.py"; replace rewrites every "./"
            // in the string, not just the leading one.
            if(location != null && location.trim().startsWith("./"))
            {
            	String workDir = System.getProperty("user.dir");
            	String caseFile = location.replace("./", "/");
            	location = workDir + caseFile;
            }
            
            // A case without a location gets no location attribute.
            if(test.TestCaseInstance instanceof MonkeyRunnerTestCase && location != null)
            {
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_LOCATION, location);
            }
            else if(test.TestCaseInstance instanceof CalabashTestCase && ((CalabashTestCase)test.TestCaseInstance).ScriptFile != null)
            {
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_LOCATION, ((CalabashTestCase)test.TestCaseInstance).ScriptFile);
            }
            else if(test.TestCaseInstance instanceof NSTRunnerTestCase && location != null) 
            {
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_LOCATION, location);
            }
            
            
            // The case is attached at start, so a case whose endTest never runs still appears in
            // the report, without time or status attributes.
            mCurrentSuiteElement.addContent(mCurrentTestCaseElement);
        }
        catch (IOException e)
        {
        	Logger.Catching(mDeviceID, e);
        }
    }
    
    /**
     * Records one problem on the current test case and raises the suite counter for the matching
     * tag. Any exception, such as a null error or no case started yet, is logged and the count is
     * skipped.
     */
    public void addProblem(String tag, ErrorEntity error)
    {
    	try
    	{
    		// The tag becomes the element name, so it must be a legal XML name; JDOM otherwise
    		// throws, and the catch below drops the problem.
    		Element errorElement = new Element(tag);
    		errorElement.setAttribute(ATTRIBUTE_TYPE, error.getClass().getName());
    		mCurrentTestCaseElement.addContent(errorElement);
    		
    		// Matching is exact and case-sensitive. A tag that matches none of these is still
    		// added as an element but goes into no counter.
    		if(tag.equals("SYSTEM_TOMBSTONE"))
    		{
    			systemTombstoneCount++;
    		}
    		else if(tag.equals("system_app_crash"))
    		{
    			systemAppCrashCount++;
    		}
    		else if(tag.equals("system_app_anr"))
    		{
    			systemAppAnrCount++;
    		}
    		else if(tag.equals("data_app_crash"))
    		{
    			dataAppCrashCount++;
    		}
    		else if(tag.equals("data_app_anr"))
    		{
    			dataAppAnrCount++;
    		}
    		else if(tag.equals("system_server_crash"))
    		{
    			systemServerCrashCount++;
    		}
    		else if(tag.equals("system_server_watchdog"))
    		{
    			systemServerWatchdogCount++;
    		}
    		else if(tag.equals("SYSTEM_RESTART"))
    		{
    			systemRestartCount++;
    		}
    		else if(tag.equals("system_server_lowmem"))
    		{
    			systemServerLowmemCount++;
    		}
    		else if(tag.equals("freeze"))
    		{
    			freezeCount++;
    		}
    	}
    	catch(Exception e)
    	{
    		Logger.Catching(mDeviceID, e);
    	}
    }

    /**
     * Writes timing, status and log links onto the current case and adds the case to the suite
     * totals. Any exception before the totals are updated is logged, and then the case is not
     * counted.
     */
    public void endTest(ExTestCase etc)
    {
    	try
    	{
    		// Month-day-two-digit-year followed by 24-hour time.
    		DateFormat df = new SimpleDateFormat("MM-dd-yy HH:mm:ss");    	
        	String startTime = df.format(etc.StartTime);
        	
    		mCurrentTestCaseElement.setAttribute(ATTRIBUTE_STARTTIME, startTime);
            mCurrentTestCaseElement.setAttribute(ATTRIBUTE_TIME, String.valueOf(etc.ValidTime));
            mCurrentTestCaseElement.setAttribute(ATTRIBUTE_STATUS,  etc.Status);
            
            // Default path used when ResultID cannot be split below.
            String testcaselogUrl = Util.CombinePath(".", "nstrunner.log");
            try
            {
            	// Splits ResultID 14 characters from its end with an underscore, e.g. "abc"
            	// followed by 14 digits becomes "abc_" plus those digits plus ".log". A null
            	// ResultID, or one shorter than 14 characters, throws here and keeps the default
            	// path.
            	String lgFile = etc.ResultID.substring(0, etc.ResultID.length()-14) + "_" + etc.ResultID.substring(etc.ResultID.length()-14) + ".log";
            	testcaselogUrl = Util.CombinePath(testcaselogUrl, lgFile);
            }
            catch(Exception e)
            {
            	//ignore
            }
            
            mCurrentTestCaseElement.setAttribute(ATTRIBUTE_TESTCASELOGURL, testcaselogUrl);
                        
            mCurrentTestCaseElement.setAttribute(ATTRIBUTE_RESULTURL,  etc.ResultUrl);
           
            // Optional log links are written only when present.
            if(etc.LogUrl != null)
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_LOGURL,  etc.LogUrl);
            if(etc.ADBLogPath != null)
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_ADBLOGURL,  etc.ADBLogPath);
            if(etc.DmesgLogPath != null)
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_DMESGLOGURL,  etc.DmesgLogPath);
            if(etc.MemDumpLogPath != null)
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_MEMDUMPLOGURL,  etc.MemDumpLogPath);
            if(etc.OOMLogPath != null)
            	mCurrentTestCaseElement.setAttribute(ATTRIBUTE_OUTOFMEMLOGURL,  etc.OOMLogPath);
            
            //total time
            if(etc != null)
            {
            	// Sums ValidTime into the suite time and counts one test.
            	time += etc.ValidTime;
            	
            	tests++;            	
            	// Any status other than exactly "SUCCESS", null included, counts as a failure;
            	// statuses SUCCESS, FAIL and null give tests 3 and failures 2.
            	failures = (!"SUCCESS".equals(etc.Status)) ? failures+1 : failures;
            }
    	}
    	catch(Exception e)
    	{
    		Logger.Catching(mDeviceID, e);
    	}        
    }
    
    /**
     * Writes the open suite's totals, which checkForNewSuite never flushes for the last suite,
     * then serialises the whole document to the report file. Each call overwrites the file.
     */
    private void save()
    {
    	if(mCurrentSuiteElement != null)
    	{
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSTOMBSTONECOUNT, String.valueOf(this.systemTombstoneCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSAPPCRASHCOUNT, String.valueOf(this.systemAppCrashCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSAPPANRCOUNT, String.valueOf(this.systemAppAnrCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_DATAAPPCRASHCOUNT, String.valueOf(this.dataAppCrashCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_DATAAPPANRCOUNT, String.valueOf(this.dataAppAnrCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERCRASHCOUNT, String.valueOf(this.systemServerCrashCount));        		
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERWATCHDOGCOUNT, String.valueOf(this.systemServerWatchdogCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSRESTARTCOUNT, String.valueOf(this.systemRestartCount));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_SYSSERVERLOWMEMCOUNT, String.valueOf(this.systemServerLowmemCount));        		
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_FREEZECOUNT, String.valueOf(this.freezeCount));
    		
    		
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_TIME, String.valueOf(this.time));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_TESTS, String.valueOf(this.tests));
    		mCurrentSuiteElement.setAttribute(ATTRIBUTE_FAILURES, String.valueOf(this.failures));   
    	}
    	
    	if (mDocument == null)
        {
    		mDocument = new Document(mRootElement);
        }
    	
    	FileOutputStream fileStream = null;
        try
        {
        	// Open and write errors are logged, not thrown, so generateHTML still goes on to run
        	// the transform.
        	fileStream = new FileOutputStream(mReportDir + File.separatorChar + mReportFile);
        	XMLOutputter xmlOutputter = new XMLOutputter();
        	xmlOutputter.output(mDocument, fileStream);
        }
        catch (FileNotFoundException e)
        {
        	Logger.Catching(mDeviceID, e);
        }
        catch (IOException e1)
        {
        	Logger.Catching(mDeviceID, e1);
        }
        finally
        {
            try
            {
                if (fileStream != null)
                {
                	fileStream.close();
                }
            }
            catch (Exception e2)
            {
            	Logger.Catching(mDeviceID, e2);
            }
        }
    }
    
    /**
     * Saves first so the transform reads the current XML, then builds a Xalan command line and
     * hands it to Util.ExecuteCommand.
     */
    public void generateHTML() throws IOException, InterruptedException
    {

    	save();
    	
    	String xmlFile = mReportDir + File.separatorChar + mReportFile;
    	// Every ".xml" in the path is replaced, not only the extension.
    	String htmlFile = xmlFile.replace(".xml", ".html");
    	String[] cmd = { "java", "-cp", "xalan-2.7.1.jar;serializer-2.7.1.jar", "org.apache.xalan.xslt.Process", "-IN", xmlFile, "-XSL", "nta_report.xsl", "-OUT", htmlFile };
    	// The Windows and Linux commands look for the stylesheet in a reporting subdirectory and
    	// use that platform's classpath separator; an unrecognised OS keeps the default, which
    	// uses ";" and a stylesheet in the working directory.
    	if(RunningEnvironment.GetOSType() == OSTypeEnum.Windows)
    	{
    		cmd = new String[] { "java", "-cp", "xalan-2.7.1.jar;serializer-2.7.1.jar", "org.apache.xalan.xslt.Process", "-IN", xmlFile, "-XSL", "reporting" + File.separator + "nta_report.xsl", "-OUT", htmlFile };
    	}
    	else if(RunningEnvironment.GetOSType() == OSTypeEnum.Linux)
    	{
    		cmd = new String[] { "java", "-cp", "xalan-2.7.1.jar:serializer-2.7.1.jar", "org.apache.xalan.xslt.Process", "-IN", xmlFile, "-XSL", "reporting" + File.separator + "nta_report.xsl", "-OUT", htmlFile };
    	}
    	
    	
    	Util.ExecuteCommand(mDeviceID, cmd);
    }     
}

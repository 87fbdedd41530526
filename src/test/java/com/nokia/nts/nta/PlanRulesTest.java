/*
 * Checks in this process the rules that the plan load, the scheduler and result mapping rely on.
 * Plan names come from file names, a case's own type overrides its task's type, loops expand in
 * place, and element names are compared by value. The scheduler skips tasks assigned to other
 * devices and repeats a task until its timeout, and a result line sets a case's status. Each test
 * points App's static result path, rtdata path, plan name and ticket at a fresh temp folder and
 * builds its plan from inline XML.
 */
package com.nokia.nts.nta;

import static com.nokia.nts.nta.NtaHome.write;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;

import org.jdom2.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the plan load, the scheduler and the result mapping rest on.
 */
public class PlanRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		App.TestResultPath = tmp.getRoot().getPath();
		App.rtdataPath = tmp.getRoot().getPath() + File.separator + "rtdata" + File.separator;
		App.TestPlanName = "rules";
		App.CurrentTicketNo = "1";
	}

	private TestPlan plan(String body) throws Exception {
		// tmp.newFile throws if the file already exists, so each test can build only one plan this
		// way.
		return new TestPlan(write(tmp.newFile("rules.testplan"), "<testplan>" + body + "</testplan>").getPath());
	}

	/**
	 * Walks the linked list from TestCaseHead through Next, writing each node's number and class
	 * name.
	 */
	private String chain(TestTask task) {
		StringBuilder result = new StringBuilder();
		for (TestCase c = task.TestCaseHead; c != null; c = (TestCase) c.Next) {
			result.append(c.No).append(':').append(c.getClass().getSimpleName()).append(' ');
		}
		return result.toString().trim();
	}

	@Test
	public void planNameIsTheLowercasedFileNameAndAMissingPlanStops() throws Exception {
		File plan = write(new File(tmp.getRoot(), "Nightly.Smoke.testplan"), "<testplan/>");
		// Only the .testplan ending is dropped and the rest is lowercased, inner dot included.
		assertEquals("nightly.smoke", new CommandParameters(new String[] { plan.getPath() }).TestPlanName);
		try {
			// A path to a file that doesn't exist must throw with this exact message.
			new CommandParameters(new String[] { new File(tmp.getRoot(), "none.testplan").getPath() });
			fail();
		} catch (Exception ex) {
			assertEquals("The testplan isn't existed.", ex.getMessage());
		}
	}

	@Test
	public void caseTypeOverridesTaskTypeAndLoopsExpandInPlace() throws Exception {
		TestPlan plan = plan("<testtask name='a' type='nstrunner'>"
				+ "<testcase no='1' location='a.py' loops='3'/>"
				+ "<testcase no='2' type='monkeyrunner' location='b.py'/>"
				+ "<testcase no='3' type='calabash' script-file='c/x.feature'/></testtask>");
		// loops='3' places three copies of case 1 before case 2, and TestCaseList holds all five
		// entries.
		assertEquals("1:NSTRunnerTestCase 1:NSTRunnerTestCase 1:NSTRunnerTestCase 2:MonkeyRunnerTestCase 3:CalabashTestCase",
				chain(plan.TestTaskHead));
		assertEquals(5, plan.TestTaskHead.TestCaseList.size());
	}

	@Test
	public void namesAreComparedByValueAndEachRefPhoneIsListed() throws Exception {
		// The element names are built at run time rather than written as literals, so a reference
		// comparison with a literal would not match them.
		Element task = new Element(new StringBuilder("test").append("task").toString()).setAttribute("type", "nstrunner");
		task.addContent(new Element(new StringBuilder("test").append("case").toString()).setAttribute("location", "a.py"));
		assertEquals(1, new TestTask(task).TestCaseList.size());
		TestPlan plan = plan("<target-device deviceid='D1' ref-deviceid='R1'/>");
		// Each reference device id is followed by a semicolon.
		assertEquals("R1;", plan.GetAllRefDeviceID());
	}

	@Test
	public void schedulerSkipsTasksAssignedElsewhereAndRepeatsATaskUntilItsTimeout() throws Exception {
		TestPlan plan = plan("<testtask name='a' type='nstrunner' timeout='1'>"
				+ "<testcase no='a1' location='a.py'/><testcase no='a2' location='a.py'/></testtask>"
				+ "<testtask name='b' type='nstrunner' assignTo='OTHER'><testcase no='b1' location='b.py'/></testtask>"
				+ "<testtask name='c' type='nstrunner' assignTo='SCHEDDEV;X'><testcase no='c1' location='c.py'/></testtask>");
		// GetNextTestCase is private, so it is called through reflection.
		Method next = ExecutionScheduler.class.getDeclaredMethod("GetNextTestCase", String.class);
		next.setAccessible(true);
		ExecutionScheduler scheduler = new ExecutionScheduler(plan);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Task a is handed out again after its last case, task b is never given because it is
			// assigned to OTHER, and SCHEDDEV appears in c's semicolon-separated list.
			order.append(((TestCase) next.invoke(scheduler, "SCHEDDEV")).No).append(' ');
		}
		ExTestTask hourOfTesting = new ExTestTask();
		hourOfTesting.ValidTime = 3600;
		// Recording a current task whose ValidTime of 3600 exceeds a's timeout of 1 ends a's
		// repeats, so the next case comes from c.
		TestResultManager.DeviceCurrentExTestTaskMapping.put("SCHEDDEV", hourOfTesting);
		order.append(((TestCase) next.invoke(scheduler, "SCHEDDEV")).No);
		assertEquals("a1 a2 a1 c1", order.toString());
		// When every task is used up, no case is returned and the device is marked finished.
		assertNull(next.invoke(scheduler, "SCHEDDEV"));
		assertTrue(ExecutionScheduler.deviceFinishStatus.get("SCHEDDEV"));
	}

	@Test
	public void resultLineTrueIsSuccessFalseIsUnsuccessNoneStaysOngoing() throws Exception {
		TestPlan plan = plan("<testtask name='r' type='nstrunner'><testcase no='1' location='a.py'/></testtask>");
		StringBuilder statuses = new StringBuilder();
		// " TRUE" with a leading space still counts as success, and a null line leaves the case
		// ongoing.
		for (String line : new String[] { " TRUE", "FALSE", null }) {
			TestResultManager.StartTestCase("RESULTDEV", null, plan.TestTaskHead.TestCaseHead, null);
			TestResultManager.FinishTestCase("RESULTDEV", "r20261216120000", line);
			statuses.append(TestResultManager.GetCurrentExTestCase("RESULTDEV").Status).append(' ');
		}
		assertEquals("SUCCESS UNSUCCESS ONGOING", statuses.toString().trim());
	}
}

/*
 * Builds one TestTask from a "testtask" XML element. It reads the task's tool type and optional
 * assignee. It then turns each "testcase" child into the TestCase subclass for its tool type and
 * chains the cases in document order through Next. All cases of the task share TestCaseHead as
 * Head.
 */
package com.nokia.nts.nta;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class TestTask extends TestElement {
	public List<TestCase> TestCaseList = null;
	public TestCase TestCaseHead = null;
	public String AssignTo = null;

	public TestTask() {

	}

	public TestTask(Element el) {
		super(el);

		TestCaseList = new ArrayList<TestCase>();
		// Enum.valueOf throws when "type" is missing or names no constant, so the task attribute
		// is required.
		TestToolType = Enum.valueOf(TestToolTypeEnum.class, el.getAttributeValue("type"));
		if (el.getAttributeValue("assignTo") != null && el.getAttributeValue("assignTo").trim().length() > 0) {
			AssignTo = el.getAttributeValue("assignTo");
		}
		List<Element> list = el.getChildren();
		TestCase testCase = null;
		TestCase prevTestCase = null;
		TestToolTypeEnum testCaseToolType;

		for (Element elementTestCase : list) {
			if (elementTestCase.getName().equals("testcase")) {
				testCase = null;

				// A case inherits the task's tool type unless it gives a non-blank "type" of its
				// own.
				testCaseToolType = TestToolType;
				if (elementTestCase.getAttributeValue("type") != null
						&& elementTestCase.getAttributeValue("type").trim().length() > 0) {
					testCaseToolType = Enum.valueOf(TestToolTypeEnum.class, elementTestCase.getAttributeValue("type"));
				}

				switch (testCaseToolType) {
				case robotium:
					testCase = new RobotiumTestCase(elementTestCase);
					break;
				case monkeyrunner:
					testCase = new MonkeyRunnerTestCase(elementTestCase);
					break;
				case calabash:
					testCase = new CalabashTestCase(elementTestCase);
					break;
				case nstrunner:
					testCase = new NSTRunnerTestCase(elementTestCase);
					break;
				// A tool type without a branch here, such as uiautomator, produces no case, and
				// the element is skipped.
				default:
					break;
				}

				if (testCase != null) {
					if (TestCaseHead == null) {
						TestCaseHead = testCase;
					}
					testCase.Head = TestCaseHead;
					testCase.TestToolType = testCaseToolType;
					testCase.Parent = this;
					TestCaseList.add(testCase);
					if (prevTestCase != null) {
						prevTestCase.Next = testCase;
					}
					prevTestCase = testCase;
				}

				// A case with Loops above 1 is expanded into separate copies built from the same
				// element: Loops 3 gives the original plus two copies, chained one after another,
				// each with Loops 0.
				if (testCase != null && testCase.Loops > 1) {
					int loops = testCase.Loops;
					testCase.Loops = 0;
					for (int i = 1; i < loops; i++) {
						TestCase loopTestCase = null;
						switch (testCaseToolType) {
						case robotium:
							loopTestCase = new RobotiumTestCase(elementTestCase);
							break;
						case monkeyrunner:
							loopTestCase = new MonkeyRunnerTestCase(elementTestCase);
							break;
						case calabash:
							loopTestCase = new CalabashTestCase(elementTestCase);
							break;
						case nstrunner:
							loopTestCase = new NSTRunnerTestCase(elementTestCase);
							break;
						default:
							break;
						}

						if (loopTestCase != null) {
							loopTestCase.Head = TestCaseHead;
							loopTestCase.TestToolType = testCaseToolType;
							loopTestCase.Parent = this;
							loopTestCase.Loops = 0;
							TestCaseList.add(loopTestCase);
							if (prevTestCase != null) {
								prevTestCase.Next = loopTestCase;
							}
							prevTestCase = loopTestCase;
						}
					}
				}
			}
		}
	}
}

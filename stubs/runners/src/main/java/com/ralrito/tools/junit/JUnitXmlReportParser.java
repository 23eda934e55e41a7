// Stand-in for the maker's JUnit report parser library (can't be had here): reads the JUnit XML report
// that junit-runner.jar (JUnitRunner) writes: testcase elements with a failure, error or skipped child.
package com.ralrito.tools.junit;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JUnitXmlReportParser {
	public static JUnitResult parse(File report) throws Exception {
		NodeList cases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report)
				.getElementsByTagName("testcase");
		int pass = 0, fail = 0, skip = 0;
		HashMap<String, String> failures = new HashMap<String, String>();
		for (int i = 0; i < cases.getLength(); i++) {
			Element testCase = (Element) cases.item(i);
			Element problem = child(testCase, "failure");
			if (problem == null) {
				problem = child(testCase, "error");
			}
			if (problem != null) {
				fail++;
				String text = problem.getTextContent().trim();
				if (text.isEmpty()) {
					text = problem.getAttribute("message");
				}
				failures.put(testCase.getAttribute("classname") + "#" + testCase.getAttribute("name"), text);
			} else if (child(testCase, "skipped") != null) {
				skip++;
			} else {
				pass++;
			}
		}
		return new JUnitResult(new JUnitResultSummary(pass, fail, skip), failures);
	}

	private static Element child(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}
}

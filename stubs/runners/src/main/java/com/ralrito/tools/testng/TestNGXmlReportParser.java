// Stand-in for the maker's TestNG report parser library (can't be had here): reads the testng-results.xml
// that testng-runner.jar (TestNGRunner) leaves at its --log-file. Counts come from the root's passed, failed,
// skipped and ignored attributes; failures from the test-method elements with status FAIL (configuration
// methods, is-config="true", are left out).
package com.ralrito.tools.testng;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TestNGXmlReportParser {
	public static TestNGResult parse(File report) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report).getDocumentElement();
		if (!"testng-results".equals(root.getTagName())) {
			throw new IllegalArgumentException("Not a TestNG results file: " + report);
		}
		HashMap<String, String> failures = new HashMap<String, String>();
		NodeList methods = root.getElementsByTagName("test-method");
		for (int i = 0; i < methods.getLength(); i++) {
			Element method = (Element) methods.item(i);
			if ("true".equals(method.getAttribute("is-config")) || !"FAIL".equals(method.getAttribute("status"))) {
				continue;
			}
			String text = text(method, "full-stacktrace");
			if (text.isEmpty()) {
				text = text(method, "message");
			}
			Element testClass = (Element) method.getParentNode();
			failures.put(testClass.getAttribute("name") + "#" + method.getAttribute("name"), text);
		}
		return new TestNGResult(new TestNGResultSummary(count(root, "passed"), count(root, "failed"),
				count(root, "skipped") + count(root, "ignored")), failures);
	}

	private static int count(Element root, String attribute) {
		String value = root.getAttribute(attribute);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}
}

// Stand-in for the maker's TestNG report parser library (can't be had here): a parsed testng-results.xml.
package com.ralrito.tools.testng;

import java.util.HashMap;

public class TestNGResult {
	private final TestNGResultSummary summary;
	private final HashMap<String, String> failures;

	TestNGResult(TestNGResultSummary summary, HashMap<String, String> failures) {
		this.summary = summary;
		this.failures = failures;
	}

	public TestNGResultSummary getSummary() {
		return summary;
	}

	/** Test id ("class#method") to failure text, for failed test methods. */
	public HashMap<String, String> getFailures() {
		return failures;
	}
}

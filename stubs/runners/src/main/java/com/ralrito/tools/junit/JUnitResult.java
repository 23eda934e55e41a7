// Stand-in for the maker's JUnit report parser library (can't be had here): a parsed JUnit XML report.
package com.ralrito.tools.junit;

import java.util.HashMap;

public class JUnitResult {
	private final JUnitResultSummary summary;
	private final HashMap<String, String> failures;

	JUnitResult(JUnitResultSummary summary, HashMap<String, String> failures) {
		this.summary = summary;
		this.failures = failures;
	}

	public JUnitResultSummary getSummary() {
		return summary;
	}

	/** Test id ("class#method") to failure text, for failed and errored tests. */
	public HashMap<String, String> getFailures() {
		return failures;
	}
}

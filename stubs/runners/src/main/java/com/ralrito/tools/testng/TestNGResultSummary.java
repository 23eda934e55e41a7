// Stand-in for the maker's TestNG report parser library (can't be had here): the counts of one testng-results.xml,
// kept as the JUnit report's counts are (skipped includes ignored, i.e. disabled, tests).
package com.ralrito.tools.testng;

import com.ralrito.tools.junit.JUnitResultSummary;

public class TestNGResultSummary extends JUnitResultSummary {

	TestNGResultSummary(int passCount, int failCount, int skipCount) {
		super(passCount, failCount, skipCount);
	}
}

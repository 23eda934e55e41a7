// Stand-in for the maker's TestNG report parser library (can't be had here): the counts of one testng-results.xml.
package com.ralrito.tools.testng;

public class TestNGResultSummary {
	private final int totalCount;
	private final int passCount;
	private final int failCount;
	private final int skipCount;

	TestNGResultSummary(int passCount, int failCount, int skipCount) {
		this.totalCount = passCount + failCount + skipCount;
		this.passCount = passCount;
		this.failCount = failCount;
		this.skipCount = skipCount;
	}

	/** True when no test failed; skipped and ignored tests don't count against it. */
	public boolean isPass() {
		return failCount == 0;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getPassCount() {
		return passCount;
	}

	public int getFailCount() {
		return failCount;
	}

	/** Skipped and ignored (disabled) tests. */
	public int getSkipCount() {
		return skipCount;
	}
}

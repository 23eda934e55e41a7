// Stand-in for the maker's JUnit report parser library (can't be had here): the counts of one JUnit XML report.
package com.ralrito.tools.junit;

public class JUnitResultSummary {
	private final int totalCount;
	private final int passCount;
	private final int failCount;
	private final int skipCount;

	protected JUnitResultSummary(int passCount, int failCount, int skipCount) {
		this.totalCount = passCount + failCount + skipCount;
		this.passCount = passCount;
		this.failCount = failCount;
		this.skipCount = skipCount;
	}

	/** True when no test failed or ended in an error; skipped tests don't count against it. */
	public boolean isPass() {
		return failCount == 0;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getPassCount() {
		return passCount;
	}

	/** Failures and errors together. */
	public int getFailCount() {
		return failCount;
	}

	/** Ignored tests and failed assumptions. */
	public int getSkipCount() {
		return skipCount;
	}
}
